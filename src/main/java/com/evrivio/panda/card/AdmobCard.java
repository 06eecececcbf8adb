/*
 * Card that holds one banner ad, built in code and added to the adMob container of the inflated
 * layout. The card starts hidden and becomes visible only when the listener reports a loaded ad,
 * so if the ad fails to load the card stays invisible.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evrivio.panda.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class AdmobCard extends Card {
	public AdmobCard(Context context, JSONObject item) {
		super(context, item);
	}

	@Override
	public void onLayout() throws Exception {
		// stays hidden until an ad has been loaded
		card.setVisibility(View.GONE);
		this.inflate(card, R.layout.card_admob_layout);

		try {
			LinearLayout adMobLayout = (LinearLayout) card.findViewById(R.id.adMob);

			AdView adView = new AdView(context);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// This is the only place the card is made visible.
					card.setVisibility(View.VISIBLE);
				}
			});
			adMobLayout.addView(adView);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest adrequest = builder.build();
			adView.loadAd(adrequest);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onView() throws Exception {
	}
}
