/*
 * Tests the local database access objects for rooms, stored messages and the queue of messages
 * waiting to be sent, with no server involved. Helpers build RoomMsg rows with a fixed user, nick
 * and type, dated a set number of days before now in the server's date format, so age rules can be
 * checked against the current clock. Rooms are checked for insert and update, sorted listing and
 * removal together with their messages. Messages are checked for newest-first paging, removal by
 * temp id and purge by age, and the send queue for its id order.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsSendDAO;
import com.evrivio.panda.room.ChatMsg;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The local copy's rules: rooms, stored messages and the send queue. */
public class DaoTest extends AppTest {

    /**
     * The text is m followed by the id, so id 11 gives m11 and tests can tell rows apart.
     */
    private static RoomMsg msg(long id, long room, String date) {
        RoomMsg m = new RoomMsg();
        m.setId(id);
        m.setRoom(room);
        m.setUser("u");
        m.setNick("n");
        m.setDate(date);
        m.setType("T");
        m.setMessage("m" + id);
        return m;
    }

    /**
     * Keeps the DAO's order, so an ordering can be compared in one assertion.
     */
    private static List<Long> ids(List<RoomMsg> list) {
        List<Long> ids = new ArrayList<Long>();
        for (RoomMsg m : list) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** daysAgo days before now, in the server's time format. */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls month and year as needed, so 3 days before the 1st lands in the
        // previous month.
        cal.add(Calendar.DAY_OF_MONTH, -days);
        // Locale.US keeps the formatted text independent of the default locale.
        return new SimpleDateFormat(DateUtils.SERVER_FORMAT, Locale.US).format(cal.getTime());
    }

    @Test
    public void roomsInsertUpdateListAndRemove() {
        RoomsDAO dao = new RoomsDAO(ctx);
        // For a new id, add returns the room as stored.
        assertEquals("bob", dao.add(room(5, "F", "bob", "c1")).getName());
        assertTrue(dao.exists(5));
        assertFalse(dao.exists(6));

        // A known id: name and friend change, the type stays, the row as it was comes back.
        Room old = dao.add(room(5, "R", "Bobby", "c2"));
        assertEquals("bob", old.getName());
        assertEquals("c1", old.getFriend());
        Room now = dao.get(5);
        assertEquals("F", now.getType());
        assertEquals("Bobby", now.getName());
        assertEquals("c2", now.getFriend());

        dao.add(room(7, "F", "alice", "c3"));
        dao.add(room(8, "F", "Carl", "c4"));
        dao.add(room(1, "R", "Public", null));
        // Types sort the listings: the private list holds the F rooms, the public list only room 1
        // of type R, and room 9 of type P is in neither.
        dao.add(room(9, "P", "Lounge", null));
        List<String> names = new ArrayList<String>();
        for (Room r : dao.getPrivateList()) {
            names.add(r.getName());
        }
        // Sorted ignoring case: alice comes before Bobby even though uppercase letters sort first
        // in plain string order.
        assertEquals(Arrays.asList("alice", "Bobby", "Carl"), names);
        assertEquals(1, dao.getPublicList().size());
        assertEquals(1L, dao.getPublicList().get(0).getId());
        // getFriend matches the current friend code; c1 no longer matches after the update.
        assertEquals(5L, dao.getFriend("c2").getId());
        assertNull(dao.getFriend("c1"));

        RoomsMsgsDAO msgs = new RoomsMsgsDAO(ctx);
        msgs.add(msg(100, 5, daysAgo(0)));
        msgs.add(msg(101, 7, daysAgo(0)));
        // Removing a room also deletes its messages and leaves other rooms' messages alone.
        dao.remove(5);
        assertFalse(dao.exists(5));
        assertNull(dao.get(5));
        assertTrue(msgs.getList(5, 10).isEmpty());
        assertEquals(Arrays.asList(101L), ids(msgs.getList(7, 10)));
    }

    @Test
    public void messagesNewestFirstTempRemovalAndPurge() {
        RoomsMsgsDAO dao = new RoomsMsgsDAO(ctx);
        dao.add(msg(10, 3, daysAgo(3)));
        dao.add(msg(11, 3, daysAgo(1)));
        dao.add(msg(12, 3, daysAgo(2)));
        dao.add(msg(13, 4, daysAgo(0)));
        // Newest first, then limited: of 3, 1 and 2 days old, a limit of 2 gives 11 then 12, and
        // room 4's message is excluded.
        assertEquals(Arrays.asList(11L, 12L), ids(dao.getList(3, 2)));
        assertEquals("m11", dao.getList(3, 1).get(0).getMessage());

        // Temp ids from tmpid up to -1 go; older temp ids and stored messages stay.
        dao.add(msg(-100, 3, daysAgo(0)));
        dao.add(msg(-50, 3, daysAgo(0)));
        dao.add(msg(-3, 3, daysAgo(0)));
        // Removes temp ids from -50 up to -1, so -50 and -3 go while -100 and the positive ids
        // stay.
        dao.removeTmp(-50);
        assertTrue(dao.exists(-100));
        assertFalse(dao.exists(-50));
        assertFalse(dao.exists(-3));
        assertTrue(dao.exists(10));

        // Older than the purge date goes, except in room 0; newer stays.
        dao.add(msg(20, 3, daysAgo(9)));
        dao.add(msg(21, 0, daysAgo(9)));
        dao.add(msg(22, 3, daysAgo(6)));
        // The checks place the purge cutoff between 6 and 9 days old; room 0 keeps its old
        // messages, and 10, at 3 days old, stays.
        dao.purge();
        assertFalse(dao.exists(20));
        assertTrue(dao.exists(21));
        assertTrue(dao.exists(22));
        assertTrue(dao.exists(10));
    }

    @Test
    public void sendQueueLoadsInIdOrderAndRemoves() {
        RoomsMsgsSendDAO dao = new RoomsMsgsSendDAO(ctx);
        // Inserted out of order: -5, -9, -7.
        for (long tmpid : new long[]{-5, -9, -7}) {
            ChatMsg m = new ChatMsg();
            m.setTmpid(tmpid);
            // The room is 1000 minus the tmpid, so -9 gives 1009, which ties each row's room to
            // its tmpid.
            m.setRoom(1000 - tmpid);
            m.setMsg("hi" + tmpid);
            // Only -9 carries a friend code.
            m.setFriend(tmpid == -9 ? "f9" : null);
            dao.add(m);
        }
        // load returns rows by ascending tmpid: -9, -7, -5.
        List<ChatMsg> list = dao.load();
        assertEquals(3, list.size());
        assertEquals(-9L, list.get(0).getTmpid());
        assertEquals(1009L, list.get(0).getRoom());
        assertEquals("hi-9", list.get(0).getMsg());
        assertEquals("f9", list.get(0).getFriend());
        assertEquals(-7L, list.get(1).getTmpid());
        assertEquals(-5L, list.get(2).getTmpid());

        // remove takes a tmpid.
        dao.remove(-7);
        list = dao.load();
        assertEquals(2, list.size());
        assertEquals(-9L, list.get(0).getTmpid());
        assertEquals(-5L, list.get(1).getTmpid());
    }
}
