/*
 * Shows one chat room: up to 50 stored messages are loaded into RoomAdapter, then a RoomController
 * enters the room and calls back through the IRoomActivity methods below. A sent message shows at
 * once under a temp id, and onReceived swaps it for the server's copy when that copy carries the
 * same tmpid. Push commands update upload progress, or close the screen when the room is left or
 * another room is opened. BaseRoom.activeRoom holds this room only while the screen is resumed.
 */
package com.evrivio.panda.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.adapter.RoomAdapter;
import com.evrivio.panda.beans.ImageFile;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.controller.RoomController;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.images.ImageChooserManager;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.room.BaseRoom;
import com.evrivio.panda.room.IRoomActivity;
import com.evrivio.panda.room.QuickActionRoomItem;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.room.RoomTextUtil;
import com.evrivio.panda.room.RoomUtils;
import com.evrivio.panda.utils.DateUtils;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat screen of one room: stored messages, pushed messages, sending text, emoticons and
 * images, room info and leaving. Extras: "room" (long or int), "type", "name", "byNotif".
 */
public class RoomActivity extends BarActivity implements IRoomActivity {

    /**
     * Cap on the stored messages read from RoomsMsgsDAO when the screen opens; older ones are not
     * loaded.
     */
    private static final int MSG_LIMIT = 50;

    private long room;
    private String type;
    private RoomController controller;
    private RoomAdapter adapter;
    private ListView listView;
    private EditText msgText;
    private ImageChooserManager imageChooser;
    /**
     * Set only by a room_leave push for this room, so onDestroy does not ask the controller to
     * leave a room that is already left.
     */
    private boolean left = false;

    /**
     * The room on screen, 0 when none.
     */
    public static long getRoomId() {
        return BaseRoom.activeRoom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_layout);

        Intent intent = getIntent();
        // NewRoomDialog puts the room as an int, the other callers as a long.
        room = ((Number) intent.getExtras().get("room")).longValue();
        type = intent.getStringExtra("type");
        setBarTitle(intent.getStringExtra("name"));

        if (intent.getBooleanExtra("byNotif", false)) {
            RoomUtils.treatNotif(this, room, type);
        }

        // With no local record, a bean is built from the extras, so the controller still gets id,
        // type and name; friend stays null.
        Room bean = new RoomsDAO(this).get(room);
        if (bean == null) {
            bean = new Room();
            bean.setId(room);
            bean.setType(type);
            bean.setName(intent.getStringExtra("name"));
        }

