/*
 * Card that shows a pending invite, using code and nick from its JSON item. Tapping the avatar
 * opens that user's profile. The talk action removes the invite from the stored JSON list and then
 * creates a friend room for that code. The remove action removes the invite and then removes the
 * card from its parent layout.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.ProfileVisualActivity;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.room.FriendsRoom;
import com.evrivio.panda.utils.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptCard extends Card {
	public AcceptCard(Context context, JSONObject item) {
		super(context, item);
	}

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_accept_layout);
		TextView title = (TextView) card.findViewById(R.id.card_title);
		// getString throws if code or nick is missing, which aborts onLayout.
		final String code = item.getString("code");
		final String nick = item.getString("nick");
		title.setText(String.format(context.getString(R.string.card_accept_title), nick));

		ImageView img = (ImageView) card.findViewById(R.id.card_profile);

		ImageManager.profileCircle(context, code, img);

		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ai = new Intent(context, ProfileVisualActivity.class);
				ai.putExtra("code", code);
				context.startActivity(ai);
			}
		});

		card.findViewById(R.id.card_talk_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeInvite(code);

				FriendsRoom fr = new FriendsRoom(context);
				fr.createFriendRoom(code);
			}
		});

		card.findViewById(R.id.card_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeInvite(code);
				removeCard();
			}
		});
	}

	/**
	 * Rewrites the JsonInvite preference without the first entry whose code matches. For example,
	 * with stored codes a, b, c and code b, the saved array holds a and c. If nothing is stored,
	 * nothing is written. If there is no match, the array is saved unchanged. Errors are printed
	 * and not rethrown.
	 */
	private void removeInvite(String code) {
		try {
			String json = PrefsUtils.getString(context, "JsonInvite", null);
			if (json != null) {
				JSONArray ary = new JSONArray(json);
				int markToRemove = -1;
				for (int i = 0; i < ary.length(); i++) {
					Object code2 = ary.getJSONObject(i).get("code");
					// Compared as objects, so the stored code must be a String equal to code to
					// match.
					if (code.equals(code2)) {
						markToRemove = i;
						break;
					}
				}
				if (markToRemove >= 0) {
					ary.remove(markToRemove);
				}
				PrefsUtils.setString(context, "JsonInvite", ary.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
