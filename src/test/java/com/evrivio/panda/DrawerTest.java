/*
 * Drives the home screen's navigation drawer through its list adapter: rows() builds a view for
 * every adapter position, labels() keeps the text of rows whose menu item is visible, and tap()
 * clicks the first visible row with a given label. The test logs in, stores two friend rooms,
 * starts HomeActivity, then checks the drawer's order and the intent each tap starts. The list
 * field must be set from the started activity before any helper runs, since all three helpers read
 * it.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivio.panda.activity.ConfigActivity;
import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.ProfileEditActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class DrawerTest extends AppTest {

    /**
     * The drawer's ListView; null until the test assigns it from the started activity, and each
     * helper dereferences it.
     */
    private ListView list;

    /** The drawer's rows as the adapter draws them. */
    private List<View> rows() {
        List<View> rows = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh view for each position,
            // so no row depends on view recycling.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** Labels of the tappable rows, in order. */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (View row : rows()) {
            // Rows whose menu-item layout is hidden are skipped, so labels() returns only the
            // entries a user can tap.
            if (row.findViewById(R.id.item_menu_layout).getVisibility() == View.VISIBLE) {
                labels.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
            }
        }
        return labels;
    }

    private void tap(String label) {
        for (View row : rows()) {
            View item = row.findViewById(R.id.item_menu_layout);
            // Checking visibility as well as the label stops a hidden row with the same text from
            // being clicked; the first match wins.
            if (item.getVisibility() == View.VISIBLE
                    && label.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        // An absent label fails at once, before a following getNextStartedActivity assertion could
        // fail on null.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void drawerListsTheRoomsAndOpensThem() throws Exception {
        login("Ana");
        RoomsDAO dao = new RoomsDAO(ctx);
        dao.add(room(500L, "F", "Zed", "zed"));
        dao.add(room(600L, "F", "bob", "bob"));

        HomeActivity act = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = (ListView) act.findViewById(R.id.menu_list);
        TextView nick = (TextView) rows().get(0).findViewById(R.id.item_menu_info_name);
        assertEquals("Ana", nick.getText().toString());
        // Fixed entries come first, then friend rooms, then config. "bob" before "Zed" shows the
        // names are ordered without regard to case, because a plain String sort puts uppercase Z
        // first. With room 1 not stored, the third entry is new_public_room.
        assertEquals(Arrays.asList(act.getString(R.string.menu_home), act.getString(R.string.menu_profile),
                act.getString(R.string.new_public_room), "bob", "Zed", act.getString(R.string.menu_config)), labels());

        tap("Zed");
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), open.getComponent().getClassName());
        // The extras carry the id, type and name stored for room 500.
        assertEquals(500L, open.getLongExtra("room", 0));
        assertEquals("F", open.getStringExtra("type"));
        assertEquals("Zed", open.getStringExtra("name"));

        tap(act.getString(R.string.menu_profile));
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        tap(act.getString(R.string.menu_config));
        assertEquals(ConfigActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Home on Home only closes the drawer.
        tap(act.getString(R.string.menu_home));
        assertNull(shadowOf(act).getNextStartedActivity());

        // Even with no public room stored, this entry opens RoomActivity for room 1 with type R.
        tap(act.getString(R.string.new_public_room));
        open = shadowOf(act).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("room", 0));
        assertEquals("R", open.getStringExtra("type"));

        // Rooms added later show after the "menu" broadcast.
        dao.add(room(1L, "R", "Public", null));
        // Storing room 1 changes that entry to the public_room label, and Cid sorts between bob
        // and Zed.
        dao.add(room(700L, "F", "Cid", "cid"));
        Utils.updateMenu(act);
        // The refreshed list is asserted only after the main looper runs the work that updateMenu
        // queued.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(act.getString(R.string.menu_home), act.getString(R.string.menu_profile),
                act.getString(R.string.public_room), "bob", "Cid", "Zed", act.getString(R.string.menu_config)), labels());
        tap(act.getString(R.string.public_room));
        open = shadowOf(act).getNextStartedActivity();
        assertEquals(1L, open.getLongExtra("room", 0));
        assertEquals("R", open.getStringExtra("type"));
    }
}
