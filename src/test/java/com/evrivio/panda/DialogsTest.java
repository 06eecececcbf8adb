/*
 * Drives the app's dialogs inside Robolectric activities against the running test server, and
 * checks each outcome through toasts, started intents, stored rows and server state. press takes
 * the latest dialog, optionally types into one of its fields, clicks a button and waits for the
 * toast count to rise, returning the newest toast. The tests cover creating and opening a public
 * room, rating, messaging and renaming through dialogs, the help dialog that shows once and only
 * under a Portuguese locale, and the conversion between the birth date picker's months and
 * Birth's.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrivio.panda.activity.BaseActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Birth;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.dialogs.ClassifyDialog;
import com.evrivio.panda.dialogs.DatePickerFragment;
import com.evrivio.panda.dialogs.EditRoomDialog;
import com.evrivio.panda.dialogs.NewRoomDialog;
import com.evrivio.panda.dialogs.WriteMessageDialog;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTest {

    @Test
    public void aNewPublicRoomOpensWithItsIdAsAnInt() throws Exception {
        final String code = login("Rui");
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The unique name keeps the server from refusing it as taken.
        String name = "Jazz " + System.nanoTime();

        NewRoomDialog.createDialog(act, 42, 0);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_room_name)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.new_room_btn).performClick();
        // peek waits without consuming the intent; getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("P", open.getStringExtra("type"));
        assertEquals(name, open.getStringExtra("name"));
        // The room extra is boxed as an Integer, and this cast would fail on a Long.
        final int id = (Integer) open.getExtras().get("room");
        // Opening RoomActivity with that intent enters the room, after which the server lists this
        // user as a member.
        Robolectric.buildActivity(RoomActivity.class, open).setup();
        waitFor(() -> server.members(id).contains(code));
    }

    @Test
    public void classifyWriteAndRenameReachTheServer() throws Exception {
        String code = login("Ivo");
        Peer peer = new Peer("Eva");
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();

        ClassifyDialog.createDialog(act, peer.code, 2, 3);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.sexyRatingBar)).setRating(4);
        // Rating another user ends in the success toast.
        assertEquals(act.getString(R.string.talk_send_classify_success), press(0, null, R.id.classify_btn));
        ClassifyDialog.createDialog(act, code, 0, 0);
        // Rating one's own code ends in the error toast.
        assertEquals(act.getString(R.string.talk_send_classify_error), press(0, null, R.id.classify_btn));

        WriteMessageDialog.createDialog(act, peer.code, "Eva");
        // The label is built from the nick passed to the dialog.
        assertEquals("Message to Eva", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.write_msg_label)).getText().toString());
        // The text is typed with surrounding spaces; the push below carries it trimmed.
        assertEquals(act.getString(R.string.talk_write_msg_success), press(R.id.write_msg_msg, " hello ", R.id.write_msg_btn));
        Map<String, String> push = server.takePushes("peer-" + peer.code).get(0);
        // The peer's push carries cmd notif, the trimmed text, the sender's nick as title and the
        // sender's code as user.
        assertEquals("notif hello Ivo " + code, push.get("cmd") + " " + push.get("msg") + " " + push.get("title") + " " + push.get("user"));

        // A private room the peer opened with this user.
        final long room = System.currentTimeMillis();
        // The peer's message opens a private room on the server, and the same room is stored
        // locally as type F, named after the peer.
        peer.call("chat/send", "room", String.valueOf(room), "friend", code, "msg", "hi", "tmpid", "1");
        new RoomsDAO(act).add(room(room, "F", "Eva", peer.code));
        // createDialog returns the name it prefills, here the room's current name.
        assertEquals("Eva", EditRoomDialog.createDialog(act, "Eva", room));
        TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_room_name);
        assertEquals("Eva", field.getText().toString());
        field.setText("Besties");
        ShadowDialog.getLatestDialog().findViewById(R.id.new_room_btn).performClick();
        // The peer reads the new name from the server first; the local row is updated after that.
        waitFor(() -> "Besties".equals(peer.call("rooms/getDetails", "room", String.valueOf(room)).getJSONObject("d").getString("name")));
        // The accepted name reaches the stored room that the drawer and Home show.
        waitFor(() -> "Besties".equals(new RoomsDAO(act).get(room).getName()));
        // Not a member of room 1.
        EditRoomDialog.createDialog(act, "Public", 1);
        // Renaming a room the user does not belong to ends in the edit error toast.
        assertEquals(act.getString(R.string.edit_error_name_for_room), press(R.id.new_room_name, "Mine", R.id.new_room_btn));
    }

    @Test
    public void helpShowsOnceInPortugueseAndTheBirthPickerKeepsMonths() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity act = controller.get();
        Locale locale = Locale.getDefault();
        try {
            Utils.helpDialog(act, "help_room", R.string.room_info_title, R.string.tos_text);
            // Under the starting locale no help dialog appears at all.
            assertNull(ShadowDialog.getLatestDialog());
            // Only with the pt-BR default does the help dialog show.
            Locale.setDefault(new Locale("pt", "BR"));
            Utils.helpDialog(act, "help_room", R.string.room_info_title, R.string.tos_text);
            Dialog help = ShadowDialog.getLatestDialog();
            assertEquals(act.getString(R.string.room_info_title), ((TextView) help.findViewById(R.id.help_title)).getText().toString());
            help.findViewById(R.id.btn_ok).performClick();
            assertFalse(help.isShowing());
            // OK stores true under the help key, which is what stops later showings.
            assertTrue(PrefsUtils.getBoolean(act, "help_room", false));
            Utils.helpDialog(act, "help_room", R.string.room_info_title, R.string.tos_text);
            // The latest dialog is still the old one, so the third call showed nothing new.
            assertSame(help, ShadowDialog.getLatestDialog());
        } finally {
            // Restored so that later tests run with the original locale.
            Locale.setDefault(locale);
        }

        Birth birth = new Birth();
        DatePicker picker = showPicker(act, birth);
        // An empty Birth opens the picker at 1999, month index 0, day 1.
        assertEquals(1999, picker.getYear());
        assertEquals(0, picker.getMonth());
        assertEquals(1, picker.getDayOfMonth());
        // DatePicker months start at 0, so index 2 is March.
        picker.updateDate(2001, 2, 15);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2001, birth.getYear());
        // Birth keeps months from 1, so picker index 2 becomes 3, and reopening turns 3 back into
        // index 2.
        assertEquals(3, birth.getMonth());
        assertEquals(15, birth.getDay());
        assertEquals(2, showPicker(act, birth).getMonth());

        // Turning the device while the picker is open brings it back.
        controller.recreate();
        assertEquals(2, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
    }

    private static DatePicker showPicker(BaseActivity act, Birth birth) {
        new DatePickerFragment(birth).show(act.getSupportFragmentManager(), "birth");
        // Running the pending transactions makes the fragment show its dialog now, so
        // getLatestDialog returns it.
        act.getSupportFragmentManager().executePendingTransactions();
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    }

    /** Types text into a field of the dialog on screen (none for 0), presses a button, returns the toast. */
    private static String press(int field, String text, int button) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // 0 means no field, so only the click happens.
        if (field != 0) {
            ((TextView) d.findViewById(field)).setText(text);
        }
        // The count is taken before the click, so the wait ends on this click's toast.
        final int toasts = ShadowToast.shownToastCount();
        d.findViewById(button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }
}
