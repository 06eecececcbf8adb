/*
 * Asks for a room name and sends a "rooms"/"createPublic" request with the category and, if
 * positive, the subcategory. The button is disabled on click to stop duplicate requests. The
 * Create callback shows a blocking progress dialog, then either opens RoomActivity for the new
 * room id or shows a toast for the failure code. The form dialog is dismissed as soon as the
 * request starts.
 */
package com.evrivio.panda.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRoomDialog {

	public static void createDialog(final Context context, final int category, final int sub) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.new_room_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		init(context, d, category, sub);
		d.show();
	}

	private static void init(final Context context, final Dialog d, final int category, final int sub) {
		final Button button = (Button) d.findViewById(R.id.new_room_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Disabling first blocks a second request from a quick double tap; the button is
				// re-enabled only for an empty name or in the error callback.
				button.setEnabled(false);
				final EditText txt = (EditText) d.findViewById(R.id.new_room_name);
				String name = txt.getText().toString().trim();

				if (name.equals("")) {
					Utils.toast(context, R.string.talk_new_room_msg, false);
					button.setEnabled(true);
				} else {
					ClientParams params = new ClientParams("rooms", "createPublic");
					params.put("category", category);
					params.put("name", name);
					// A subcategory of 0 or less is left out of the request entirely.
					if (sub > 0) {
						params.put("sub", sub);
					}

					// Create keeps the button so it can re-enable it on failure, and its
					// constructor shows the progress dialog before execute.
					ClientWeb client = new ClientWeb(context, new Create(context, button, name), params);
					client.execute();
					try {
						d.dismiss();
					} catch (Exception ex) {

					}
				}
			}
		});
	}

	private static class Create implements ICallbackClientWeb {

		private Context context;
		private String name;
		private Button button;
		private ProgressDialog progressDialog;

		/**
		 * The progress dialog is indeterminate and non-cancelable; each callback dismisses it
		 * first.
		 */
		public Create(Context context, Button button, String name) {
			this.context = context;
			this.name = name;
			this.button = button;
			progressDialog = ProgressDialog.show(context, context.getString(R.string.wait),
					context.getString(R.string.talk_new_room_load), true, false);
		}

		@Override
		public void success(JSONObject data) throws JSONException {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
			int code = data.getInt("c");

			if (code >= 0) {
				// The id is read from the nested "d" object, and an id of 0 or less opens nothing.
				int id = data.getJSONObject("d").getInt("id");
				if (id > 0) {
					Intent i = new Intent(context, RoomActivity.class);
					i.putExtra("room", id);
					// RoomActivity receives the new id, type "P" and the name the user typed.
					i.putExtra("type", "P");
					i.putExtra("name", name);
					context.startActivity(i);
				}
			} else {

				// Codes -2 to -5 each show their own toast; -1 and any other negative code show
				// nothing.
				if (code == -2) {
					Utils.toast(context, R.string.talk_new_room_erro_name);
				} else if (code == -3) {
					Utils.toast(context, R.string.talk_new_room_erro_black);
				} else if (code == -4) {
					Utils.toast(context, R.string.talk_new_room_erro_full);
				} else if (code == -5) {
					Utils.toast(context, R.string.talk_new_room_invalid_name);
				}
			}
		}

		@Override
		public void asyncSuccess(JSONObject data) throws JSONException {
		}

		@Override
		public void error(ClientStatus status) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
			// Re-enabling only here means a request failure allows a retry, while a rejected reply
			// leaves the button disabled.
			button.setEnabled(true);
			Utils.toast(context, R.string.talk_new_room_erro);
		}

	}

}
