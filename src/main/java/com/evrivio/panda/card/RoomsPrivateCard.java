/*
 * Card for one private room. It shows the room name and a small round image for the room's friend.
 * Tapping the card, the image or the name starts that room through RoomUtils.
 */
package com.evrivio.panda.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.room.RoomUtils;

public class RoomsPrivateCard extends Card implements View.OnClickListener {
	public RoomsPrivateCard(Context context, Room room) {
		super(context, null);
		// The JSON item stays null, and everything shown comes from this room.
		this.room = room;
	}

	@Override
	public void onClick(View v) {
		RoomUtils.startRoom(context, room, false);
	}

	private Room room;

	@Override
	public void onLayout() throws Exception {
		this.inflate(card, R.layout.card_rooms_private_layout);

		TextView name = (TextView) card.findViewById(R.id.card_rooms_name);
		ImageView img = (ImageView) card.findViewById(R.id.card_user_icon);

		name.setText(room.getName());

		card.setClickable(true);

		card.setOnClickListener(this);
		img.setOnClickListener(this);
		name.setOnClickListener(this);

		// The image is loaded after the listeners are set.
		ImageManager.roomSmallCircle(context, room.getFriend(), img);
	}
}
