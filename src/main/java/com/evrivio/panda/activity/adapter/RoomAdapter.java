/*
 * Holds a room's messages in a sorted list without duplicates and renders them for a ListView.
 * Every read and write of data synchronizes on the list itself, while notifyDataSetChanged runs
 * after the lock is released. getItemViewType places each message in one of three kinds that
 * getView turns into rows. A type "B" message becomes one shared "more messages" button. Messages
 * whose user equals the current user code use room_item_right_layout, and all others use
 * room_item_left_layout.
 */
package com.evrivio.panda.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.evrivio.panda.R;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.room.RoomItem;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RoomAdapter extends TalkAdapter implements View.OnClickListener {

	/**
	 * Kept in RoomMsg natural order; contains judges duplicates by RoomMsg.equals.
	 */
	private final List<RoomMsg> data = new ArrayList<RoomMsg>();
	private ListView listView;
	private Context ctx;
	/**
	 * The current user's code, read once at construction and compared with each message's user.
	 */
	private String user;
	/**
	 * Created the first time it is needed, then returned for every type-0 position.
	 */
	private View buttonView = null;
	private long room;
	private LayoutInflater inflater;
	/**
	 * Three row kinds: 0 is the button, 1 an own message, 2 another user's message.
	 */
	private static final int TYPE_MAX_COUNT = 3;
	private boolean isPrivate;

	public RoomAdapter(Context context, ListView listView, long room, String type) {
		super(context);
		this.room = room;
		this.listView = listView;
		// Only the exact string "F" marks a private room; a null type gives false.
		this.isPrivate = "F".equals(type);
		user = Utils.getUserCode(context);
		new RoomsDAO(context);
		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(RoomMsg item) {
		synchronized (data) {
			// Equal items are not added twice, but the list is sorted again either way.
			if(!data.contains(item)){
				data.add(item);
			}
			Collections.sort(data);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * With notify false, a caller can add a batch and refresh the list later.
	 */
	public void addItems(List<RoomMsg> items, boolean notify) {
		synchronized (data) {
			for (RoomMsg roomMsg : items) {
				if(!data.contains(roomMsg)){
					data.add(roomMsg);
				}
			}
			Collections.sort(data);
		}
		if(notify){
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first message with that id and does not call notifyDataSetChanged.
	 */
	public void remove(long id){
		RoomMsg rem = null;
		synchronized (data) {
			for (RoomMsg item : data) {
				if(item.getId() == id){
					rem = item;
					break;
				}
			}
			if(rem != null){
				data.remove(rem);
			}
		}
	}
	
	public void removeFirst(){
		synchronized (data) {
			// On an empty list nothing happens; otherwise the earliest message in sort order is
			// dropped.
			if(!data.isEmpty()){
				data.remove(0);
			}
		}
	}
	
	public boolean contains(RoomMsg msg){
		synchronized (data) {
			return data.contains(msg);
		}
	}
	
	public RoomMsg getById(long id){
		synchronized (data) {
			Iterator<RoomMsg> iterator = data.iterator();
			while (iterator.hasNext()) {
				RoomMsg item = iterator.next();
				if(item.getId() == id){
					return item;
				}
			}
		}
		return null;
	}
	
	@Override
	public int getItemViewType(int position) {
		synchronized (data) {
			// A position past the end yields type 0, the same as a "B" message.
			if(data != null && data.size()-1 >= position){
				RoomMsg msg = data.get(position);
				if(!msg.getType().equals("B")){
					return user.equals(msg.getUser()) ? 1 : 2;
				}
			}
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		synchronized (data) {
			return data.size();
		}
	}

	@Override
	public Object getItem(int position) {
	    synchronized (data) {
	    	if(data.size() <= position){
	    		return null;
	    	}
	    	return data.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
	    synchronized (data) {
	    	if (!data.isEmpty() && data.size() > position) {
	            // The id is the message's hashCode, so it follows RoomMsg.hashCode rather than the
	            // position.
	            return data.get(position).hashCode();
	        }
	        return 0;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RoomMsg msg=null;
		// get msg item
		synchronized (data) {
			// A position at or beyond the size, e.g. position 5 with five messages held, returns
			// no view.
			if(data.size() <= position){
				// out of bounds
				return null;
			}
			msg = data.get(position);
		}
		
		// msg create view
		View v;
		int type = getItemViewType(position);
		
		// if button to bring more items
		if(type == 0){
			// convertView is not used for the button; the same cached view is returned each time.
			if(buttonView == null){
				buttonView = inflater.inflate(R.layout.room_button_layout, listView, false);
				Button btn = (Button) buttonView.findViewById(R.id.more_msg);
				btn.setOnClickListener(this);
			}
			v = buttonView;
		}else{
			RoomItem item;
		    if (convertView == null) {
		    	// A recycled convertView already has the matching layout because getViewTypeCount
		    	// reports three types, so inflation happens only for new rows.
		    	if(type == 1){
		    		// it's my message
		        	item = (RoomItem) inflater.inflate(R.layout.room_item_right_layout, listView, false);
		    	}else{
		    		item = (RoomItem) inflater.inflate(R.layout.room_item_left_layout, listView, false);
		    	}
		    	// set adapter
		    	item.setAdapter(this);
		    }else{
		    	item = (RoomItem) convertView;
		    }
		    // Rebinding is skipped when the row already shows this same message object, compared
		    // by reference.
		    if(item.getMsg() != msg){
		    	item.setMsg(msg);
		    }
		    v = item;
		}
		
		return v;
	}

	private long getLastId() {
	    synchronized (data) {
	    	long id = 0;
			for (RoomMsg roomItem : data) {
				// Returns the id of the first message in sort order that has a positive id, or 0
				// when none has one.
				if(roomItem.getId()>0){
					id = roomItem.getId();
					break;
				}
			}
			return id;
		}
	}

	public ListView getListView() {
		return listView;
	}

	public boolean isListEmpty() {
		synchronized (data) {
			// An empty list counts as empty, and so does one holding just a single type-"B"
			// message; two or more items never do.
			if(data.isEmpty()){
				return true;
			}else if(data.size()>1){
				return false;
			}else{
				RoomMsg msg = data.get(0);
				return msg.getType().equals("B");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Disables the clicked more-messages button.
		v.setEnabled(false);
	}

	public boolean isPrivate() {
		return isPrivate;
	}

}
