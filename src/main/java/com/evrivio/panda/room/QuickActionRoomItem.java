/*
 * Handles taps on chat message rows: a tap on another user's message opens a dialog, titled with
 * that user's nick, that offers profile, invite, ignore and copy actions depending on the room
 * type and the message type. The signed-in user's code is read once in the constructor and
 * compared with the tapped message's user, so tapping one's own message opens nothing. Profile
 * starts ProfileVisualActivity, invite and ignore are sent to the server through ClientWeb, and
 * copy puts the message text on the system clipboard. The row view's tag must hold the RoomMsg for
 * a tap to act.
 */
package com.evrivio.panda.room;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.ProfileVisualActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.http.SilentCallback;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickActionRoomItem implements AdapterView.OnItemClickListener {

	private long room;
	/**
	 * Room type. A null from the caller becomes "R", and "F" drops the invite and ignore entries
	 * from the menu.
	 */
	private String type;
	/**
	 * Code of the signed-in user, captured at construction. Taps on messages whose user equals it
	 * are ignored.
	 */
	private String code;
	private RoomActivity context;

	public QuickActionRoomItem(RoomActivity context, long room, String type) {
		this.context = context;
		if (type == null)
			type = "R";
		this.room = room;
		this.type = type;
		code = Utils.getUserCode(context);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows without a tag carry no RoomMsg and produce no dialog. A tag of any other class
		// would fail the cast below.
		if (view.getTag() != null) {
			RoomMsg msg = (RoomMsg) view.getTag();
			if (!code.equals(msg.getUser())) {
				startSelection(msg);
			}
		}
	}

	private void startSelection(final RoomMsg msg) {

		final CharSequence[] itens;
		String privateRoom = context.getString(R.string.invite);
		String profile = context.getString(R.string.room_menu_profile);
		String clipboard = context.getString(R.string.copy_clipboard);

		List<CharSequence> lst = new ArrayList<CharSequence>();
		lst.add(profile);
		// Type "F" rooms get no invite or ignore entry, which shifts copy down to index 1.
		if (!type.equals("F")) {
			lst.add(privateRoom);
			lst.add(context.getString(R.string.room_menu_ignore));

		}

		// Only messages of type "T" offer copying. In a non-"F" room this puts copy at index 3; in
		// an "F" room it puts copy at index 1.
		if (msg.getType().equals("T")) {
			lst.add(clipboard);
		}

		// The profile entry is added unconditionally, so the list is never empty here and the
		// dialog is always shown.
		if (!lst.isEmpty()) {
			itens = lst.toArray(new CharSequence[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(msg.getNick());

			builder.setItems(itens, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Indices follow the order in which entries were added: 0 is always profile,
					// and the meaning of the other indices depends on the room type, as the
					// branches below show.
					if (item == 0) {
						Intent i = new Intent(context,
								ProfileVisualActivity.class);
						i.putExtra("code", msg.getUser());
						context.startActivity(i);

					} else if (!type.equals("F")) {

						if (item == 1) {
							ClientParams params = new ClientParams("users",
									"invite");
							params.setValue("code",
									Utils.getUserCode(context));
							params.setValue("nick",
									Utils.getUserNick(context));
							params.setValue("friend", msg.getUser());
							ClientWeb client = new ClientWeb(context,
									new SilentCallback(), params);
							client.execute();
							// The toast is shown as soon as execute is called, not from a
							// callback, because the request uses a SilentCallback.
							Utils.toast(context, R.string.talk_invite_success,
									true);

						} else if (item == 2) {
							ClientParams params = new ClientParams("chat",
									"ignore");
							// Ignore sends the tapped user's code and this room id. Its toast
							// comes from IgnoreActionItem.success.
							params.setValue("code", msg.getUser());
							params.setValue("room", room);
							ClientWeb client = new ClientWeb(context,
									new IgnoreActionItem(), params);
							client.setLooping(3);
							client.execute();
						} else if (item == 3) {
							copyClipboard(msg);
						}
					} else {
						if (item == 1) {
							copyClipboard(msg);
						}
					}

				}

			});
			AlertDialog alert = builder.create();

			alert.show();
		}
	}

	private void copyClipboard(RoomMsg msg) {

		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clip = ClipData.newPlainText("Clipboard TalkMoreMob",
				msg.getMessage());

		clipboard.setPrimaryClip(clip);
		Utils.toast(context, R.string.copy_clipboard);

	}

	/**
	 * Callback for the ignore request. Only success acts, by showing a toast; asyncSuccess and
	 * error do nothing.
	 */
	private class IgnoreActionItem implements ICallbackClientWeb {

		@Override
		public void asyncSuccess(JSONObject json) throws JSONException {

		}

		@Override
		public void success(JSONObject json) throws JSONException {
			Utils.toast(context, R.string.room_ignore, true);

		}

		@Override
		public void error(ClientStatus status) {

		}

	}

}
