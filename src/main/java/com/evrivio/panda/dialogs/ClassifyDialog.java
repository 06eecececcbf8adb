/*
 * Shows a dialog with two rating bars, preset to the user's earlier votes, and sends the chosen
 * ratings for another user in a "profile"/"classify" request. The dialog closes as soon as the
 * request starts. With no progress dialog, the result shows up only as a toast from the inline
 * callback. The request is configured with setLooping(5) before it runs.
 */
package com.evrivio.panda.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.evrivio.panda.R;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyDialog {

	/**
	 * A touch outside or the back key closes the dialog without sending anything.
	 */
	public static void createDialog(final Context context, final String userClassified, int voteSexy, int voteCool) {
		final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
		d.setContentView(R.layout.classify_layout);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		init(context, d, userClassified, voteSexy, voteCool);
		d.show();
	}

	private static void init(final Context context, final Dialog d, final String userClassified, int voteSexy, int voteCool) {
		final Button button = (Button) d.findViewById(R.id.classify_btn);
		final RatingBar sexyRatingBar = (RatingBar) d.findViewById(R.id.sexyRatingBar);
		// The int vote is widened to float for the rating bar.
		sexyRatingBar.setRating(voteSexy);
		final RatingBar coolRatingBar = (RatingBar) d.findViewById(R.id.coolRatingBar);
		coolRatingBar.setRating(voteCool);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ClientParams params = new ClientParams("profile", "classify");
				params.setValue("userClassified", userClassified);
				// The float rating is cast to int, which truncates, so 3.5 stars is sent as 3.
				params.setValue("sexy", (int) sexyRatingBar.getRating());
				params.setValue("cool", (int) coolRatingBar.getRating());

				ICallbackClientWeb callback = new ICallbackClientWeb() {

					@Override
					public void success(JSONObject data) throws JSONException {
						// Zero or above gives a success toast and -1 an error toast; any other
						// negative code is silent.
						int code = data.getInt("c");
						if (code >= 0) {
							Utils.toast(context, R.string.talk_send_classify_success);
						} else if (code == -1)
							Utils.toast(context, R.string.talk_send_classify_error, true);
					}

					@Override
					public void asyncSuccess(JSONObject data) throws JSONException {
					}

					@Override
					public void error(ClientStatus status) {
						Log.e("TALK", "Erro ao realizar classificação");
						Utils.toast(context, R.string.talk_send_classify_error, true);
					}
				};

				ClientWeb client = new ClientWeb(context, callback, params);
				client.setLooping(5);
				client.execute();
				try {
					// The dialog closes at once, without waiting for the reply.
					d.dismiss();
				} catch (Exception ex) {

				}
			}
		});
	}
}
