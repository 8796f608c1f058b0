package com.torvetia.android.Store;

import android.content.SharedPreferences;

/**
 * The app's settings and profile, by key: an unset string reads as null and an unset flag as
 * false.
 */
public class OfflineSharedPref {
    private final SharedPreferences preferences;

    public OfflineSharedPref(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, but a read straight after already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
