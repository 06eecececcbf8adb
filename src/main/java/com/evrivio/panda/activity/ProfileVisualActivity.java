/*
 * Shows another user's public profile, whose code arrives as the "code" intent extra. A missing or
 * empty code, or the current user's own code, closes the screen at once. Otherwise a one-shot
 * Firebase read of profiles/<code> fills in the nick, avatar, gender and description, and only
 * then shows the content. Once the profile has loaded, the talk action sends a friend-room
 * invitation to that code.
 */
package com.evrivio.panda.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Profile;
import com.evrivio.panda.controller.ProfileController;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.room.FriendsRoom;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ProfileVisualActivity extends BarActivity implements ValueEventListener {

    private ProfileController controller;

    /**
     * Profile code from the intent; it is copied into the loaded Profile.
     */
    private String code;
    /**
     * Stays null until the Firebase read returns; the talk action does nothing while it is null.
     */
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_visual_layout);
        setBarTitle(R.string.profile_title);

        code = getIntent().getStringExtra("code");

        // The user's own code also finishes the activity, so only other users' profiles are shown
        // here.
        if (code == null || code.isEmpty() || code.equals(Utils.getUserCode(this))) {
            finish();
        } else {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference profileRef = database.getReference().child("profiles").child(code);

            profileRef.addListenerForSingleValueEvent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_visual, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle;

        // The menu item calls the same handler as the on-screen button, passing no view.
        if (item.getItemId() == R.id.action_menu_denounce_user) {
            actionDenounce(null);

            handle = true;
        } else {
            handle = super.onOptionsItemSelected(item);
        }

        return handle;
    }

    @Override
    protected String getItemMenuName() {
        // Returns the same menu item name as ProfileEditActivity.
        return com.evrivio.panda.menu.MenuItem.PROFILE;
    }

    public void actionDenounce(View button) {
        if (profile != null) {
            //TODO Fluxo de Denúncia
        }
    }

    public void actionTalk(View button) {
        // Runs only after the profile has loaded, and sends the invitation to its code through
        // FriendsRoom.
        if (profile != null) {
            FriendsRoom manager = new FriendsRoom(this);
            manager.invite(profile.getCode());
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Hides the error state before filling in the views.
        hideError();

        // Any failure while reading fields or filling views is logged at verbose level and leaves
        // the content hidden, even though profile is already set by then.
        try {
            profile = new Profile();

            profile.setCode(code);
            profile.setNick((String) dataSnapshot.child("nick").getValue());
            profile.setName((String) dataSnapshot.child("name").getValue());

            TextView nick = (TextView) findViewById(R.id.profile_nick);
            ImageView img = (ImageView) findViewById(R.id.profile_img);

            nick.setText(profile.getNick());
            ImageManager.profileCircle(this, profile.getCode(), img);

            profile.setDesc((String) dataSnapshot.child("description").getValue());
            profile.setGender((String) dataSnapshot.child("gender").getValue());

            TextView gender = (TextView) findViewById(R.id.profile_gender);
            TextView description = (TextView) findViewById(R.id.profile_description);

            // The Profile bean formats the gender and description text, using this activity as the
            // context.
            gender.setText(profile.getGenderDesc(ProfileVisualActivity.this));
            description.setText(profile.getDescDesc(ProfileVisualActivity.this));

            findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        } catch(Exception ex) {
            Log.v("TALK", "Erro", ex);
        }
    }

    @Override
    public void onCancelled(final DatabaseError databaseError) {
        // Shows the error bar and hides the loader; profile stays null, so the talk action does
        // nothing.
        Log.w("TALK", "onCancelled", databaseError.toException());

        findViewById(R.id.bar_error_layout).setVisibility(View.VISIBLE);

        hideLoader();
    }

}
