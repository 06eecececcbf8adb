/*
 * Card with one list row showing fixed public-room entry text. Tapping the list, the row icon or
 * the row text starts the given room through RoomUtils.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.room.RoomUtils;

public class RoomsPublicCard extends Card implements View.OnClickListener {
	public RoomsPublicCard(Context context, Room room) {
		super(context, null);
		// The room is used only when the card is clicked. The row shows a fixed string, not the
		// room's name.
		this.room = room;
	}

	@Override
	public void onClick(View v) {
		RoomUtils.startRoom(context, room, false);
	}

	private Room room;

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_rooms_public_layout);

		LinearLayout list = (LinearLayout) card.findViewById(R.id.card_list);
		// Reuses the private-room row layout. It is inflated detached so that the addView call
		// below attaches it once.
		View elem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_rooms_private_list, list, false);

		TextView name = (TextView) elem.findViewById(R.id.card_rooms_name);
		ImageView img = (ImageView) elem.findViewById(R.id.card_user_icon);
		name.setText(R.string.public_room_enter);

		list.addView(elem);

		list.setClickable(true);

		list.setOnClickListener(this);
		img.setOnClickListener(this);
		name.setOnClickListener(this);
	}
}
