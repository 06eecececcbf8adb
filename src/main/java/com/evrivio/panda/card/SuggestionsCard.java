/*
 * Card with a text box for sending a suggestion. Its button pushes the trimmed text as a new child
 * under suggestions in Firebase Realtime Database, then marks the card as dismissed in preferences
 * and removes it.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.PrefsUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

public class SuggestionsCard extends Card implements View.OnClickListener {

	public SuggestionsCard(Context context, JSONObject item) {
		super(context, item);
	}

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_suggestions_layout);
	}

	@Override
	public void onView() throws Exception {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.card_btn) {
			EditText text = (EditText) card.findViewById(R.id.card_text);
			String txt = text.getText().toString().trim();
			// Blank or whitespace-only text is not sent, but the card is still dismissed and
			// removed.
			if (!txt.isEmpty()) {
				FirebaseDatabase database = FirebaseDatabase.getInstance();
				DatabaseReference ref = database.getReference();
				DatabaseReference comments = ref.child("suggestions");
				comments.push().setValue(txt);
			}
			PrefsUtils.setBoolean(context, "ignore_suggestions_card", true);

			removeCard();
		}
	}
}
