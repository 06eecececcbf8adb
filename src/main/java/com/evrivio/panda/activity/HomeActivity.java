/*
 * Builds the home screen as a vertical stack of cards: one public-room card, an ad card, one card
 * per stored invitation and one card per private room from the local database. onCreate picks the
 * margins and padding from the screen width and tablet orientation before createCards runs,
 * because newCard reads them for every card. After the cards are drawn, a one-shot Firebase read
 * of rooms/<user code> stores any friend rooms not yet in the local database, fetching each
 * friend's nick first. updateMenu rebuilds the whole stack.
 */
package com.evrivio.panda.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.card.AcceptCard;
import com.evrivio.panda.card.AdmobCard;
import com.evrivio.panda.card.Card;
import com.evrivio.panda.card.GooglePlayCard;
import com.evrivio.panda.card.NewRoomsPublicCard;
import com.evrivio.panda.card.RoomsPrivateCard;
import com.evrivio.panda.card.RoomsPublicCard;
import com.evrivio.panda.card.SuggestionsCard;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.room.RoomUtils;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BarActivity implements ValueEventListener {

    /**
     * Gap above, below and beside each card; set from the screen width in onCreate.
     */
    private int margin;
    /**
     * Extra side inset on tablets: 100 in landscape, 40 in portrait, and 0 on other devices.
     */
    private int marginTablet = 0;
    /**
     * Extra top gap, non-zero only for widths under 480.
     */
    private int plusLine = 0;
    /**
     * Top and bottom padding inside cards other than the ad card.
     */
    private int padding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_layout);
        setBarTitle(R.string.app_name);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When launched with a "signup" extra, this opens the public room (id 1, type R) right
        // away, before the home cards are built.
        if (getIntent().hasExtra("signup")) {
            Room room = new Room();
            room.setId(1L);
            room.setType("R");
            room.setName(getString(R.string.public_room));

            RoomUtils.startRoom(this, room, false);
        }

        // These defaults apply to widths of 720 and up. For example, a width of 600 falls into the
        // second branch and gets margin 10, padding 10 and no extra top gap.
        margin = 20;
        padding = 20;
        if (Utils.getScreenWidth(this) < 480) {
            margin = 2;
            padding = 5;
            plusLine = 5;
        } else if (Utils.getScreenWidth(this) < 720) {
            margin = 10;
            padding = 10;
            plusLine = 0;
        }

        if (Utils.isTablet(this)) {
            if (Utils.isLandscape(this)) {
                marginTablet = 100;
            } else {
                marginTablet = 40;
            }
        }

        // Must run after the margins above are set, because newCard uses them to size every card.
        createCards();

        getPrivateRooms();
    }

    /**
     * Clears the container first, so repeated calls from updateMenu don't stack duplicate cards;
     * the order of the calls below sets the on-screen order.
     */
    private void createCards() {
        LinearLayout home = (LinearLayout) findViewById(R.id.home_content);

        home.removeAllViews();

        roomsPublicCard(home);

        admobCard(home);

        inviteCards(home);

        roomsPrivateCard(home);
    }

    @Override
    protected boolean isInitNav() {
        return true;
    }

    @Override
    protected void treatNavigation(boolean destroy) {
    }

    /**
     * Reads the invitations stored as a JSON array string under "JsonInvite" and turns each
     * element into an AcceptCard. With no stored value nothing is added, and a parse error ends
     * the loop, leaving earlier cards in place.
     */
    private void inviteCards(LinearLayout home) {
        try {
            String json = PrefsUtils.getString(this, "JsonInvite", null);
            if (json != null) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // Each card goes through the same steps: newCard creates its container,
                    // onLayout fills it, the container is added to home, and then the card is
                    // given its parent.
                    AcceptCard acceptCard = new AcceptCard(this, obj);

                    RelativeLayout layout = newCard(acceptCard);

                    acceptCard.onLayout();

                    home.addView(layout);

                    acceptCard.setParentLayout(home);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one card per private room from the local database, in the order getPrivateList returns
     * them.
     */
    private void roomsPrivateCard(LinearLayout home) {
        try {
            RoomsDAO dao = new RoomsDAO(this);
            List<Room> roomList = dao.getPrivateList();

            for (Room room : roomList) {
                RoomsPrivateCard roomsCard = new RoomsPrivateCard(this, room);

                RelativeLayout layout = newCard(roomsCard);

                roomsCard.onLayout();

                home.addView(layout);

                roomsCard.setParentLayout(home);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void roomsPublicCard(LinearLayout home) {
        try {
            RoomsDAO dao = new RoomsDAO(this);
            List<Room> roomList = dao.getPublicList();

            Card roomsCard;

            // Only the first public room gets a card; when none is stored, NewRoomsPublicCard is
            // shown instead.
            if (!roomList.isEmpty()) {
                roomsCard = new RoomsPublicCard(this, roomList.get(0));
            } else {
                roomsCard = new NewRoomsPublicCard(this);
            }

            RelativeLayout layout = newCard(roomsCard);

            roomsCard.onLayout();

            home.addView(layout);

            roomsCard.setParentLayout(home);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void suggestionsCard(LinearLayout home) {
        // Shows the card once the stored entry count reaches Utils.SUGG_COUNT, unless the
        // ignore_suggestions_card preference is set.
        if (!PrefsUtils.getBoolean(this, "ignore_suggestions_card", false)) {
            int count = PrefsUtils.getInt(HomeActivity.this, "countEntries", 0);

            if (count >= Utils.SUGG_COUNT) {
                SuggestionsCard card = new SuggestionsCard(this, null);

                try {
                    RelativeLayout layout = newCard(card);

                    card.onLayout();

                    home.addView(layout);

                    card.setParentLayout(home);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void googlePlayCard(LinearLayout home) {
        // Shows the card once the stored entry count reaches Utils.MARKET_COUNT, unless the
        // ignore_google_play preference is set.
        if (!PrefsUtils.getBoolean(this, "ignore_google_play", false)) {
            int count = PrefsUtils.getInt(HomeActivity.this, "countEntries", 0);

            if (count >= Utils.MARKET_COUNT) {
                GooglePlayCard card = new GooglePlayCard(this, null);

                try {
                    RelativeLayout layout = newCard(card);

                    card.onLayout();

                    home.addView(layout);

                    card.setParentLayout(home);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void admobCard(LinearLayout home) {
        // The ad card is added with no preference or count check.
        AdmobCard card = new AdmobCard(this, null);

        try {
            RelativeLayout layout = newCard(card);

            card.onLayout();

            home.addView(layout);

            card.setParentLayout(home);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Card width is the screen width minus both side margins. For example, a 1080 px tablet in
     * landscape with margin 20 and marginTablet 100 gives 1080 - 240 = 840.
     */
    private RelativeLayout newCard(Card card) {
        RelativeLayout layout = new RelativeLayout(this);

        LinearLayout.LayoutParams params;
        // On widths under 720, ad cards span the full width with no side margins; on wider screens
        // they get the same box as other cards.
        if (card instanceof AdmobCard) {

            if (Utils.getScreenWidth(this) < 720) {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                params.setMargins(0, margin + plusLine, 0, margin);
            } else {
                params = new LinearLayout.LayoutParams(
                        Utils.getScreenWidth(this) - ((margin + marginTablet) * 2),
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                params.setMargins(margin + marginTablet, margin + plusLine, margin + marginTablet, margin);
            }
        } else {
            params = new LinearLayout.LayoutParams(
                    Utils.getScreenWidth(this) - ((margin + marginTablet) * 2),
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(margin + marginTablet, margin + plusLine, margin + marginTablet, margin);
        }

        layout.setLayoutParams(params);
        layout.setBackgroundResource(R.drawable.categories_list_background);

        // Ad cards get no inner padding.
        if (!(card instanceof AdmobCard)) {
            layout.setPadding(0, padding, 0, padding);
        }

        card.setCard(layout);

        return layout;
    }

    @Override
    protected String getTracker() {
        return "Home";
    }

    /**
     * Rebuilds the cards after the menu refresh, so the stack matches the invitations and rooms
     * stored now.
     */
    @Override
    public void updateMenu() {
        super.updateMenu();

        createCards();
    }

    /**
     * Reads rooms/<user code> once; the result arrives in this activity's onDataChange.
     */
    private void getPrivateRooms() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference userRef = database.getReference().child("rooms").child(Utils.getUserCode(this));

        userRef.addListenerForSingleValueEvent(this);
    }

    /**
     * Each child key is a friend's code, and its "room" value is the shared room id. Rooms already
     * in the local database are skipped. For a new one, the friend's profile nick is fetched, and
     * the room (type F) is stored only when that read returns, so a cancelled profile read stores
     * nothing.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        final RoomsDAO dao = new RoomsDAO(this);

        for (DataSnapshot snap : dataSnapshot.getChildren()) {
            final String friend = snap.getKey();
            final long id = (Long) snap.child("room").getValue();

            final Room room = new Room();
            room.setId(id);
            room.setType("F");
            room.setName("");
            room.setFriend(friend);

            if (!dao.exists(room.getId())) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference friendRef = database.getReference().child("profiles").child(friend);

                friendRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String nick = (String) dataSnapshot.child("nick").getValue();

                        room.setName(nick);
                        // Writes to the local database only; the cards already on screen are not
                        // rebuilt here.
                        dao.add(room);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

        }
    }

    /**
     * Logs the failure and changes no cards.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e("Erro", databaseError.getDetails(), databaseError.toException());
    }
}