        listView = (ListView) findViewById(R.id.room_list);
        adapter = new RoomAdapter(this, listView, room, type);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new QuickActionRoomItem(this, room, type));
        msgText = (EditText) findViewById(R.id.room_msg);
        createEmoticons();

        // treatText runs before addItems so emoticon keys are already img tags when the rows are
        // drawn.
        List<RoomMsg> list = new RoomsMsgsDAO(this).getList(room, MSG_LIMIT);
        for (RoomMsg msg : list) {
            treatText(msg);
        }
        adapter.addItems(list, true);
        // Selects the last row, e.g. with 50 messages position 49, so the newest message is in
        // view.
        scrollDown();

        // Created after the adapter and list are ready, because the controller's callbacks add
        // rows to them.
        controller = new RoomController(this, this, bean);
        controller.enterRoom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared in onPause, so a paused or hidden room reads as 0, the value for no room on
        // screen.
        BaseRoom.activeRoom = room;
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseRoom.activeRoom = 0;
    }

    /**
     * With auto_exit on, closing a room that is not private leaves it.
     */
    @Override
    protected void onDestroy() {
        // Leaves only when the activity is really finishing rather than being recreated, the room
        // was not already left, it is not a private "F" room and the auto_exit preference is on.
        if (isFinishing() && !left && !"F".equals(type) && PrefsUtils.getBoolean(this, "auto_exit", false)) {
            controller.leaveRoom();
        }
        // Runs on every destroy, including recreation, whether or not the room was left.
        controller.shutdown();
        super.onDestroy();
    }

    @Override
    protected String getTracker() {
        return "Sala";
    }

    /**
     * Emoticon keys become img tags that RoomItem's image getter draws.
     */
    private void treatText(RoomMsg msg) {
        // Only text messages of type "T" are rewritten; images and other types keep their message
        // as received.
        if ("T".equals(msg.getType())) {
            msg.setMessage(RoomTextUtil.treatString(msg.getMessage()));
        }
    }

    private void scrollDown() {
        listView.setSelection(adapter.getCount() - 1);
    }

    private void createEmoticons() {
        final int size = Utils.DipToPixel(this, 40);
        GridView grid = (GridView) findViewById(R.id.room_emoticons);
        // Resource id 0 is passed because getView builds each ImageView itself instead of
        // inflating a layout.
        grid.setAdapter(new ArrayAdapter<RoomTextUtil.Emo>(this, 0, RoomTextUtil.list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView img = (ImageView) convertView;
                // A recycled cell keeps its size and only gets a new image; a new one gets the
                // square size computed above.
                if (img == null) {
                    img = new ImageView(getContext());
                    img.setLayoutParams(new GridView.LayoutParams(size, size));
                }
                img.setImageResource(getItem(position).getFile());
                return img;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field keeps the "@...@" key under an image span, so the key is what is sent.
                String text = msgText.getText().toString() + RoomTextUtil.list.get(position).getMsg();
                RoomTextUtil.setTextWithEmoticons(RoomActivity.this, msgText, text);
                // Moves the cursor to the end so the next typed text follows the added emoticon.
                msgText.setSelection(msgText.length());
            }
        });
    }

    public void showEmoticons(View view) {
        View grid = findViewById(R.id.room_emoticons);
        // Any state other than VISIBLE, including INVISIBLE, turns the grid visible; VISIBLE turns
        // it GONE.
        grid.setVisibility(grid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void sendMsg(View view) {
        // Whitespace-only input is not sent and the field is left as it is; the field is cleared
        // only after a message was handed to the controller.
        String msg = msgText.getText().toString().trim();
        if (!msg.isEmpty()) {
            controller.send(msg);
            msgText.setText("");
        }
    }

    /**
     * Picking an image needs read access to the storage first; the answer arrives in
     * onRequestPermissionsResult.
     */
    public void sendImage(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult does not check the request code 226, so any granted first
            // permission restarts sendImage.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 226);
        } else {
            // A new chooser per pick, kept in the field so onActivityResult can hand it the
            // result.
            imageChooser = new ImageChooserManager();
            imageChooser.startSelectionImage(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, does nothing; a grant calls
        // sendImage again, which now finds the permission and opens the chooser.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendImage(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before any pick was started in this instance are ignored; the chooser
        // itself gets the request and result codes.
        if (imageChooser != null) {
            ImageFile file = imageChooser.getImageOnActivityResult(this, requestCode, resultCode, data, false, false);
            // Only a result that decoded into a bitmap is sent.
            if (file.getImage() != null) {
                controller.sendImg(file);
            }
        }
    }

    /**
     * Shows and stores the sent message under its temp id; PushService replaces the stored copy
     * when the server's push of it arrives, and onReceived replaces the bubble.
     */
    @Override
    public void sentNewMsg(long tmpid, String type, String msg, String friend) {
        RoomMsg item = new RoomMsg();
        // The temp id is what onReceived and the file_prg push use to find this bubble again.
        item.setId(tmpid);
        item.setRoom(room);
        item.setUser(Utils.getUserCode(this));
        item.setNick(Utils.getUserNick(this));
        // Locale.US keeps the date text in the server format regardless of the device language.
        item.setDate(new SimpleDateFormat(DateUtils.SERVER_FORMAT, Locale.US).format(new Date()));
        item.setType(type);
        item.setMessage(msg);
        // Stored before treatText, so the database keeps the raw text with its emoticon keys, not
        // the img tags.
        new RoomsMsgsDAO(this).add(item);

        treatText(item);
        adapter.addItem(item);
        scrollDown();
    }

    @Override
    public void onReceived(JSONObject json, boolean entered) throws JSONException {
        // A call with entered set adds nothing to the list.
        if (entered) {
            return;
        }
        RoomMsg msg = new RoomMsg();
        msg.setId(json.getLong("id"));
        msg.setRoom(room);
        msg.setType(json.getString("type"));
        // Absent user, color and country become null, while an absent nick becomes an empty
        // string.
        msg.setUser(json.optString("user", null));
        msg.setNick(json.optString("nick"));
        msg.setDate(json.getString("updated"));
        msg.setMessage(json.getString("message"));
        msg.setColor(json.optString("color", null));
        msg.setCountry(json.optString("country", null));
        treatText(msg);

        // A non-zero tmpid removes the bubble sentNewMsg showed under that id before the server
        // copy is added, e.g. tmpid 17: bubble 17 goes and the server message, under its own id,
        // is added at the end.
        long tmpid = json.getLong("tmpid");
        if (tmpid != 0) {
            adapter.remove(tmpid);
        }
        adapter.addItem(msg);
        scrollDown();
    }

    @Override
    public void pushUpdate(String cmd, Intent intent) throws Exception {
        if ("file_prg".equals(cmd)) {
            // Progress is stored on the message so a row bound later can show it; the view is
            // updated only if one is set on the message.
            RoomMsg msg = adapter.getById(intent.getLongExtra("tmpid", 0));
            if (msg != null) {
                msg.setProgress(intent.getIntExtra("value", 0));
                if (msg.getProgressView() != null) {
                    msg.getProgressView().setProgress(msg.getProgress());
                }
            }
        } else if ("room_leave".equals(cmd)) {
            // Marks the room as left before finishing, so onDestroy skips leaveRoom.
            if (intent.getLongExtra("room", 0) == room) {
                left = true;
                finish();
            }
        } else if ("open_room".equals(cmd)) {
            // Opening a different room closes this screen; an open_room push for this same room
            // leaves it open.
            if (intent.getLongExtra("room", 0) != room) {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.room_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.room_menu_info) {
            Intent intent = new Intent(this, RoomInfoActivity.class);
            // The room goes as a long and the type as a string.
            intent.putExtra("room", room);
            intent.putExtra("type", type);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.room_menu_leave) {
            controller.leaveRoom();
            return true;
        }
        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * These controller callbacks are left empty, so invalid input, sync and async results and
     * errors change nothing on this screen.
     */
    @Override
    public void onInvalid(int message) {
    }

    @Override
    public void onAsyncExecute(JSONObject json) throws JSONException {
    }

    @Override
    public void onExecute(JSONObject json) throws JSONException {
    }

    @Override
    public void error(ClientStatus status) {
    }
}
