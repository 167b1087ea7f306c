/*
 * Thin wrapper that stores string values in SharedPreferences; each write uses commit, so it is
 * synchronous and returns whether it was saved.
 */
package com.altedor.tools;

import android.content.SharedPreferences;

public class PropertiesSheet {
    protected SharedPreferences mPrefs;

    public PropertiesSheet(SharedPreferences preferences) {
        mPrefs = preferences;
    }

    public String get(String key) {
        return get(key, null);
    }

    /**
     * A missing key yields null from get, which this method turns into a NullPointerException.
     */
    public String getIfNotNull(String key) {
        String x = get(key);
        if(x == null) throw new NullPointerException();
        return x;
    }

    public String get(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return mPrefs.edit().putString(key, value).commit();
    }

    public boolean clear() {
        return mPrefs.edit().clear().commit();
    }

    public boolean remove(String key) {
        return mPrefs.edit().remove(key).commit();
    }
}
