/*
 * Card that invites the user to the app's store page. A click on the view with id card_googleplay
 * sets ignore_google_play, opens the page through an ACTION_VIEW intent, and removes the card.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.PrefsUtils;

import org.json.JSONObject;

public class GooglePlayCard extends Card implements View.OnClickListener {
	public GooglePlayCard(Context context, JSONObject item) {
		super(context, item);
	}

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_googleplay_layout);
	}

	@Override
	public void onClick(View v) {
		// Views with any other id are ignored.
		if (v.getId() == R.id.card_googleplay) {
			PrefsUtils.setBoolean(context, "ignore_google_play", true);

			String url = "https://play.google.com/store/apps/details?id=com.evrivio.panda";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(i);

			removeCard();
		}
	}
}
