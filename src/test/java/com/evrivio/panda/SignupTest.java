/*
 * Walks a new user through SignupActivity against the test server. The user accepts the terms, an
 * empty nick is rejected, and signing up sends them to HomeActivity, which forwards to the public
 * room. A second launch skips signup. A separate test checks that declining the terms finishes the
 * activity. waitFor guards each step that depends on push registration or a server round trip.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.activity.SignupActivity;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SignupTest extends AppTest {

    @Test
    public void newUserAcceptsTermsSignsUpAndLandsInThePublicRoom() throws Exception {
        // TalkMoreMob.onCreate registered for pushes.
        waitFor(() -> !regId().isEmpty());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        AlertDialog tos = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(tos.isShowing());
        tos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // send is given no view; with the nick field empty it only shows a toast, starts nothing
        // and leaves the user logged out.
        signup.send(null);
        assertEquals(signup.getString(R.string.signup_nick_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertFalse(Utils.isLogin(signup));

        ((EditText) signup.findViewById(R.id.signup_nick)).setText("Bea");
        signup.send(null);
        // The code is read after the successful send so that it names the account just created;
        // the test then waits until the server stores the nick under it.
        final String code = Utils.getUserCode(signup);
        assertEquals("Bea", PrefsUtils.getString(signup, "user_nick", null));
        waitFor(() -> "Bea".equals(server.userNick(code)));
        Intent home = shadowOf(signup).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(signup.isFinishing());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent room = shadowOf(homeActivity).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // Room 1 of type "R" is the public room that TalkServer creates when it starts.
        assertEquals(1L, room.getLongExtra("room", 0));
        assertEquals("R", room.getStringExtra("type"));

        // A second start goes straight to Home.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void decliningTheTermsClosesTheApp() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The finish caused by the negative button runs on the main looper, so the looper is idled
        // before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(signup.isFinishing());
    }
}
