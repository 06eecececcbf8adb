/*
 * Builds four account dialogs: change email, change password, convert the account and remove it.
 * Each public method inflates a layout into a themed Dialog and calls its init method, which wires
 * the button before the dialog is shown. A click checks the fields, hashes the password with
 * Utils.generateHash and either sends a ClientWeb request or hands removal to
 * RemoveAccountController. The form is dismissed right after the request starts, so the result
 * reaches the user only through a private callback. Each callback shows a progress dialog as soon
 * as it is constructed, and maps the reply's "c" code to an alert or toast.
 */
package com.evrivio.panda.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrivio.panda.R;
import com.evrivio.panda.controller.RemoveAccountController;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.AlertUtils;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDialogs {

	/**
	 * The layout must be set before initEmail, because initEmail looks up views inside it. Back
	 * closes the dialog, but a touch outside does not.
	 */
	public static void changeEmailDialog(final Context context) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.change_email_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(false);
		initEmail(context, d);
		d.show();
	}

	/**
	 * The spinner lists the names of "com.google" accounts in the order AccountManager returns
	 * them; emailsList is kept so a selected position maps back to its email.
	 */
	private static void initEmail(final Context context, final Dialog d) {
		final Button button = (Button) d.findViewById(R.id.btn);
		final Spinner txt1 = (Spinner) d.findViewById(R.id.new_email);
		final EditText txt2 = (EditText) d.findViewById(R.id.old_pass);

		final List<String> emailsList = new ArrayList<String>();
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		for (Account acc : accounts) {
			emailsList.add(acc.name);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				emailsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		txt1.setAdapter(adapter);

		// The default typeface stops the field from using a monospace font, and the transformation
		// masks the typed characters.
		txt2.setTypeface(Typeface.DEFAULT);
		txt2.setTransformationMethod(new PasswordTransformationMethod());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// No selection when the device has no Google account
				int position = txt1.getSelectedItemPosition();
				// For example, with two accounts and the second one picked, position 1 gives
				// emailsList.get(1); with no selection the empty string fails the check below.
				String email = position >= 0 ? emailsList.get(position) : "";
				String pass = txt2.getText().toString().trim();

				if (email.equals("") || pass.equals("")) {
					Utils.toast(context, R.string.account_email_dlg_empty, false);
				} else {
					// Only the hash goes into the request params, never the typed password.
					pass = Utils.generateHash(pass);

					ClientParams params = new ClientParams("account", "changeEmail");
					params.put("email", email);
					params.put("pass", pass);

					// Building ChangeEmail shows its progress dialog before the request starts;
					// any exception from dismissing the form is swallowed so the flow goes on.
					ClientWeb client = new ClientWeb(context, new ChangeEmail(context), params);
					client.execute();
					try {
						d.dismiss();
					} catch (Exception ex) {

					}
				}

			}
		});
	}

	public static void changePassDialog(final Context context) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.change_pass_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(false);
		initPass(context, d);
		d.show();
	}

	/**
	 * All three fields are masked; the old password proves identity, and the two new ones must
	 * match.
	 */
	private static void initPass(final Context context, final Dialog d) {
		final Button button = (Button) d.findViewById(R.id.btn);
		final EditText txt1 = (EditText) d.findViewById(R.id.old_pass);
		final EditText txt2 = (EditText) d.findViewById(R.id.new_pass1);
		final EditText txt3 = (EditText) d.findViewById(R.id.new_pass2);

		txt1.setTypeface(Typeface.DEFAULT);
		txt1.setTransformationMethod(new PasswordTransformationMethod());

		txt2.setTypeface(Typeface.DEFAULT);
		txt2.setTransformationMethod(new PasswordTransformationMethod());

		txt3.setTypeface(Typeface.DEFAULT);
		txt3.setTransformationMethod(new PasswordTransformationMethod());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String oldPass = txt1.getText().toString().trim();
				String newPass1 = txt2.getText().toString().trim();
				String newPass2 = txt3.getText().toString().trim();

				if (oldPass.equals("") || newPass1.equals("") || newPass2.equals("")) {
					Utils.toast(context, R.string.account_pass_dlg_empty, false);
				} else {
					// The check runs on trimmed plain text before hashing, so "abc " and "abc"
					// count as equal.
					if (!newPass1.equals(newPass2)) {
						Utils.toast(context, R.string.account_pass_dlg_not_confirm, false);
					} else {
						oldPass = Utils.generateHash(oldPass);
						// Only the first new password is hashed and sent; the second one exists
						// only for the match check.
						newPass1 = Utils.generateHash(newPass1);

						ClientParams params = new ClientParams("account", "changePass");
						params.put("oldPass", oldPass);
						params.put("newPass", newPass1);

						// ChangePass gets the hashed new password so it can store it once the
						// server accepts the change.
						ClientWeb client = new ClientWeb(context, new ChangePass(context, newPass1), params);
						client.execute();
						try {
							d.dismiss();
						} catch (Exception ex) {

						}
					}

				}

			}
		});

	}

	public static void changeTypeDialog(final Context context) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.change_type_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(false);
		initType(context, d);
		d.show();
	}

	/**
	 * The email field stays plain and the two password fields are masked; the request uses the
	 * "changeToTM" action.
	 */
	private static void initType(final Context context, final Dialog d) {
		final Button button = (Button) d.findViewById(R.id.btn);
		final EditText txt1 = (EditText) d.findViewById(R.id.type_email);
		final EditText txt2 = (EditText) d.findViewById(R.id.type_pass1);
		final EditText txt3 = (EditText) d.findViewById(R.id.type_pass2);

		txt2.setTypeface(Typeface.DEFAULT);
		txt2.setTransformationMethod(new PasswordTransformationMethod());

		txt3.setTypeface(Typeface.DEFAULT);
		txt3.setTransformationMethod(new PasswordTransformationMethod());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String email = txt1.getText().toString().trim();
				String pass1 = txt2.getText().toString().trim();
				String pass2 = txt3.getText().toString().trim();

				if (email.equals("") || pass1.equals("") || pass2.equals("")) {
					Utils.toast(context, R.string.account_type_dlg_empty, false);
				} else {
					if (!pass1.equals(pass2)) {
						Utils.toast(context, R.string.account_type_dlg_not_confirm, false);
					} else {
						pass1 = Utils.generateHash(pass1);

						ClientParams params = new ClientParams("account", "changeToTM");
						params.put("email", email);
						params.put("pass", pass1);

						// ChangeType gets the hashed password so it can store it when the reply
						// reports success.
						ClientWeb client = new ClientWeb(context, new ChangeType(context, pass1), params);
						client.execute();
						try {
							d.dismiss();
						} catch (Exception ex) {

						}
					}

				}

			}
		});

	}

	public static void removeDialog(final Context context) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.remove_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(false);
		initRemove(context, d);
		d.show();
	}

	/**
	 * An empty password shows the account_type_dlg_empty message. Otherwise the hash goes to
	 * RemoveAccountController.confirmRemove, which carries out the removal, and the dialog closes
	 * right after.
	 */
	private static void initRemove(final Context context, final Dialog d) {
		final Button button = (Button) d.findViewById(R.id.btn);
		final EditText txt = (EditText) d.findViewById(R.id.old_pass);

		txt.setTypeface(Typeface.DEFAULT);
		txt.setTransformationMethod(new PasswordTransformationMethod());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String pass = txt.getText().toString().trim();

				if (pass.equals("")) {
					Utils.toast(context, R.string.account_type_dlg_empty, false);
				} else {
					pass = Utils.generateHash(pass);

					RemoveAccountController controller = new RemoveAccountController(context);
					controller.confirmRemove(pass);

					try {
						d.dismiss();
					} catch (Exception ex) {

					}

				}

			}
		});

	}

	/**
	 * The ChangeEmail callback owns the progress dialog made in its constructor, and both success
	 * and error close it before they report anything.
	 */
	private static class ChangeEmail implements ICallbackClientWeb {

		private Context context;
		private ProgressDialog progressDialog;

		public ChangeEmail(Context context) {
			this.context = context;
			// The fourth argument makes the progress indeterminate and the fifth makes it
			// non-cancelable, so only a callback can close it.
			progressDialog = ProgressDialog.show(context, context.getString(R.string.wait),
					context.getString(R.string.account_email_verifying), true, false);
		}

		@Override
		public void success(JSONObject data) throws JSONException {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}

			// getInt throws JSONException if "c" is missing, and the throws clause passes that to
			// the caller. Zero or above means success; -1 to -4 each have a message; any other
			// negative code shows nothing.
			int code = data.getInt("c");

			if (code >= 0) {
				AlertUtils.showOkAlert(context, R.string.success, R.string.account_email_dlg_success);
			} else {
				if (code == -1) {
					// On -1 the login source is set to "FB" and the context is finished when it is
					// an Activity, and only then is the error alert shown on that context.
					PrefsUtils.setString(context, "login_source", "FB");
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.error);
				}
				if (code == -2)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_email_dlg_invalid_p);
				if (code == -3)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_email_dlg_invalid_e);
				if (code == -4)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_email_dlg_exists);
			}
		}

		@Override
		public void error(ClientStatus status) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
			// A failed request shows a generic error toast once the progress dialog is gone.
			Utils.toast(context, R.string.error);
		}

		@Override
		public void asyncSuccess(JSONObject data) throws JSONException {

		}

	}

	private static class ChangePass implements ICallbackClientWeb {

		private Context context;
		private ProgressDialog progressDialog;
		private String newPass;

		/**
		 * newPass holds the hash, not the typed password.
		 */
		public ChangePass(Context context, String newPass) {
			this.context = context;
			this.newPass = newPass;
			progressDialog = ProgressDialog.show(context, context.getString(R.string.wait),
					context.getString(R.string.account_pass_dlg_wait), true, false);
		}

		@Override
		public void success(JSONObject data) throws JSONException {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}

			int code = data.getInt("c");

			if (code >= 0) {
				// The stored login password changes only when the server accepts the change, and
				// the hash is what gets saved.
				PrefsUtils.setString(context, "login_pass", newPass);
				AlertUtils.showOkAlert(context, R.string.success, R.string.account_pass_dlg_success);
			} else {
				if (code == -1) {
					PrefsUtils.setString(context, "login_source", "FB");
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					Utils.toast(context, R.string.error);
				}

				// For example, code -2 shows account_pass_dlg_equals and -3 shows
				// account_pass_dlg_empty; code -1 clears the session as ChangeEmail does, but
				// reports with a toast.
				if (code == -2)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_pass_dlg_equals);
				if (code == -3)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_pass_dlg_empty);
			}
		}

		@Override
		public void error(ClientStatus status) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
			Utils.toast(context, R.string.error);
		}

		@Override
		public void asyncSuccess(JSONObject data) throws JSONException {

		}

	}

	/**
	 * Same pattern as ChangePass, with the progress dialog shown in the constructor and closed
	 * first in every callback.
	 */
	private static class ChangeType implements ICallbackClientWeb {
		private Context context;
		private ProgressDialog progressDialog;
		private String pass;

		public ChangeType(Context context, String pass) {
			this.context = context;
			this.pass = pass;
			progressDialog = ProgressDialog.show(context, context.getString(R.string.wait), context
					.getString(R.string.account_type_dlg_wait), true, false);
		}

		@Override
		public void success(JSONObject data) throws JSONException {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}

			int code = data.getInt("c");

			if (code >= 0) {
				// On success the hashed password from the form is saved as the login password.
				PrefsUtils.setString(context, "login_pass", pass);
				AlertUtils.showOkAlert(context, R.string.success, R.string.account_type_dlg_success);
			} else {
				if (code == -1) {
					PrefsUtils.setString(context, "login_source", "FB");
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.error);
				}
				// Code -2 shows the invalid message and -3 the already-exists message.
				if (code == -2)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_type_dlg_invalid);
				if (code == -3)
					AlertUtils.showErrorAlert(context, R.string.warning, R.string.account_type_dlg_exist);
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
			// Network or client failures close the progress dialog and show a generic toast.
			Utils.toast(context, R.string.error);
		}

	}
}
