/*
 * Shows a title and an HTML-formatted message in a dialog that only its OK button can close. A
 * click stores true under the given preference key, so the user's acknowledgement is recorded.
 */
package com.evrivio.panda.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.PrefsUtils;

public class HelpDialog {

	public static void createDialog(final Context context, String title, String message, final String key) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.help_layout);
		// Neither back nor a touch outside closes it, so the key is set only through the button.
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		init(context, d, title, message, key);
		d.show();
	}

	private static void init(final Context context, final Dialog d, String title, String message, final String key) {
		TextView txt = (TextView) d.findViewById(R.id.help_title);
		TextView label = (TextView) d.findViewById(R.id.help_label);
		txt.setText(title);
		// Html.fromHtml renders tags in the message instead of showing them as text.
		label.setText(Html.fromHtml(message));

		Button button = (Button) d.findViewById(R.id.btn_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PrefsUtils.setBoolean(context, key, true);
				d.dismiss();
			}
		});

	}
}
