package com.evrivio.panda.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.PrefsUtils;

/**
 * Shows the terms of service.
 */
public class TOSDialog {

	/**
	 * Static use only.
	 */
	private TOSDialog() {
	}

	/**
	 * In initial mode the terms must be accepted to go on: Accept stores "tos_accepted" and
	 * Decline finishes the activity; once accepted they are not shown again in this mode.
	 * Otherwise they are only shown, with an OK button.
	 */
	public static void showTOS(final Activity activity, boolean initial) {
		// Only initial mode is skipped once accepted; the plain mode always shows.
		if (initial && PrefsUtils.getBoolean(activity, "tos_accepted", false)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tos_title);
		builder.setMessage(R.string.tos_text);
		if (initial) {
			// Not cancelable, so Back or an outside touch cannot skip the choice.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.tos_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stored only on Accept, so a Decline shows the terms again on the next
					// launch.
					PrefsUtils.setBoolean(activity, "tos_accepted", true);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.tos_decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		} else {
			// A null listener makes OK just close the dialog.
			builder.setPositiveButton(android.R.string.ok, null);
		}
		builder.create().show();
	}
}
