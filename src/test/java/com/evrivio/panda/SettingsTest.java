/*
 * Drives ConfigActivity under Robolectric. It checks that the settings screen shows the version
 * and has the four switch preferences, and that its light switch changes what NotifUtil posts. It
 * also checks that the terms reopened from settings show only OK. RoomsDAO is created before the
 * activity because that is what turns auto_exit on, so the auto_exit switch then starts checked.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;

import com.evrivio.panda.activity.ConfigActivity;
import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.utils.NotifUtil;
import com.evrivio.panda.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class SettingsTest extends AppTest {

    @Test
    public void settingsShowVersionTermsAndTheSwitchesTheAppReads() throws Exception {
        // Database.onCreate turns auto_exit on when the database is first made.
        assertFalse(PrefsUtils.getBoolean(ctx, "auto_exit", false));
        new RoomsDAO(ctx);
        assertTrue(PrefsUtils.getBoolean(ctx, "auto_exit", false));

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.version) + ": 1.0", config.findPreference("versionLabel").getTitle().toString());
        for (String key : new String[]{"notifications_sound", "notifications_ligth", "notifications_vibrate", "auto_exit"}) {
            assertTrue(key, config.findPreference(key) instanceof SwitchPreference);
        }
        assertTrue(((SwitchPreference) config.findPreference("auto_exit")).isChecked());

        // The light switch reaches the notifications NotifUtil posts.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent to = new Intent(ctx, HomeActivity.class);
        ((SwitchPreference) config.findPreference("notifications_ligth")).setChecked(false);
        // Both posts use id 7, so the second replaces the first and getNotification(7) always
        // reads the latest one.
        NotifUtil.notification(ctx, 7, "Ana", "hi", to, false);
        // With the switch off the FLAG_SHOW_LIGHTS bit must be clear; with it on the LED colour
        // must be Color.CYAN.
        assertEquals(0, shadowOf(nm).getNotification(7).flags & Notification.FLAG_SHOW_LIGHTS);
        ((SwitchPreference) config.findPreference("notifications_ligth")).setChecked(true);
        NotifUtil.notification(ctx, 7, "Ana", "hi", to, false);
        assertEquals(Color.CYAN, shadowOf(nm).getNotification(7).ledARGB);

        // The terms, reopened from settings, only show with OK.
        Preference tos = config.findPreference("buttonTos");
        tos.getOnPreferenceClickListener().onPreferenceClick(tos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.tos_text), shadowOf(dialog).getMessage().toString());
        // Only the positive button stays visible; the negative one exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal queued by the click before isShowing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(config.isFinishing());
        // Confirming from settings neither finishes the activity nor records tos_accepted.
        assertFalse(PrefsUtils.getBoolean(ctx, "tos_accepted", false));
    }
}
