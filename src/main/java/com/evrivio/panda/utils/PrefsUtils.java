/*
 * Static shortcuts over the app's default SharedPreferences. Getters return the given default when
 * a key is missing, and every setter, remove and logoff writes synchronously with commit() before
 * returning.
 */
package com.evrivio.panda.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class PrefsUtils {
	public static String getString(Context ctx, String key, String def) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPrefs.getString(key, def);
	}
	public static boolean getBoolean(Context ctx, String key, boolean def) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPrefs.getBoolean(key, def);
	}
	public static int getInt(Context ctx, String key, int def) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPrefs.getInt(key, def);
	}
	/**
	 * A value stored under the key with another type makes getLong throw ClassCastException; that
	 * is caught and the default returned instead.
	 */
	public static long getLong(Context ctx, String key, long def) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            def = sharedPrefs.getLong(key, def);
        } catch(ClassCastException ex) {

        }
		return def;
	}
    public static void setInt(Context ctx, String key, int value) {
        Editor editor = getEditorSharedPreferences(ctx);
        editor.putInt(key, value);
        editor.commit();
    }
    public static void setLong(Context ctx, String key, long value) {
        Editor editor = getEditorSharedPreferences(ctx);
        editor.putLong(key, value);
        editor.commit();
    }
    public static void setBoolean(Context ctx, String key, boolean value) {
        Editor editor = getEditorSharedPreferences(ctx);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setString(Context ctx, String key, String value) {
        Editor editor = getEditorSharedPreferences(ctx);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * All given keys are removed in one commit; passing no keys commits an empty edit.
     */
    public static void remove(Context ctx, String... key) {
        Editor editor = getEditorSharedPreferences(ctx);
        for(String k : key)
            editor.remove(k);

        editor.commit();
    }

    /**
     * Callers commit the returned editor themselves, which the lint suppression accounts for.
     */
    @SuppressLint("CommitPrefEdits")
	private static Editor getEditorSharedPreferences(Context ctx) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.edit();
    }
	/**
	 * Removes every key in the default preferences in one commit, including the login, token, nick
	 * and user code keys that Utils reads.
	 */
	public static void logoff(Context ctx) {
		Editor editor = getEditorSharedPreferences(ctx);
		editor.clear();
        editor.commit();
	}

}
