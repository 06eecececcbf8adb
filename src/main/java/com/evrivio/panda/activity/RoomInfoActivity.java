/*
 * Lists the members of a room and lets the user act on them. onCreate shows the loader, reads the
 * room id from the intent and asks a RoomInfoController to load it. onExecute turns the JSON
 * "users" array into User objects for a RoomInfoAdapter, while error shows the error bar and, when
 * there is no connection, offers a retry that repeats the same load. When the intent's type is
 * "F", onExecute turns on an edit menu whose item opens EditRoomDialog. Tapping another member
 * opens a choice between their profile and an invite to a private room.
 */
package com.evrivio.panda.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.adapter.RoomInfoAdapter;
import com.evrivio.panda.beans.User;
import com.evrivio.panda.controller.RoomInfoController;
import com.evrivio.panda.dialogs.EditRoomDialog;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.menu.MenuItem;
import com.evrivio.panda.room.FriendsRoom;
import com.evrivio.panda.utils.ConnUtils;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoActivity extends BarActivity implements IClientActivity, AdapterView.OnItemClickListener {

	private RoomInfoController controller;
	
	private RoomInfoAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Filled only by onExecute and stays null until a response has been parsed.
	 */
	private List<User> list = null;
	/**
	 * Room id from the "room" intent extra, 0 when the extra is absent; every reload and the edit
	 * dialog use it.
	 */
	private long room=0;
	/**
	 * Read by onCreateOptionsMenu; it starts false so the first menu drawn is the default one, and
	 * onExecute sets it before asking for a redraw.
	 */
	private boolean showMenu=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_info_layout);

		// show progress
		this.showLoader();
		this.setBarTitle(R.string.room_info_title);

		// get room
		room = this.getIntent().getLongExtra("room", 0);

		// create controller
		controller = new RoomInfoController(this, this);

		// load info
		controller.load(room);
	}

	@Override
	protected String getItemMenuName() {
		return MenuItem.CATEGORIES;
	}

	@Override
	protected String getTracker() {
		return "Informações da Sala";
	}

	@Override
	public void onInvalid(int code) {
		
	}

	@Override
	public void onExecute(JSONObject data) {
		this.hideLoader();
		findViewById(R.id.bar_error_layout).setVisibility(View.GONE);

		list = new ArrayList<User>();
		try {
			// getJSONArray and getString throw JSONException on a missing key, which skips the
			// rest of the block, so one bad entry leaves the list without an adapter.
			JSONArray array = data.getJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);

				User user = new User();
				user.setCode(item.getString("code"));
				// The response only carries a nick, so it fills both name and nick.
				user.setName(item.getString("nick"));
				user.setNick(item.getString("nick"));
				// Color is optional; a missing key gives null, which RoomInfoAdapter draws in its
				// default color.
				user.setColor(item.optString("color", null));

				list.add(user);
			}
			
			// create adapter
			adapter = new RoomInfoAdapter(this, list);
			
			// populate adapter
			listView = (ListView) findViewById(R.id.room_info_list);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			// check if private room, if true, show edit menu
			if(getIntent().getStringExtra("type").equals("F")){
				showMenu = true;
				// invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which now
				// sees showMenu set.
				invalidateOptionsMenu();
			}
		} catch (JSONException e) {
			Log.v("TALK", "Erro no parse do JSON", e);
		}
	}

	@Override
	public void onAsyncExecute(JSONObject data) throws JSONException {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(showMenu){
			getMenuInflater().inflate(R.menu.rename, menu);
			// Returning true shows only the inflated rename menu; the parent's menu is not built
			// in this case.
			return true;
		}else{
			// default menu if it's not a private room
			return super.onCreateOptionsMenu(menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// options clicked
		if(item.getItemId() == R.id.action_menu){
			// edit room clicked
			EditRoomDialog.createDialog(this, getPageTitle(), room);
			// The dialog gets the current bar title and the room id, and the click counts as
			// handled.
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void error(ClientStatus status) {
		// The error bar is shown for every failure status.
		findViewById(R.id.bar_error_layout).setVisibility(View.VISIBLE);
		// On no connection the loader stays up and ConnUtils.retry gets a callback that reloads
		// the same room id; any other status just hides the loader.
		if(status == ClientStatus.NO_CONNECTION){
			ConnUtils.retry(this, new Runnable() {
				
				@Override
				public void run() {
					controller.load(room);
				}
			});
		}else{
			this.hideLoader();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Rows built by RoomInfoAdapter carry their User as the tag; a view without a tag is
		// ignored.
		if(view.getTag() != null){
			// Only rows of other users open the menu; a code equal to Utils.getUserCode ends the
			// handler.
			final User user = (User) view.getTag();
			
			// if not your profile
			if(!user.getCode().equals(Utils.getUserCode(this))){
				final String privateRoom = getString(R.string.invite);
				final String profile = getString(R.string.room_menu_profile);
				
				// The insertion order fixes the indexes that onClick tests: 0 is the profile, 1
				// the invite.
				List<CharSequence> items = new ArrayList<CharSequence>();
				items.add(profile);
				items.add(privateRoom);
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(RoomInfoActivity.this);
		        builder.setTitle(user.getNick());
		        builder.setItems(items.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int item) {
		            	if(item == 0){
		            		// profile
		            		Intent intent = new Intent(RoomInfoActivity.this, ProfileVisualActivity.class);
		            		// ProfileVisualActivity receives the member's code under the "code"
		            		// extra, as the adapter's icon click does.
		            		intent.putExtra("code", user.getCode());
		            		startActivity(intent);
		            	} else if(item == 1){
		            		// invite to private room
		            		new FriendsRoom(RoomInfoActivity.this).invite(user.getCode());
		            	}
		            }
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		}
	}

}
