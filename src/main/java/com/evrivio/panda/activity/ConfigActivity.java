/*
 * Shows the settings screen built from the preferences XML, with a version label filled from the
 * installed package info and a button that opens the terms-of-service dialog.
 */
package com.evrivio.panda.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evrivio.panda.R;
import com.evrivio.panda.dialogs.TOSDialog;

@SuppressWarnings("deprecation")
@SuppressLint("InlinedApi")
public class ConfigActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.talk_config_title);

        addPreferencesFromResource(R.xml.preferences);

        // Both keys must exist in R.xml.preferences; if one is missing, findPreference returns
        // null and the calls below throw.
        Preference button = findPreference("buttonTos");
        Preference version = findPreference("versionLabel");

        version.setTitle(getVersion());

        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled, so no other handler runs for it.
                TOSDialog.showTOS(ConfigActivity.this, false);

                return true;
            }

        });

    }

    /**
     * Builds the label from the localized version word, a colon and the package's versionName; if
     * the package lookup fails, it returns an empty string and the title is blank.
     */
    private String getVersion() {
        String version = "";

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            version = getResources().getString(R.string.version) + ": " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Ignores every preference change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
