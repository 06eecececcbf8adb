/*
 * Builds the rows of the navigation drawer and holds their localized labels. The static labels are
 * read from resources once, on the first getList call, and BarActivity compares clicked row text
 * against them, so they stay null until getList has run. Each row is an id plus its text: rows
 * with no room behind them use id 0, while room rows carry the room id.
 */
package com.evrivio.panda.menu;

import android.content.Context;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {

    public static String INFO;
    public static String SEPARATOR;
    public static String PROFILE;
    public static String ROOM;
    public static String NEW_ROOM;
    public static String FRIENDS;

    public static String PICTURES;
    public static String REQUESTS;
    public static String PRIVATE_MESSAGES;
    public static String PUBLIC_MESSAGES;
    public static String MESSAGES;

    public static String SUGGESTIONS;
    public static String CATEGORIES;
    public static String SEARCH;
    public static String NOW;
    public static String FEEDS;
    public static String HOME;

    public static String ACCOUNT;

    public static String CONFIG;

    /**
     * Room id for room rows, 0 for every other row.
     */
    private long id;
    private String name;

    /**
     * Set after the first load, so later getList calls skip the resource lookups.
     */
    private static boolean init = false;

    public static List<MenuItem> getList(final Context ctx) {
        init(ctx);
        List<MenuItem> lista = new ArrayList<MenuItem>();
        // Row order: info, separator, home, profile, separator, the public room or a new-room row,
        // each private room, separator, settings.
        lista.add(new MenuItem(0, INFO));

        // Separators get a number appended so each label differs: a separator string S yields S1,
        // S2 and S3.
        lista.add(new MenuItem(0, SEPARATOR + 1));
        lista.add(new MenuItem(0, HOME));
        lista.add(new MenuItem(0, PROFILE));

        lista.add(new MenuItem(0, SEPARATOR + 2));

        RoomsDAO dao = new RoomsDAO(ctx);

        // Only the first stored public room gets a row; with none, a new-room row with id 0 is
        // shown instead, which BarActivity handles by entering a public room.
        List<Room> list = dao.getPublicList();
        if (!list.isEmpty()) {
            lista.add(new MenuItem(list.get(0).getId(), ROOM));
        } else {
            lista.add(new MenuItem(0, NEW_ROOM));
        }

        List<Room> privates = dao.getPrivateList();
        // Each private room row uses the room name as its label, which BarActivity treats as a
        // room of type "F" through its tag.
        for (Room room : privates) {
            lista.add(new MenuItem(room.getId(), room.getName()));
        }

        lista.add(new MenuItem(0, SEPARATOR + 3));
        lista.add(new MenuItem(0, CONFIG));

        return lista;
    }

    private static void init(final Context ctx) {
        if (!init) {
            INFO = ctx.getString(R.string.menu_info);
            SEPARATOR = ctx.getString(R.string.menu_separator);
            ROOM = ctx.getString(R.string.public_room);
            NEW_ROOM = ctx.getString(R.string.new_public_room);
            PROFILE = ctx.getString(R.string.menu_profile);
            PICTURES = ctx.getString(R.string.menu_pictures);
            FRIENDS = ctx.getString(R.string.menu_friends);
            REQUESTS = ctx.getString(R.string.menu_requests);
            PRIVATE_MESSAGES = ctx.getString(R.string.menu_private_messages);
            PUBLIC_MESSAGES = ctx.getString(R.string.menu_public_messages);
            MESSAGES = ctx.getString(R.string.menu_messages);
            CATEGORIES = ctx.getString(R.string.menu_categories);
            HOME = ctx.getString(R.string.menu_home);
            SEARCH = ctx.getString(R.string.menu_search);
            SUGGESTIONS = ctx.getString(R.string.menu_suggestions);
            NOW = ctx.getString(R.string.menu_now);
            FEEDS = ctx.getString(R.string.menu_feeds);
            ACCOUNT = ctx.getString(R.string.menu_account);
            CONFIG = ctx.getString(R.string.menu_config);
            init = true;
        }
    }

    public MenuItem(long id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
