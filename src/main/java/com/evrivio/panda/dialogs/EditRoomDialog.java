package com.evrivio.panda.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for renaming a room through the rooms/alterName request.
 */
public class EditRoomDialog {

	/**
	 * newName is shared by every call, so overlapping dialogs overwrite each other's value.
	 */
	private static String newName = "";

	public static String createDialog(final Context context, String name, final long id) {
		newName = name;
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.edit_room_dialog);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);

		init(context, d, name, id);
		d.show();
		// Returns as soon as the dialog is shown, so the value is the name passed in; the name the
		// server accepts reaches the stored room and the drawer later, when the reply arrives.
		return newName;
	}

	private static void init(final Context context, final Dialog d, String name, final long id) {
		final EditText title = (EditText) d.findViewById(R.id.new_room_name);
		title.setText(name);

		final Button button = (Button) d.findViewById(R.id.new_room_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Utils.buttonScaleAnimation(view, context);

				final EditText txt = (EditText) d.findViewById(R.id.new_room_name);
				final String name = txt.getText().toString().trim();

				if (name.equals("")) {
					Utils.toast(context, R.string.edit_new_name_for_room);
				} else {
					ClientParams params = new ClientParams("rooms", "alterName");
					params.setValue("name", name);
					params.setValue("id", id);

					ClientWeb client = new ClientWeb(context, new ICallbackClientWeb() {

						@Override
						public void success(JSONObject data) throws JSONException {
							int code = data.getInt("c");
							if (code >= 0) {
								// Updated only on c >= 0; any other code leaves the old name and
								// shows a toast.
								newName = name;
								RoomsDAO dao = new RoomsDAO(context);
								Room room = dao.get(id);
								if (room != null) {
									room.setName(name);
									dao.add(room);
								}
								// Home and the drawer rebuild from the database.
								Utils.updateMenu(context);
							} else {
								Utils.toast(context, R.string.edit_error_name_for_room);
							}
						}

						@Override
						public void asyncSuccess(JSONObject data) throws JSONException {
						}

						// The dialog is already dismissed, so a failed request is told with a toast.
						@Override
						public void error(ClientStatus status) {
							Utils.toast(context, R.string.edit_error_name_for_room);
						}
					}, params);
					client.execute();
					try {
						d.dismiss();
					} catch (Exception ex) {

					}
				}

			}
		});
	}
}
