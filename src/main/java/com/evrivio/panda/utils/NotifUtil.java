/*
 * Builds and posts a status-bar notification from a Notif, applying the user's sound, light and
 * vibration preferences from the default SharedPreferences. A static timestamp shared by every
 * call silences sound and vibration when notifications arrive close together. Content text and
 * each line go through emoticon replacement, and more than one line switches the notification to
 * inbox style. When the Notif asks for it and the wearable package is present, a reply action with
 * preset choices is added for wearables. The short overload wraps plain fields into a Notif and
 * follows the same path.
 */
package com.evrivio.panda.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Notif;
import com.evrivio.panda.room.ReplyService;
import com.evrivio.panda.room.RoomTextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class NotifUtil {

    /**
     * Time in milliseconds of the last notification posted by either overload; every call reads it
     * and then resets it.
     */
    private static AtomicLong lastNotif = new AtomicLong(0);

    public static void notification(Context ctx, Notif i)
    {
        boolean enabledSoundAndVibrate = true;

        // Window in which a new notification stays silent: 3000 ms for only-alert-once
        // notifications, else 2000 ms.
        int timeSound = 2000;
        if(i.isOnlyAlertOnce())
            timeSound = 3000;
        else
            timeSound = 2000;

        // Example: a notification 1500 ms after the previous one fails 1500 > 2000 and is posted
        // without sound or vibration.
        if((System.currentTimeMillis() - lastNotif.get()) > timeSound)
            enabledSoundAndVibrate = true;
        else
            enabledSoundAndVibrate = false;

        // Set even when silenced, so a steady burst with gaps shorter than the window stays silent
        // until a longer gap comes.
        lastNotif.set(System.currentTimeMillis());

        String contentText = treatContentText(i.getContentText());

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
        mBuilder.setContentTitle(i.getContentTitle());
        mBuilder.setContentText(contentText);
        PendingIntent contentIntent = null;
        // The Notif's id doubles as the request code, so different notifications keep their own
        // tap intents; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        if(i.isService())
            contentIntent = PendingIntent.getService(ctx, i.getId(),i.getIntentTo(), PendingIntent.FLAG_UPDATE_CURRENT);
        else
            contentIntent = PendingIntent.getActivity(ctx, i.getId(),i.getIntentTo(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // A count of 0 or 1 shows no number.
        if(i.getNumber() > 1)
            mBuilder.setNumber(i.getNumber());
        mBuilder.setAutoCancel(true);

        if(i.getActions() != null)
            for(NotificationCompat.Action action : i.getActions())
                mBuilder.addAction(action);

        List<String> lines = new ArrayList<String>(i.getLines().size());
        for(String line : i.getLines())
            lines.add(treatContentText(line));

        // The reply action needs the Notif's room, whose id and type go into the reply intent.
        if(i.isWearReply() && WearUtils.isWear(ctx)) {
            String replyLabel = ctx.getResources().getString(R.string.reply_label);

            String [] replyChoices = ctx.getResources().getStringArray(R.array.reply_choices);

            List<String> list = new ArrayList<String>(Arrays.asList(replyChoices));
            // A fixed extra choice is put ahead of the resource choices.
            list.add(0, "\ud83d\ude03");
            // The list is one longer than the array, so toArray allocates a new array; for
            // example, four resource choices yield five.
            replyChoices = list.toArray(replyChoices);

            // Text spoken, typed or chosen on the wearable comes back under this key in the intent
            // sent to ReplyService.
            android.support.v4.app.RemoteInput remoteInput = new android.support.v4.app.RemoteInput.Builder("extra_voice_reply")
                    .setLabel(replyLabel)
                    .setChoices(replyChoices)
                    .build();
            Intent intent = new Intent(ctx, ReplyService.class);
            intent.putExtra("room",i.getRoom().getId());
            intent.putExtra("type",i.getRoom().getType());
            // Request code i.getId() keeps one reply PendingIntent per notification, so each
            // keeps its own room and type extras under FLAG_UPDATE_CURRENT.
            PendingIntent replyPendingIntent =
                    PendingIntent.getService(ctx, i.getId(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.ic_reply_icon,
                            replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();


            // Extend the notification builder with the action.
            NotificationCompat.WearableExtender wearableExtender =
                    new NotificationCompat.WearableExtender()
                            .addAction(action);

            // Added through the extender, the reply action belongs to the wearable view of the
            // notification.
            mBuilder.extend(wearableExtender);

        }

        // Defaults when unset: sound and light on, vibration off.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean sound = sharedPrefs.getBoolean("notifications_sound", true);
        boolean light = sharedPrefs.getBoolean("notifications_ligth", true);
        boolean vibrate = sharedPrefs.getBoolean("notifications_vibrate", false);
        // Throttling overrides the preferences for sound and vibration only; lights follow the
        // preference alone.
        if(!enabledSoundAndVibrate) {
            sound = false;
            vibrate = false;
        }

        if(vibrate) {
            // Starts at once, vibrates 100 ms, pauses 200 ms, then vibrates 200 ms.
            long[] pattern = {0, 100, 200, 200};
            mBuilder.setVibrate(pattern);
        }
        if(light)
            mBuilder.setLights(Color.CYAN, 1000, 5000);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        // With one line or none, only the content text shows; inbox style lists each treated line
        // under the title.
        if(lines.size() > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(i.getContentTitle());
                for(String text : lines)
                    inboxStyle.addLine(text);

            mBuilder.setStyle(inboxStyle);
        }


        if(sound) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        // Later updates posted under the same id then refresh silently.
        if(i.isOnlyAlertOnce())
            mBuilder.setOnlyAlertOnce(true);

        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already showing replaces that notification.
        mNotificationManager.notify(i.getId(), mBuilder.build());
    }

    /**
     * Builds a Notif with only id, title, text, target intent and service flag, so this path adds
     * no actions or wear reply.
     */
    public static void notification(Context ctx, int id, String contentTitle, String contentText, Intent intentTo, boolean isService)
    {
        Notif i = new Notif();
        i.setId(id);
        i.setContentTitle(contentTitle);
        i.setContentText(contentText);
        i.setIntentTo(intentTo);
        i.setService(isService);
        notification(ctx, i);
    }

    /**
     * Applied to the content text and each line, but not to the title.
     */
    private static String treatContentText(String contentText) {
        return RoomTextUtil.replaceEmoticons(contentText);
    }

}
