/*
 * Drives one chat room screen. The constructor registers pushReceiver for room-update broadcasts
 * and starts ChatService. enterRoom and leaveRoom call the "rooms" web API through ClientWeb, with
 * callbacks built on BaseClient. send and sendImg first report each message to the activity under
 * a negative temporary id, then hand it to ChatService; images are first uploaded to Firebase
 * Storage, with progress rebroadcast locally. The receiver stays registered until shutdown is
 * called, so each constructed controller needs a matching shutdown.
 */
package com.evrivio.panda.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.ImageFile;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.room.ChatService;
import com.evrivio.panda.room.IRoomActivity;
import com.evrivio.panda.utils.AlertUtils;
import com.evrivio.panda.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomController extends BaseController implements DialogInterface.OnCancelListener {

    /**
     * Action the receiver listens for. ACTION_SCREEN_ON is added to the same filter, but onReceive
     * only acts on intents that carry an "id" extra.
     */
    public static String broadcastId = "com.panda.push.ROOM_UPDATE";
    /**
     * Copied from the bean at construction; used both to filter pushes and as the "room" parameter
     * of every request.
     */
    private long roomId;
    private Room roomBean;
    private IRoomActivity received;
    /**
     * Shown only while an enter request is pending; the enter callbacks dismiss it and set it back
     * to null.
     */
    private ProgressDialog dlg = null;
    private FirebaseStorage storage;

    public RoomController(Context context,
                          IRoomActivity client, Room bean) {
        super(context, client);

        this.storage = FirebaseStorage.getInstance();
        this.roomId = bean.getId();
        this.roomBean = bean;
        received = client;

        IntentFilter filter = new IntentFilter(broadcastId);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside the app process
        // reach pushReceiver; shutdown must unregister it.
        LocalBroadcastManager.getInstance(context).registerReceiver(pushReceiver, filter);

        context.startService(new Intent(context, ChatService.class));
    }

    /**
     * The server is contacted only when RoomsDAO has no record of this room, so a room already
     * saved is entered silently; ClientEnter saves the room after a successful response, so later
     * calls skip the request.
     */
    public void enterRoom() {
        RoomsDAO dao = new RoomsDAO(context);
        if (!dao.exists(roomId)) {
            dlg = new ProgressDialog(context);
            dlg.setTitle(R.string.wait);
            dlg.setMessage(context.getString(R.string.rooms_entering));
            dlg.setCancelable(true);
            dlg.setIndeterminate(true);
            // Cancelling the dialog runs onCancel, which finishes the activity, so backing out
            // while entering closes the screen.
            dlg.setOnCancelListener(this);
            dlg.show();

            ClientParams param = new ClientParams("rooms", "enter");
            param.setValue("room", roomId);

            ClientWeb client = new ClientWeb(context, new ClientEnter(), param);
            client.execute();
        }
    }

    /**
     * Sends the user code with the room id. ClientLeave drops the local room record and broadcasts
     * room_leave only when the server answers with a non-negative "c" and a non-null "d".
     */
    public void leaveRoom() {
        ClientParams param = new ClientParams("rooms", "leave");
        param.setValue("room", roomId);
        param.setValue("code", Utils.getUserCode(context));
        ClientWeb client = new ClientWeb(context, new ClientLeave(), param);
        client.execute();
    }

    /**
     * The activity shows the message before ChatService is started, under a temporary id, so the
     * server copy can later be matched through its "tmpid" extra; "T" marks text. Any failure is
     * only logged.
     */
    public void send(String msg) {
        try {
            long tmpId = getTempId();
            Intent it = new Intent(context, ChatService.class);
            it.putExtra("msg", msg);
            it.putExtra("room", roomId);
            it.putExtra("tmpid", tmpId);
            it.putExtra("type", "T");
            it.putExtra("friend", roomBean.getFriend());
            received.sentNewMsg(tmpId, "T", msg, roomBean.getFriend());
            context.startService(it);
        } catch (Exception ex) {
            Log.e("TALK", "Erro", ex);
        }
    }

    /**
     * The "I" placeholder with empty text is reported first, then the file is uploaded as images/
     * followed by the user code and the temporary id. Because that id is negative, its minus sign
     * becomes part of the file name.
     */
    public void sendImg(ImageFile file) {
        try{
            final long tmpid = getTempId();

            received.sentNewMsg(tmpid, "I", "", roomBean.getFriend());

            String id = Utils.getUserCode(context) + tmpid;

            StorageReference storageRef = storage.getReference();
            StorageReference imagesRef = storageRef.child("images/" + id + ".jpg");

            final InputStream stream = new FileInputStream(file.getFile(context));

            // Used as the total for the progress percentage; for a fresh FileInputStream it is the
            // number of bytes left to read.
            final int totalSize = stream.available();

            UploadTask uploadTask = imagesRef.putStream(stream);
            // The stream is closed in both the failure and the success listener, so it stays open
            // until the upload ends. On failure nothing is sent to ChatService.
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    exception.printStackTrace();
                    closeStream(stream);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    closeStream(stream);
                    Intent it = new Intent(context, ChatService.class);
                    it.putExtra("upload", true);
                    // For an upload, "msg" carries the temporary id as text, the same id used in
                    // the storage file name, and "upload" flags the intent for ChatService.
                    it.putExtra("msg", String.valueOf(tmpid));
                    it.putExtra("room", roomId);
                    it.putExtra("tmpid", tmpid);
                    it.putExtra("type", "I");
                    it.putExtra("friend", roomBean.getFriend());
                    context.startService(it);
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // For example, 50000 of 200000 bytes transferred gives 25.0, broadcast as the
                    // int 25.
                    double prg = (100.0 * taskSnapshot.getBytesTransferred()) / totalSize;
                    Intent push = new Intent(Broadcast.ID);
                    push.putExtra("cmd", "file_prg");
                    push.putExtra("room", roomId);
                    push.putExtra("tmpid", tmpid);
                    push.putExtra("value", (int) prg);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(push);
                }
            });
        }catch (Exception ex) {
            Log.e("TALK", "Erro", ex);
        }
    }

    /**
     * Closes the file stream handed to an upload once the upload has ended.
     */
    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            Log.e("TALK", "Erro", e);
        }
    }

    /**
     * Negated current time in milliseconds, so temporary ids are negative and never match the 0
     * that pushReceiver uses for pushes without tmpid. Two calls in the same millisecond return
     * equal ids.
     */
    private synchronized long getTempId() {
        return System.currentTimeMillis() * -1;
    }

    /**
     * Only unregisters the receiver; it does not stop ChatService.
     */
    public void shutdown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pushReceiver);
    }

    /**
     * The int parameter shadows the roomId field, so the room that is reported is the one passed
     * in, not this controller's room. The controller itself, through BaseController, is the
     * callback, and setIgnoreResult(true) is set on the client.
     */
    public void denounceRoom(int roomId) {
        ClientParams param = new ClientParams("rooms", "denounceRoom");
        param.setValue("room", roomId);

        ClientWeb client = new ClientWeb(context, this, param);
        client.setIgnoreResult(true);
        client.execute();
    }

    /**
     * Turns a chat push into the JSON shape that the activity reads. Any exception from a missing
     * extra or a parse is logged, and the push is dropped.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("id")) {
                    Log.i("TALK", "Recebeu mensagem");
                    long room = Long.parseLong(intent.getStringExtra("room"));
                    // When both the push and this room are of type "R", the push counts as this
                    // room's, whatever room number it carries.
                    if (intent.getStringExtra("rtype").equals("R")) {
                        if (roomBean.getType().equals("R")) {
                            room = roomId;
                        }
                    }

                    if (room == roomId) {
                        JSONObject json = new JSONObject();
                        // Dots are stripped before parsing, so an id sent as 1.234 becomes 1234.
                        json.put("id", Long.parseLong(intent.getStringExtra("id").replace(".", "")));
                        json.put("type", intent.getStringExtra("mtype"));
                        json.put("user", intent.getStringExtra("user"));
                        json.put("nick", intent.getStringExtra("nick"));
                        json.put("updated", intent.getStringExtra("time"));
                        json.put("message", intent.getStringExtra("msg"));
                        if (intent.hasExtra("color")) {
                            json.put("color", intent.getStringExtra("color"));
                        }
                        if (intent.hasExtra("tmpid")) {
                            json.put("tmpid", Long.parseLong(intent.getStringExtra("tmpid").replace(".", "")));
                        }else{
                            json.put("tmpid", 0L);
                        }

                        if(intent.hasExtra("country")) {
                            json.put("country", intent.getStringExtra("country"));
                        }

                        // The false flag marks a pushed message; ClientEnter passes true for the
                        // enter response.
                        received.onReceived(json, false);
                    }
                }
            } catch (Exception ex) {
                Log.e("TALK", "Erro", ex);
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dlg) {
        try {
            dlg.dismiss();
        } catch (Exception ex) {
        }
        ((Activity) context).finish();
    }

    /**
     * Shared response handling. hideError runs first. A non-negative "c" with a non-null "d"
     * passes "d" to doSuccess, a negative "c" goes to doError, and a non-negative "c" with a null
     * "d" does nothing. A JSONException from either hook is logged, not rethrown.
     */
    private abstract class BaseClient implements ICallbackClientWeb {

        @Override
        public void success(JSONObject json) {
            received.hideError();
            try {
                if (json.getInt("c") >= 0) {
                    if (!json.isNull("d")) {
                        doSuccess(json.getJSONObject("d"));
                    }
                } else {
                    doError(json.getInt("c"));
                }
            } catch (JSONException ex) {
                Log.v("TALK", "Erro no parse do JSON", ex);
            }
        }

        @Override
        public void asyncSuccess(JSONObject response) {
        }


        @Override
        public void error(ClientStatus status) {
            // Dismisses any pending enter dialog, so a failed request does not leave it spinning.
            // The connection error is shown only for NO_CONNECTION and only while the activity is
            // alive.
            if (dlg != null) {
                try {
                    dlg.dismiss();
                } catch (Exception ex) {
                }
                dlg = null;
            }
            if (status == ClientStatus.NO_CONNECTION && received.isAlive()) {
                received.showError(R.string.error_conn);
            }
        }

        public abstract void doSuccess(JSONObject json) throws JSONException;

        public abstract void doError(int code) throws JSONException;
    }

    private class ClientEnter extends BaseClient {

        @Override
        public void doSuccess(JSONObject json) throws JSONException {
            RoomsDAO dao = new RoomsDAO(context);
            // Saving the room here is what makes later enterRoom calls skip the request.
            dao.add(roomBean);

            received.onReceived(json, true);

            try {
                if (dlg != null) {
                    dlg.dismiss();
                    dlg = null;
                }
            } catch (Exception ex) {
                dlg = null;
            }
        }

        @Override
        public void doError(int code) throws JSONException {
            if (dlg != null) {
                try {
                    dlg.dismiss();
                } catch (Exception ex) {
                }
                dlg = null;
            }

            int msg;
            // -4 and -5 get specific messages; any other negative code gets the generic one.
            if (code == -4) {
                msg = R.string.room_enter_full;
            } else if (code == -5) {
                msg = R.string.room_enter_block;
            } else {
                msg = R.string.room_enter_not;
            }

            // received is cast to Activity, so the IRoomActivity must be one. The alert is skipped
            // while the activity is finishing, and its OK button finishes it.
            if (!((Activity) received).isFinishing()) {
                AlertUtils.showOkAlert(context, R.string.warning, msg, new AlertUtils.IAlertOkCallback() {
                    @Override
                    public void ok() {
                        ((Activity) received).finish();
                    }
                });
            }
        }
    }

    private class ClientLeave extends BaseClient {
        @Override
        public void doSuccess(JSONObject json) throws JSONException {
            RoomsDAO dao = new RoomsDAO(context);
            // The local record is removed before room_leave is broadcast to the rest of the app.
            dao.remove(roomId);

            Intent push = new Intent(Broadcast.ID);
            push.putExtra("cmd", "room_leave");
            push.putExtra("room", roomId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(push);
        }

        @Override
        public void doError(int code) throws JSONException {

        }
    }
}
