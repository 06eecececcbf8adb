/*
 * Checks how controllers turn server replies into screen effects. One test enters a room the
 * server does not know, then builds the room controller's inner enter callback by reflection and
 * feeds it refusal codes the server never produces, checking each code's alert message, the error
 * bar, and that OK on the alert finishes the room. Another drives RoomsController with a recording
 * screen to show that d and errors reach only a live screen. The last checks the new-room dialog's
 * handling of a blank name and a taken name.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivio.panda.activity.ClientActivityAdapter;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.controller.RoomController;
import com.evrivio.panda.controller.RoomsController;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.dialogs.NewRoomDialog;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ICallbackClientWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** How the controllers read the reply's c and d, map error codes to messages, and spare dead screens. */
public class ControllersTest extends AppTest {

    private static String message(AlertDialog dialog) {
        // The message text of an AlertDialog, read through its Robolectric shadow.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void roomEnterRefusalsShowTheirMessageAndOkClosesTheRoom() throws Exception {
        login("Ann");
        // The server has no room 999, so entering it is refused with -1.
        Intent intent = new Intent(ctx, RoomActivity.class).putExtra("room", 999L).putExtra("type", "P").putExtra("name", "Ghost");
        // setup takes the activity through create, start and resume, which starts the enter
        // request.
        final RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();

        // The stand-in knows no room 999: -1. The "entering" progress dialog closes.
        waitFor(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        // The first dialog shown was the progress dialog, and it is now dismissed.
        Dialog entering = ShadowDialog.getShownDialogs().get(0);
        assertTrue(entering instanceof ProgressDialog);
        assertFalse(entering.isShowing());
        assertEquals(room.getString(R.string.room_enter_not), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        // A refused room is not stored locally.
        assertFalse(new RoomsDAO(ctx).exists(999));

        // The codes the stand-in never sends, through the same enter callback.
        RoomController controller = ReflectionHelpers.getField(room, "controller");
        // The constructor of ClientEnter takes the RoomController instance; building one gives
        // direct access to the enter callback, so replies can be fed to it by hand.
        ICallbackClientWeb enter = ReflectionHelpers.callConstructor(
                Class.forName(RoomController.class.getName() + "$ClientEnter").asSubclass(ICallbackClientWeb.class),
                ReflectionHelpers.ClassParameter.from(RoomController.class, controller));
        // -4 maps to the room-full message.
        enter.success(new JSONObject().put("c", -4));
        assertEquals(room.getString(R.string.room_enter_full), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        // A connection error shows the error bar with the connection text instead of an alert.
        enter.error(ClientStatus.NO_CONNECTION);
        assertEquals(View.VISIBLE, room.findViewById(R.id.bar_error_layout).getVisibility());
        assertEquals(room.getString(R.string.error_conn), ((TextView) room.findViewById(R.id.error_text)).getText().toString());
        // -5 maps to the blocked message.
        enter.success(new JSONObject().put("c", -5));
        AlertDialog blocked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(room.getString(R.string.room_enter_block), message(blocked));
        // A reply hides the error bar; c >= 0 without d does nothing more.
        assertEquals(View.GONE, room.findViewById(R.id.bar_error_layout).getVisibility());
        // c of 0 without d shows no new dialog and stores no room.
        enter.success(new JSONObject().put("c", 0));
        assertSame(blocked, ShadowAlertDialog.getLatestDialog());
        assertFalse(new RoomsDAO(ctx).exists(999));

        assertFalse(room.isFinishing());
        // OK on the refusal alert finishes the activity; idling the main looper first runs the
        // work the click queued.
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(room.isFinishing());
    }

    /** A screen that records what reaches it while alive is set. */
    private static class Screen extends ClientActivityAdapter {
        /**
         * The test sets this false to play a destroyed screen; the controller checks it before
         * each delivery.
         */
        boolean alive = true;
        /**
         * Each d object that onExecute received, in order.
         */
        final List<JSONObject> executed = new ArrayList<JSONObject>();
        final List<ClientStatus> errors = new ArrayList<ClientStatus>();

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public void onExecute(JSONObject json) {
            executed.add(json);
        }

        @Override
        public void error(ClientStatus status) {
            errors.add(status);
        }
    }

    @Test
    public void baseControllerPassesDOnlyToALiveScreen() throws Exception {
        login("Ann");
        // Another user creates a public room in category 3, which loadRooms(3, 0) then lists.
        new Peer("Bob").call("rooms/createPublic", "name", "Lounge", "category", "3");
        final Screen screen = new Screen();
        RoomsController controller = new RoomsController(ctx, screen);
        controller.loadRooms(3, 0);
        waitFor(() -> !screen.executed.isEmpty());
        // The screen received d, not the whole reply, so rooms sits at the top level.
        assertEquals("Lounge", screen.executed.get(0).getJSONArray("rooms").getJSONObject(0).getString("name"));

        // Without d (an error code, or a null d) nothing reaches the screen.
        controller.success(new JSONObject().put("c", -1));
        controller.success(new JSONObject().put("c", 0).put("d", JSONObject.NULL));
        assertEquals(1, screen.executed.size());
        // Errors pass through unchanged to a live screen.
        controller.error(ClientStatus.NO_CONNECTION);
        assertEquals(Collections.singletonList(ClientStatus.NO_CONNECTION), screen.errors);

        // Once the screen is not alive, neither a reply with d nor an error reaches it, and both
        // counts stay at one.
        screen.alive = false;
        controller.success(new JSONObject().put("c", 0).put("d", new JSONObject()));
        controller.error(ClientStatus.ERROR);
        assertEquals(1, screen.executed.size());
        assertEquals(1, screen.errors.size());
    }

    @Test
    public void newRoomDialogRefusesAnEmptyOrTakenName() throws Exception {
        login("Ann");
        new Peer("Bob").call("rooms/createPublic", "name", "Lounge", "category", "3");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewRoomDialog.createDialog(host, 3, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = (Button) dialog.findViewById(R.id.new_room_btn);

        ((EditText) dialog.findViewById(R.id.new_room_name)).setText("   ");
        button.performClick();
        assertEquals(host.getString(R.string.talk_new_room_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.new_room_name)).setText(" lounge ");
        button.performClick();
        assertFalse(dialog.isShowing());
        final String taken = host.getString(R.string.talk_new_room_erro_name);
        waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        // No room activity is started after the refusal.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
