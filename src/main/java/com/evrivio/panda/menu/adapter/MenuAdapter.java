/*
 * Turns the list from MenuItem.getList into menu rows, each inflated from one layout that holds
 * three alternative sections: a normal entry, a group separator and a user info header. getView
 * shows exactly one section per row, chosen from the item's name. notifyDataSetChanged reloads the
 * list before notifying, so calling it is how the menu picks up changes. Item ids are simply
 * positions.
 */
package com.evrivio.panda.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.menu.MenuItem;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private List<MenuItem> values;
	private LayoutInflater inflater;
	
	public MenuAdapter(Context context) {
	
		this.context = context;
		
		values = MenuItem.getList(context);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = inflater.inflate(R.layout.menu_list, parent, false);
        
        RelativeLayout menu = (RelativeLayout) rowView.findViewById(R.id.item_menu_layout);
        
        LinearLayout separator = (LinearLayout) rowView.findViewById(R.id.item_separator);
        
        LinearLayout info = (LinearLayout) rowView.findViewById(R.id.item_menu_info_layout);

        // Resets the row to the plain entry section before the name checks below switch it to a
        // separator or info section.
        menu.setVisibility(View.VISIBLE);
        
        separator.setVisibility(View.GONE);
        
        info.setVisibility(View.GONE);
        
        TextView name = (TextView) rowView.findViewById(R.id.item_name);
        
        name.setVisibility(View.VISIBLE);
        
        MenuItem item = values.get(position);
        
        // Keeps the item's id on the name view alongside its text.
        name.setTag(item.getId());
        
        name.setText(item.getName());
        
        if (item.getName() != null) {
        	
        	// Separator names end in a digit that picks the group label, e.g. a name ending in "2"
        	// gets the conversations label. A non-digit last character makes parseInt throw, and a
        	// digit outside 1 to 3 leaves the label blank.
        	if (item.getName().startsWith(MenuItem.SEPARATOR)) {

                name.setVisibility(View.GONE);
        		
        		menu.setVisibility(View.GONE);
                
                separator.setVisibility(View.VISIBLE);
        		
        		String label = "";
        		
        		String itemName = item.getName();
        		
        		int count = Integer.parseInt(itemName.substring(itemName.length() - 1)); 
        		
        		if (count == 1) label = context.getString(R.string.menu_grp_menu);
        		
        		else if (count == 2) label = context.getString(R.string.menu_grp_conversations);
        		
        		else if (count == 3) label = context.getString(R.string.menu_grp_config);
        		
        		TextView l = (TextView) separator.findViewById(R.id.item_separator_text);

                l.setText(label);
        		
        	} else if (item.getName().equals(MenuItem.INFO)) {

                name.setVisibility(View.GONE);

        		menu.setVisibility(View.GONE);
                
                info.setVisibility(View.VISIBLE);
        		
        		TextView userName = (TextView) rowView.findViewById(R.id.item_menu_info_name);

        		userName.setText(PrefsUtils.getString(context, "user_nick", ""));

        		String code = Utils.getUserCode(context);
        		
        		ImageView imgUser = (ImageView) rowView.findViewById(R.id.item_menu_info_img);
        		
        		ImageManager.profileCircle(context, code, imgUser);
        		
        	}
        	
        }
        
        return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		
		// Rebuilds the list first so that getCount and getView already see the new items when the
		// base class notifies observers.
		values = MenuItem.getList(context);

		super.notifyDataSetChanged();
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
		// Ids are positions, so an id stays with a slot rather than with a menu item when the list
		// changes.
		return position;
	}
}
