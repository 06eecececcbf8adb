/*
 * Retry prompt for failed connections: an error alert whose retry button runs the given action and
 * whose cancel button only closes the dialog.
 */
package com.evrivio.panda.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evrivio.panda.R;

public class ConnUtils {

	private ConnUtils() {
	}

	/**
	 * Tells the user the connection failed and runs action when they choose to retry.
	 */
	public static void retry(Context context, final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.error_conn);
		builder.setPositiveButton(R.string.conn_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// action is called without a null check, so callers must always pass one.
				action.run();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}
}
