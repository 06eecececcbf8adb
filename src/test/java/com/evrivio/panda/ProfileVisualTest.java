/*
 * Drives ProfileVisualActivity under Robolectric against profile data written to the Firebase
 * database, and checks what it shows and sends. The show helper builds the activity from an intent
 * with an optional code extra. One test fills in a peer's profile, then checks the shown fields
 * and the invite push that Talk sends to that peer. The other checks that the activity finishes
 * for the user's own code or for no code, and that a missing gender or description falls back to
 * placeholder strings.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrivio.panda.activity.ProfileVisualActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfileVisualTest extends AppTest {

    /**
     * When code is null the extra is left out, so the activity sees no extra at all rather than an
     * empty one. The main looper is idled after setup so work posted during setup has run before
     * the caller reads the views.
     */
    private ProfileVisualActivity show(String code) {
        Intent intent = new Intent(ctx, ProfileVisualActivity.class);
        if (code != null) {
            intent.putExtra("code", code);
        }
        ProfileVisualActivity act = Robolectric.buildActivity(ProfileVisualActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    /**
     * The id must name a TextView, or the cast throws and the test fails.
     */
    private static String text(ProfileVisualActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnotherUsersProfileAndTalkSendsAnInvite() throws Exception {
        final String me = login("Ana");
        final Peer peer = new Peer("Bea");
        // The fields go under profiles/<peer code>, the path the assertions below depend on the
        // activity reading.
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference().child("profiles").child(peer.code);
        profile.child("nick").setValue("Bea");
        profile.child("gender").setValue("F");
        profile.child("description").setValue("Likes chess");

        ProfileVisualActivity act = show(peer.code);
        assertFalse(act.isFinishing());
        assertEquals(View.VISIBLE, act.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Bea", text(act, R.id.profile_nick));
        assertEquals(act.getString(R.string.profile_gender_female), text(act, R.id.profile_gender));
        assertEquals("Likes chess", text(act, R.id.profile_description));

        // Calls the Talk handler with no view. The toast is checked at once, while the invite push
        // is polled for because it reaches the server asynchronously.
        act.actionTalk(null);
        assertEquals(act.getString(R.string.talk_invite_success), ShadowToast.getTextOfLatestToast());
        final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
        // Each poll moves the peer's pending pushes into the list, so nothing taken is lost and
        // the wait ends once the list holds at least one. The size check afterwards catches
        // duplicates taken in the same poll.
        waitFor(() -> pushes.addAll(server.takePushes("peer-" + peer.code)) || !pushes.isEmpty());
        assertEquals(1, pushes.size());
        assertEquals("invite", pushes.get(0).get("cmd"));
        assertEquals(me, pushes.get(0).get("code"));
        assertEquals("Ana", pushes.get(0).get("nick"));
    }

    @Test
    public void ownOrMissingCodeClosesAndEmptyFieldsShowPlaceholders() throws Exception {
        String me = login("Ana");
        // Both activities finish during setup: the first because the code is the logged-in user's
        // own, the second because no code extra was set.
        assertTrue(show(me).isFinishing());
        assertTrue(show(null).isFinishing());

        Peer peer = new Peer("Cid");
        // Only the nick is written, so gender and description are absent and their placeholders
        // must show.
        FirebaseDatabase.getInstance().getReference().child("profiles").child(peer.code).child("nick").setValue("Cid");
        ProfileVisualActivity act = show(peer.code);
        assertEquals(act.getString(R.string.profile_gender_unknown), text(act, R.id.profile_gender));
        assertEquals(act.getString(R.string.profile_no_description), text(act, R.id.profile_description));
    }
}
