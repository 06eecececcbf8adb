/*
 * Edits the current user's profile. The nick is filled from stored preferences at once, while the
 * description comes from a one-shot Firebase read of profiles/<user code>, and the content layout
 * appears only after that read succeeds. Before an avatar change, the activity makes sure it has
 * read access to external storage, then hands off to ProfileEditController. The controller also
 * receives activity results and does the final save in complete.
 */
package com.evrivio.panda.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;

import com.evrivio.panda.R;
import com.evrivio.panda.controller.ProfileEditController;
import com.evrivio.panda.menu.BarActivity;
import com.evrivio.panda.menu.MenuItem;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;

public class ProfileEditActivity extends BarActivity implements ValueEventListener {

    private ProfileEditController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_layout);
        setBarTitle(R.string.profile_edit_title);

        controller = new ProfileEditController(this);

        // The nick comes from local preferences, with an empty default, so it appears before the
        // network read finishes.
        EditText nick = (EditText) findViewById(R.id.profile_edit_nick);
        nick.setText(PrefsUtils.getString(this, "user_nick", ""));

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference usersRef = database.getReference().child("profiles").child(Utils.getUserCode(this));

        usersRef.addListenerForSingleValueEvent(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String desc = (String) dataSnapshot.child("description").getValue();

        // A missing value and the literal text "null" both show as an empty field.
        if (desc == null || "null".equals(desc)) {
            desc = "";
        }

        EditText descView = (EditText) findViewById(R.id.profile_edit_desc);
        descView.setText(desc);

        // The content stays hidden until this point; if the read is cancelled, it is never shown.
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }

    @Override
    protected String getItemMenuName() {
        return MenuItem.PROFILE;
    }

    public void alterAvatar(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without the permission, this asks for it with request code 225 and continues in
        // onRequestPermissionsResult; with it, the avatar change starts directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 225);
        } else {
            controller.alterAvatar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks only the first result, whatever the request code: a grant continues to the avatar
        // change, while a denial or an empty result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            controller.alterAvatar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result straight to the controller without calling super.
        controller.onActivityResult(requestCode, resultCode, data);
    }

    public void complete(View button) throws JSONException {
        // Plays the button animation first, then lets the controller save the edits.
        Utils.buttonScaleAnimation(button, getBaseContext());

        controller.complete();
    }

    @Override
    protected String getTracker() {
        return "Perfil Edição";
    }

}
