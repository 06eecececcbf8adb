/*
 * Card with a single list row whose text invites the user into a public room. Tapping the list,
 * the row icon or the row text asks PublicRoom to enter a room. Its JSON item is null, so the card
 * shows only resource text.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.room.PublicRoom;

public class NewRoomsPublicCard extends Card implements View.OnClickListener {
	public NewRoomsPublicCard(Context context) {
		super(context, null);
	}

	@Override
	public void onClick(View v) {
		PublicRoom p = new PublicRoom(context);
		p.enterPublicRoom();
	}

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_new_rooms_public_layout);

		LinearLayout list = (LinearLayout) card.findViewById(R.id.card_list);
		// Inflated without attaching (false), so the addView call below attaches it to the list
		// exactly once.
		View elem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_rooms_private_list, list, false);

		TextView name = (TextView) elem.findViewById(R.id.card_rooms_name);
		ImageView img = (ImageView) elem.findViewById(R.id.card_user_icon);
		name.setText(R.string.new_public_room_enter);

		list.addView(elem);

		// The list, icon and text all share this card as their listener, so a tap on any of them
		// enters a room.
		list.setClickable(true);

		list.setOnClickListener(this);
		img.setOnClickListener(this);
		name.setOnClickListener(this);
	}
}
