/*
 * Enum singleton over the app's default SharedPreferences. Its typed getters return "", false, 0,
 * 0.0f or 0 for missing keys, and its setters commit each change synchronously through one shared
 * editor.
 */
package com.soldatra.clicksmartapp.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum PrefsStore {
    INSTANCE;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Runs on first use of INSTANCE and needs Application.getInstance() to be ready by then.
     */
    PrefsStore() {
        preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        editor = preferences.edit();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public Integer getInteger(String key) {
        return preferences.getInt(key, 0);
    }

    public void setInteger(String key, Integer value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void setFloat(String key, Float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    public Float getFloat(String key) {
        return preferences.getFloat(key, 0.0f);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Removes every key, including the document and manual version keys, so those files are
     * re-extracted on the next open.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }
}
