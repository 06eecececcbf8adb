/*
 * Static card that only inflates the welcome layout into its container and handles no clicks.
 */
package com.evrivio.panda.card;

import android.content.Context;

import com.evrivio.panda.R;

import org.json.JSONObject;

public class WelcomeCard extends Card {

	public WelcomeCard(Context context, JSONObject item) {
		super(context, item);
	}

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_welcome_layout);
	}
	
}
