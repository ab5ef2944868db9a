/*
 * Thin wrapper over one SharedPreferences instance. It reads typed values with a caller-supplied
 * fallback and writes each value in its own synchronous commit. RscBasePreferences builds all of
 * its named settings on these calls.
 */
package com.telnovo.rscbaselibrary.data.preferences;

import android.content.SharedPreferences;

/**
 * This class gets and sets shared preferences.
 */
public class PreferencesDataAccessor
{
    private SharedPreferences sharedPreferences;

    public PreferencesDataAccessor(SharedPreferences sharedPreferences)
    {
        this.sharedPreferences = sharedPreferences;
    }

    public boolean isPreferenceSet(String key)
    {
        // True once a key has been written with any type, even if the stored value is an empty
        // string.
        return sharedPreferences.contains(key);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue)
    {
        // Reading a key that was stored with a different type throws ClassCastException rather
        // than returning the fallback.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBooleanPreference(String key, boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes to storage before returning, so a read straight after sees the value; it
        // blocks the calling thread while doing so.
        editor.commit();
    }

    public String getStringPreference(String key, String defaultValue)
    {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setStringPreference(String key, String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public int getIntegerPreference(String key, int defaultValue)
    {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setIntegerPreference(String key, int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public long getLongPreference(String key, Long defaultValue)
    {
        // The Long fallback is unboxed when passed on, so a null defaultValue throws
        // NullPointerException.
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void setLongPreference(String key, Long value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
