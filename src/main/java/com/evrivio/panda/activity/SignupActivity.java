/*
 * Launcher screen: a logged-in user is sent to HomeActivity at once, otherwise the signup form is
 * shown with the country preselected from the device locale and the terms dialog on top. Sending
 * creates a random user code, marks the user as logged in in the preferences, writes nick and
 * gender to the Firebase profile, asks SignupController to create the account and opens
 * HomeActivity.
 */
package com.evrivio.panda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evrivio.panda.R;
import com.evrivio.panda.controller.SignupController;
import com.evrivio.panda.dialogs.TOSDialog;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Launcher. A logged-in user goes straight to Home; otherwise the terms come first, then the
 * nick, sex and country form.
 */
public class SignupActivity extends AppCompatActivity {

    private List<String> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here keeps the signup screen out of the back stack.
        if (Utils.isLogin(this)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.signup_layout);

        countries = Utils.getCountriesList();
        Spinner country = (Spinner) findViewById(R.id.signup_country);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(adapter);
        // Matches the device's country display name against the list; when it is absent, indexOf
        // gives -1 and the spinner keeps its first entry.
        int pos = countries.indexOf(Locale.getDefault().getDisplayCountry());
        if (pos >= 0)
            country.setSelection(pos);

        // Initial mode: the dialog cannot be dismissed without an answer, and declining finishes
        // this activity.
        TOSDialog.showTOS(this, true);
    }

    /**
     * Send button. The backend gets the sex as "M" or "F" and the country as its ISO code.
     */
    public void send(View button) {
        String nick = ((EditText) findViewById(R.id.signup_nick)).getText().toString().trim();
        if (nick.equals("")) {
            Utils.toast(this, R.string.signup_nick_empty);
            return;
        }
        RadioGroup sexGroup = (RadioGroup) findViewById(R.id.signup_sex);
        // Anything other than the female button, including no button checked, gives "M".
        String sex = sexGroup.getCheckedRadioButtonId() == R.id.signup_female ? "F" : "M";
        String name = countries.get(((Spinner) findViewById(R.id.signup_country)).getSelectedItemPosition());
        // Looks up the code for the shown country name.
        String country = Utils.getCountries().get(name);

        // A random UUID with its four dashes removed, 32 hexadecimal characters, becomes the
        // user's code.
        String code = UUID.randomUUID().toString().replace("-", "");
        PrefsUtils.setString(this, "user_code", code);
        PrefsUtils.setString(this, "user_nick", nick);
        PrefsUtils.setBoolean(this, "login", true);

        // The profile is written under profiles/<code>; Firebase setValue returns without waiting
        // for the write.
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference().child("profiles").child(code);
        profile.child("nick").setValue(nick);
        profile.child("gender").setValue(sex);

        new SignupController(this).create(code, nick, sex, country);

        Intent intent = new Intent(this, HomeActivity.class);
        // The signup extra tells HomeActivity it was opened right after signup.
        intent.putExtra("signup", true);
        startActivity(intent);
        finish();
    }
}
