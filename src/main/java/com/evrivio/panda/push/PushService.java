/*
 * Handles GCM push messages while the user is logged in, dispatching on the bundle's "cmd" value.
 * Room messages are stored and may raise a notification, invites are queued in preferences, and
 * "notif" shows a plain notification. Any non-blank command, including an unrecognised one, is
 * then rebroadcast locally on Broadcast.ID with the whole bundle. Room handling also broadcasts on
 * RoomController.broadcastId and keeps per-room counters and notification lines in preferences,
 * which notificationRoom reads and increments on each call.
 */
package com.evrivio.panda.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Notif;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.controller.RoomController;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.room.RoomExitService;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.utils.NotifUtil;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Pushes received while logged out are dropped without any broadcast.
        if (!Utils.isLogin(this)) {

            Log.v("TALK", "Push ignorado devido a n\u00e3o esta logado");

        } else if (data.containsKey("cmd")) {

            String cmd = data.getString("cmd");

            // A null or blank command returns before the local broadcast.
            if (cmd == null || cmd.trim().equals("")) return;

            if ("room".equals(cmd)) {
                treatRoom(data);
            } else if ("invite".equals(cmd)) {
                notificationInvite(data);
            } else if ("notif".equals(cmd)) {
                treatNotif(data);
            }

            Intent push = new Intent(Broadcast.ID);
            push.putExtras(data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(push);
        }

    }

    private void treatNotif(Bundle data) {

        if (data.containsKey("msg")) {

            String title = data.getString("title");

            String msg = data.getString("msg");

            Intent notificationIntent = new Intent(this, HomeActivity.class);

            // The message text's hashCode is passed as the notification id.
            NotifUtil.notification(this, msg.hashCode(), title, msg, notificationIntent , false);
        }

    }

    private void treatRoom(Bundle data) {

        // True when the sender is the current user. This decides below how the message is stored
        // and suppresses notifications.
        boolean self = Utils.getUserCode(this).equals(data.getString("user"));

        long room = Long.parseLong(data.getString("room"));

        RoomsDAO rdao = new RoomsDAO(this);

        Room roomBean = rdao.get(room);

        // For an unknown room, a bean is built from the push fields. A room of type "R" is instead
        // mapped to locally stored room 1, and the message is dropped if that room isn't stored.
        if (roomBean == null) {

            roomBean = new Room();

            roomBean.setId(room);

            roomBean.setType(data.getString("rtype"));

            roomBean.setName(data.getString("name"));

            if (roomBean.getType().equals("R")) {

                roomBean = rdao.get(1L);

                if (roomBean == null) {

                    Log.v("TALK", "Recebeu mensagem sem esta na sala. Mensagem ignorada.");
                    return;
                }

                // Rewrites the id so the active-room comparisons and counter keys below use room
                // 1.
                room = 1L;
            }
        }

        // A friend room ("F") not yet stored is saved with the sender as friend, unless the
        // message type is "E". The returned bean replaces the local one, and the menu is refreshed
        // to list it.
        if (roomBean.getType().equals("F") && (!data.getString("mtype").equals("E") && !rdao.exists(room))) {

            roomBean.setFriend(data.getString("user"));

            roomBean = rdao.add(roomBean);

            Utils.updateMenu(this);
        }

        RoomMsg msg = new RoomMsg();

        // Dots are stripped before parsing, e.g. "123.45" becomes 12345.
        msg.setId(Long.parseLong(data.getString("id").replace(".", "")));

        msg.setRoom(roomBean.getId());

        msg.setType(data.getString("mtype"));

        msg.setUser(data.getString("user"));

        msg.setNick(data.getString("nick"));

        msg.setDate(data.getString("time"));

        msg.setMessage(data.getString("msg"));

        msg.setColor(data.getString("color"));

        if (data.containsKey("country")) {

            msg.setCountry(data.getString("country"));
        }

        // For "E" messages, a tmpid of "-1" or "-2" replaces the text with the enter or leave
        // string. The text is written back into the bundle, so broadcast receivers see it too.
        if (msg.getType().equals("E") && data.containsKey("tmpid")) {

            if (data.getString("tmpid").equals("-1")) {

                msg.setMessage(getString(R.string.room_enter));

            } else if (data.getString("tmpid").equals("-2")) {

                msg.setMessage(getString(R.string.room_leaved));
            }

            data.putString("msg", msg.getMessage());
        }

        RoomsMsgsDAO dao = new RoomsMsgsDAO(this);

        // For the user's own message, tmpid names a locally stored placeholder, which is removed.
        // The echoed message is then added only if its id isn't stored yet. Messages from others
        // are always added.
        if (self) {

            if (data.containsKey("tmpid")) {

                long tmpid = Long.parseLong(data.getString("tmpid").replace(".", ""));

                dao.remove(tmpid);
            }

            if (!dao.exists(msg.getId())) dao.add(msg);

        } else dao.add(msg);

        Intent push = new Intent(RoomController.broadcastId);
        push.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(push);

        long activeRoom = RoomActivity.getRoomId();

        boolean notif = false;

        // There is never a notification for own or "E" messages. Otherwise one is raised if the
        // push has "notif", if the room differs from RoomActivity's active room, or if the screen
        // is off.
        if (self || data.getString("mtype").equals("E")) {

            notif = false;

        } else {

            notif = data.containsKey("notif");

            if (RoomActivity.getRoomId() != room) {

                notif = true;

            }

            if (!notif) {

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                if (!pm.isScreenOn()) notif = true;
            }
        }

        // Messages whose parsed id is zero or negative are stored and broadcast but never
        // notified.
        if (notif && msg.getId() > 0) notificationRoom(roomBean, data);

        // An "E" message from someone else in a room that isn't active bumps that room's unread
        // count and refreshes the menu.
        if (!self
                && activeRoom != room
                && data.getString("mtype").equals("E")) {

            //Adiciona mais um na mensagem
            int total = PrefsUtils.getInt(this, "msg_room_" + room, 0);

            PrefsUtils.setInt(this, "msg_room_" + room, total + 1);

            Utils.updateMenu(this);
        }
    }

    /**
     * Queues an invite as {code, nick} in the JSON array stored under "JsonInvite". This is
     * skipped if a friend room already exists for the code or the code is already queued. Any
     * exception, such as unparsable stored JSON, is printed and the invite is dropped.
     */
    private void notificationInvite(Bundle data) {

        try {
            String code = data.getString("code");

            String nick = data.getString("nick");

            RoomsDAO dao = new RoomsDAO(this);

            if (dao.getFriend(code) == null) {

                String invite = PrefsUtils.getString(this, "JsonInvite", null);

                JSONArray array;

                if (invite == null) array = new JSONArray();

                else array = new JSONArray(invite);

                for (int i = 0; i < array.length(); i++) {

                    JSONObject obj = array.getJSONObject(i);

                    if (code.equals(obj.get("code"))) return;
                }

                JSONObject obj = new JSONObject();

                obj.put("code", code);

                obj.put("nick", nick);

                array.put(obj);

                PrefsUtils.setString(this, "JsonInvite", array.toString());
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    private void notificationRoom(Room room, Bundle data) {

        String contentTitle = room.getName();

        String contentText;

        // Each notified message increments the room's unread count, its pending notification
        // count, and the private or public conversation total chosen by room type.
        PrefsUtils.setInt(this,
                "msg_room_" + room.getId(),
                PrefsUtils.getInt(this,
                        "msg_room_" + room.getId(),
                        0) + 1);

        int totalNotif = PrefsUtils.getInt(this,
                "notif_room_" + room.getId(),
                0);

        totalNotif++;

        PrefsUtils.setInt(this,
                "notif_room_" + room.getId(),
                totalNotif);

        if (room.getType().equals("F")) {

            PrefsUtils.setInt(this, "total_pvt_conv",
                    PrefsUtils.getInt(this, "total_pvt_conv", 0) + 1);

        } else {

            PrefsUtils.setInt(this, "total_pub_conv",
                    PrefsUtils.getInt(this, "total_pub_conv", 0) + 1);
        }

        String type = data.getString("mtype");

        String message;

        // Image, audio and video messages get fixed texts; anything else shows "nick: msg".
        switch (type) {
            case "I":
                message = getString(R.string.push_image);
                break;
            case "A":
                message = getString(R.string.push_audio);
                break;
            case "V":
                message = getString(R.string.push_video);
                break;
            default:
                message = data.getString("nick") + ": " + data.getString("msg");
                break;
        }

        // With more than one pending notification the text becomes a count, e.g. push_context
        // formatted with 3.
        if (totalNotif > 1) {

            contentText = String.format(getString(R.string.push_context),
                    totalNotif);
        } else contentText = message;

        ArrayList<String> lines = new ArrayList<String>();

        // Slots 1 to 4 fill in order: the first empty slot takes this message and the loop stops.
        // Once all four hold text, slot 5 is rewritten on every call. With totalNotif 7, cont is
        // 3, so it shows push_more with 3; with cont 1 or less it shows the message itself.
        for (int i = 1; i <= 5; i++) {

            String line = PrefsUtils.getString(this,
                    "notif_room_line" + i + "_" + room.getId(),
                    null);

            if (i == 5) {

                int cont = totalNotif - 4;

                if (cont > 1) {

                    line = String.format(getString(R.string.push_more), cont);
                } else line = message;

                PrefsUtils.setString(this,
                        "notif_room_line" + 5 + "_" + room.getId(),
                        line);

                lines.add(line);

            } else if (line == null) {

                line = message;

                PrefsUtils.setString(this,
                        "notif_room_line" + i + "_" + room.getId(),
                        line);

                lines.add(line);

                break;

            } else {

                lines.add(line);
            }

        }

        Intent notificationIntent = new Intent(this, RoomActivity.class);

        notificationIntent.putExtra("room", room.getId());

        notificationIntent.putExtra("type", room.getType());

        notificationIntent.putExtra("name", contentTitle);

        notificationIntent.putExtra("byNotif", true);

        notificationIntent.putExtra("user", data.getString("user"));

        // Set the info for the views that show in the notification panel.
        Notif notif = new Notif();

        // The id comes from the room id's string hash, so every message of a room reuses one
        // notification id. The same value is the request code for the exit action.
        notif.setId(String.valueOf(room.getId()).hashCode());

        notif.setContentTitle(contentTitle);

        notif.setContentText(contentText);

        notif.setIntentTo(notificationIntent);

        notif.setNumber(totalNotif);

        notif.setWearReply(true);

        notif.setShowPopup(true);

        notif.setRoom(room);

        // Rooms other than friend rooms alert only once and get an exit action that starts
        // RoomExitService with the room's id and type. FLAG_UPDATE_CURRENT refreshes the extras of
        // the existing pending intent with that request code.
        if (!"F".equals(room.getType())) {
            notif.setOnlyAlertOnce(true);
        }

        for (String str : lines) {

            notif.getLines().add(str);
        }

        if (!room.getType().equals("F")) {

            Intent exitIntent = new Intent(this, RoomExitService.class);

            exitIntent.putExtra("room", notif.getRoom().getId());

            exitIntent.putExtra("type", notif.getRoom().getType());

            PendingIntent exitPendingIntent = PendingIntent.getService(this,
                    notif.getId(),
                    exitIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action acExit =
                    new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel,
                            getString(R.string.action_menu_exit), exitPendingIntent);

            notif.setActions(new NotificationCompat.Action[]{acExit});
        }

        NotifUtil.notification(this, notif);

    }

}
