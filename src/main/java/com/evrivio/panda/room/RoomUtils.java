/*
 * Opens a chat room screen and clears the notification state kept for a room. startRoom first
 * sends a synchronous local "open_room" broadcast, then starts RoomActivity with the room's id,
 * type and name plus any shared content. treatNotif cancels the room's notification and zeroes its
 * per-room preference counters. It then subtracts the room's unread total from a global public or
 * private counter and refreshes the menu.
 */
package com.evrivio.panda.room;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

public class RoomUtils {
    public static void startRoom(Context ctx, Room room, boolean fromNotif) {
        // Passing empty strings means no content is shared, so the new-task flags depend only on
        // fromNotif.
        startRoom(ctx, room, fromNotif, "", "");
    }
    public static void startRoom(Context ctx, Room room, boolean fromNotif, String sharedText, String sharedPictureUri) {
        Log.v("TALK", "Vai abrir sala: " + room.getId());
        Intent push = new Intent(Broadcast.ID);
        push.putExtra("cmd", "open_room");
        push.putExtra("room", room.getId());
        // sendBroadcastSync runs the registered receivers before returning, so they see the room
        // id before the activity starts.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(push);

        Intent i = new Intent(ctx, RoomActivity.class);
        // Launches from a notification or with shared content get a new task with single-top
        // behaviour.
        if(fromNotif || !sharedText.equals("") || !sharedPictureUri.equals("")) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        i.putExtra("room", room.getId());
        i.putExtra("type", room.getType());
        i.putExtra("name", room.getName());
        i.putExtra("sharedText", sharedText);
        i.putExtra("sharedPictureUri", sharedPictureUri);
        // Any launch failure is logged and swallowed, and the method still returns normally.
        try{
            ctx.startActivity(i);
        }catch(Exception ex) {
            Log.e("TALK", "Erro Ignorado", ex);
        }
    }

    public static void treatNotif(Context ctx, long room, String type) {
        NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hash of the room id's decimal string, so room 42 cancels id
        // "42".hashCode(), which is 1662.
        mNM.cancel(String.valueOf(room).hashCode());

        // LIMPA MSG
        PrefsUtils.setInt(ctx, "msg_room_" + room, 0);

        // LIMPA NOTIFICACOES DA SALA
        PrefsUtils.remove(ctx, "notif_room_line1_" + room, "notif_room_line2_" + room, "notif_room_line3_" + room, "notif_room_line4_" + room, "notif_room_line5_" + room);

        // PEGA TOTAIS
        int totalInRoom = PrefsUtils.getInt(ctx, "notif_room_" + room, 0);
        // The per-room count is cleared before the global counter is adjusted, so a second call
        // finds 0 and changes nothing.
        PrefsUtils.setInt(ctx, "notif_room_" + room, 0);
        if(totalInRoom > 0) {
            String field = "total_pub_conv";
            // "F" selects the private counter, and every other type uses the public one.
            if(type.equals("F")) field = "total_pvt_conv";

            int total = PrefsUtils.getInt(ctx, field, 0);
            // Clamping keeps the stored value from going negative. A total of 7 with a room count
            // of 5 stores 2, while a total of 2 with a room count of 5 stores 0.
            if(total < totalInRoom) total = totalInRoom;
            PrefsUtils.setInt(ctx, field, total - totalInRoom);

            // The menu is refreshed only when a counter actually changed.
            Utils.updateMenu(ctx);
        }
    }
}
