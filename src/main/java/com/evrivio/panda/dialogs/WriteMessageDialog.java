/*
 * Shows a cancelable dialog for writing a message to one user and sends that message to the
 * server. createDialog builds and shows the dialog after init fills the label with the nick and
 * wires the send button. On click, blank input only shows a toast. Otherwise a messages/send
 * request carrying the user and the text starts and the dialog closes at once, so the result
 * arrives later as a toast from the callback.
 */
package com.evrivio.panda.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteMessageDialog {
	public static void createDialog(final Context context, final String user, final String nick) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.write_message_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		init(context, dialog, user, nick);
		dialog.show();
	}
	
	private static void init(final Context context, final Dialog dialog, final String user, final String nick) {
		final TextView label = (TextView) dialog.findViewById(R.id.write_msg_label);
		String text =  String.format(context.getResources().getString(R.string.talk_write_msg_label), nick);
		label.setText(text);
		
		final Button saveBtn = (Button) dialog.findViewById(R.id.write_msg_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etxt = (EditText) dialog.findViewById(R.id.write_msg_msg);
				String txt = etxt.getText().toString().trim();
				// The text is trimmed first, so input of only whitespace counts as empty and the
				// dialog stays open.
				if (txt.equals("")) {
					Utils.toast(context, R.string.talk_write_msg_msg);
				} else {
					ClientParams params = new ClientParams("messages", "send");
					params.setValue("to", user);
					params.setValue("msg", txt);
					ICallbackClientWeb callback = new ICallbackClientWeb() {						
						@Override
						public void success(JSONObject json) throws JSONException {
							int code = json.getInt("c");
							// Non-negative codes mean success and -1 means an error; other
							// negative codes show nothing, and -9 never arrives here because
							// ClientWeb drops such replies.
							if (code >= 0) {
								Utils.toast(context, R.string.talk_write_msg_success);
							} else if (code == -1) {
								Utils.toast(context, R.string.talk_write_msg_error, true);
							}
						}
						
						@Override
						public void error(ClientStatus status) {
							Log.e("TALK", "Erro ao enviar mensagem");
							Utils.toast(context, R.string.talk_write_msg_error, true);
						}
						
						@Override
						public void asyncSuccess(JSONObject json) throws JSONException {}
					};
					ClientWeb clientWeb = new ClientWeb(context, callback, params);
					// On NO_CONNECTION the request is sent again up to 5 times, each time once the
					// network is back; other failures go straight to error.
					clientWeb.setLooping(5);
					clientWeb.execute();
					// The dialog is dismissed without waiting for the reply, and any exception
					// from dismiss is ignored.
					try {
						dialog.dismiss();
					} catch (Exception e) {}
				}
			}
		});
	}
}
