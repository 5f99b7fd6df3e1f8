/*
 * Typed access to the default SharedPreferences. Each getter and setter pair reads and writes one
 * key, and the getter falls back to a fixed default when the key is unset. Setters use apply: the
 * in-memory value changes at once and the disk write happens later. FULL_LAYOUT_KEY and
 * DARK_THEME_KEY hold numbers as strings and are read through getIntString. All other keys hold
 * their native type.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class Settings {
    /**
     * Default SharedPreferences return the same object for the same context package, so every
     * Settings instance sees the others' writes.
     */
    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ListPreference values are stored as strings; anything unparsable falls back to the default.
    private int getIntString(String key, int def) {
        try {
            // Example: a stored "abc" for FULL_LAYOUT_KEY gives 1. A key stored as an int instead
            // of a string makes getString throw a ClassCastException, which is also caught and
            // gives the default.
            return Integer.parseInt(prefs.getString(key, String.valueOf(def)));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Read with getInt, so this key must be written as an int and not as a string.
     */
    public int getTextSize() { return prefs.getInt("TextSize", 14); }

    public int getLaunchAppCount() { return prefs.getInt("LaunchAppCount", 0); }
    public void setLaunchAppCount(int value) { prefs.edit().putInt("LaunchAppCount", value).apply(); }

    public boolean getIsAdsBlocked() { return prefs.getBoolean("IsAdsBlocked", false); }
    public void setIsAdsBlocked(boolean value) { prefs.edit().putBoolean("IsAdsBlocked", value).apply(); }

    /**
     * NotificationTopicActivity.save treats 0 as the compact layout and any other value as the
     * full layout. The default is 1.
     */
    public int getFullLayout() { return getIntString("FULL_LAYOUT_KEY", 1); }
    /**
     * Written as a string so that getIntString can parse it back.
     */
    public void setFullLayout(int value) { prefs.edit().putString("FULL_LAYOUT_KEY", String.valueOf(value)).apply(); }

    public int getDarkTheme() { return getIntString("DARK_THEME_KEY", 0); }
    public void setDarkTheme(int value) { prefs.edit().putString("DARK_THEME_KEY", String.valueOf(value)).apply(); }

    public String getChooseLanguageCode() {
        // When unset, this is the device language at the time of the call. That value is not saved
        // until setChooseLanguageCode runs.
        return prefs.getString("ChooseLanguageCode", Locale.getDefault().getLanguage());
    }
    public void setChooseLanguageCode(String code) { prefs.edit().putString("ChooseLanguageCode", code).apply(); }

    /**
     * An empty string means no country has been chosen yet.
     */
    public String getCountryCodeSelected() { return prefs.getString("CountryCodeSelected", ""); }
    public void setCountryCodeSelected(String value) { prefs.edit().putString("CountryCodeSelected", value).apply(); }

    public String getCountryNameSelected() { return prefs.getString("CountryNameSelected", ""); }
    public void setCountryNameSelected(String value) { prefs.edit().putString("CountryNameSelected", value).apply(); }

    /**
     * 0 means the date has never been set.
     */
    public long getUpdateCheckDate() { return prefs.getLong("UpdateCheckDate", 0L); }
    public void setUpdateCheckDate(long value) { prefs.edit().putLong("UpdateCheckDate", value).apply(); }

    public int getDatabaseVersion() { return prefs.getInt("DatabaseVersion", 0); }
    public void setDatabaseVersion(int value) { prefs.edit().putInt("DatabaseVersion", value).apply(); }

    public String getHotTrendURLNew() { return prefs.getString("HotTrendURLNew", ""); }
    public void setHotTrendURLNew(String value) { prefs.edit().putString("HotTrendURLNew", value).apply(); }

    public String getHotTopicParamURL() { return prefs.getString("HotTopicParamURL", ""); }
    public void setHotTopicParamURL(String value) { prefs.edit().putString("HotTopicParamURL", value).apply(); }

    /**
     * The key is lower case, unlike the others. Any code writing this preference must use
     * "quick_read" exactly.
     */
    public boolean getIsQuickRead() { return prefs.getBoolean("quick_read", false); }
    public void setIsQuickRead(boolean value) { prefs.edit().putBoolean("quick_read", value).apply(); }

    public boolean getCheckUpdate() { return prefs.getBoolean("CheckUpdate", false); }
    public void setCheckUpdate(boolean value) { prefs.edit().putBoolean("CheckUpdate", value).apply(); }
}
