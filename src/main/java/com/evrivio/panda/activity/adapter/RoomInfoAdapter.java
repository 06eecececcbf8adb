/*
 * Binds a list of User objects to room_info_list rows. Each row shows the nick in the user's hex
 * color, or #333333 when the color is missing or unparsable. It also loads a circular profile
 * image that opens ProfileVisualActivity when tapped, and stores the User as the row tag for the
 * activity's click handler.
 */
package com.evrivio.panda.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.ProfileVisualActivity;
import com.evrivio.panda.beans.User;
import com.evrivio.panda.images.ImageManager;

import java.util.List;

public class RoomInfoAdapter extends GroupAdapter {

	private static int defaultColor = Color.parseColor("#333333");
	
	private List<User> values;

	public RoomInfoAdapter(Context context, List<User> values) {
		super(context);
		// The list is kept by reference, not copied.
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// options to create view
		View rowView;
		// Recycled rows are rebound in full below, so no text, color, listener or tag from their
		// previous user remains.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.room_info_list, parent, false);
		}else{
			rowView = convertView;
		}
		
		
		// get params
		final User user = values.get(position);
		
		// set name on textview
		TextView nick = (TextView) rowView.findViewById(R.id.user_nick);
        nick.setText(user.getNick());
        
        // set color
        if(user.getColor() == null || user.getColor().isEmpty()){
        	nick.setTextColor(defaultColor);	// default
        }else{
        	// A stored color like "ff8800" becomes "#ff8800"; Color.parseColor throws on bad
        	// input, which falls back to the default.
        	try {
        		// try to get color
        		nick.setTextColor(Color.parseColor("#"+user.getColor()));	
			} catch (Exception e) {
				// else get default
				nick.setTextColor(defaultColor);
			}
        }

        // add img
        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        ImageManager.profileCircle(context, user.getCode(), icon);
        icon.setClickable(true);
        // A new listener replaces any earlier one on a recycled view and captures this row's user.
        icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileVisualActivity.class);
				intent.putExtra("code", user.getCode());
				context.startActivity(intent);
			}
		});
        // RoomInfoActivity.onItemClick reads this tag to know which user was tapped.
        rowView.setTag(user);
        
		return rowView;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions.
		return position;
	}
}
