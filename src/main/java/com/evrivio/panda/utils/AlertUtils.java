package com.evrivio.panda.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alerts with a single OK button.
 */
public class AlertUtils {

	/**
	 * Called when the alert's OK button is pressed.
	 */
	public interface IAlertOkCallback {
		void ok();
	}

	private AlertUtils() {
	}

	/**
	 * With no callback the alert can also be closed by back or an outside tap.
	 */
	public static void showOkAlert(Context context, int title, int msg) {
		showOkAlert(context, title, msg, null);
	}

	/**
	 * The callback, when given, runs on OK; the alert cannot be dismissed any other way then.
	 */
	public static void showOkAlert(Context context, int title, int msg, final IAlertOkCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		// A callback makes OK the only way out, so the callback always runs when the alert closes.
		builder.setCancelable(callback == null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) callback.ok();
			}
		});
		builder.create().show();
	}

	/**
	 * The alert can be cancelled and shows the alert icon. OK only closes it.
	 */
	public static void showErrorAlert(Context context, int title, int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
}
