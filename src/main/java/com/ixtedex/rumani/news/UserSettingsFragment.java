/*
 * Preference screen built from the user_settings XML. Each setup method binds one key to a
 * listener that writes to Settings and then restarts, finishes, recreates or launches an activity.
 * Cache clearing runs through two AsyncTask subclasses: one resets every site's loaded time and
 * deletes feeds, the other clears Glide's disk and memory caches, each behind a progress dialog.
 * The fragment also answers the preference-dialog callback by showing list dialogs itself.
 */
package com.ixtedex.rumani.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.Model.FCMTopic;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.util.AsyncTask;
import com.ixtedex.rumani.news.util.Utils;

import java.util.Locale;

public class UserSettingsFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {
    Activity activity;
    private Settings settings;
    private String currentLanguage = "en";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated and settings created before the setup calls, because
        // findPreference and every listener depend on them.
        setPreferencesFromResource(R.xml.user_settings, rootKey);
        activity = getActivity();
        settings = new Settings(requireContext());

        setupFullLayoutPreference();
        setupDarkThemePreference();
        setupLanguagePreference();
        setupCountryPreference();
        setupNotificationSettings();
        setupCachePreferences();
        setupRemoveAdsPreference();
        setupExtraBrowserPreference();
    }

    private void setupFullLayoutPreference() {
        // Each key looked up here must exist in user_settings, or the listener call fails on null.
        Preference fullLayoutPref = findPreference("FULL_LAYOUT_KEY");
        fullLayoutPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // List values arrive as strings, so "1" becomes 1. The app then restarts in a cleared
            // task so StartupActivity picks the layout again.
            int value = Integer.parseInt((String) newValue);
            settings.setFullLayout(value);
            Intent intent = new Intent(activity, StartupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Utils.CustomStartActivity(activity, intent);
            return true;
        });
    }

    private void setupDarkThemePreference() {
        Preference darkThemePref = findPreference("DARK_THEME_KEY");
        darkThemePref.setOnPreferenceChangeListener((preference, newValue) -> {
            int mode = Integer.parseInt((String) newValue);
            settings.setDarkTheme(mode);
            // Applies the new mode, then finishes the host so the next screen is drawn with it.
            Utils.setAutoDarkMode(requireActivity());
            requireActivity().finish();
            return true;
        });
    }

    private void setupLanguagePreference() {
        ListPreference languagePref = findPreference("ChooseLanguageCode");
        languagePref.setValue(settings.getChooseLanguageCode());
        // The summary shows the current default locale's language, named in that language.
        languagePref.setSummary(Locale.getDefault().getDisplayLanguage());
        languagePref.setOnPreferenceChangeListener((preference, newValue) -> {
            String langCode = (String) newValue;
            settings.setChooseLanguageCode(langCode);
            setLocale(langCode);
            // Recreates the host so every view reloads its strings under the new locale.
            ActivityCompat.recreate(activity);
            return true;
        });
    }

    /**
     * Changes the process default locale and updates the resources with a fresh Configuration
     * holding only that locale.
     */
    private void setLocale(String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void setupCountryPreference() {
        Preference countryPref = findPreference("country_preference");
        countryPref.setSummary(settings.getCountryNameSelected());
        countryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, SelectCountryActivity.class);
                intent.putExtra("CHANGE_COUNTRY_KEY", true);
                Utils.CustomStartActivity(activity, intent);
                // Returns false, so the click is not reported as handled after the country screen
                // is opened with the change flag set.
                return false;
            }
        });
    }

    /**
     * Relies on country_codes and country_names being parallel arrays: with codes {"us","fr"} and
     * "fr", index is 1 and names[1] becomes the summary. If nothing matches, index stays -1 and
     * the raw code is shown.
     */
    private void updateCountrySummary(ListPreference countryPref, String countryCode) {
        String[] codes = getResources().getStringArray(R.array.country_codes);
        String[] names = getResources().getStringArray(R.array.country_names);

        int index = -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(countryCode)) {
                index = i;
                break;
            }
        }
        countryPref.setValueIndex(index);
        countryPref.setSummary(index != -1 ? names[index] : countryCode);
    }

    private void setupNotificationSettings() {
        findPreference("notification_setting_key").setOnPreferenceClickListener(pref -> {
            Utils.CustomStartActivity(
                requireActivity(),
                new Intent(requireActivity(), NotificationTopicActivity.class)
            );
            return true;
        });
    }

    private void setupCachePreferences() {
        setupClearCachePreference("clear_cached", R.string.clear_cache,
                this::clearAllCache);
        setupClearCachePreference("clear_image", R.string.clear_image,
                this::clearImageCache);
    }

    /**
     * Binds a click to the given action; titleResId is not applied to the preference.
     */
    private void setupClearCachePreference(String prefKey, int titleResId, Runnable clearAction) {
        Preference pref = findPreference(prefKey);
        pref.setOnPreferenceClickListener(preference -> {
            clearAction.run();
            return true;
        });
    }

    private void setupRemoveAdsPreference() {
        Preference pref = findPreference("remove_ads");
        // Once StartupActivity has recorded a purchase, the entry is disabled and gets no click
        // listener.
        if (settings.getIsAdsBlocked()) {
            pref.setEnabled(false);
        } else {
            pref.setOnPreferenceClickListener(preference -> {
                Utils.CustomStartActivity(
                    requireActivity(),
                    new Intent(requireActivity(), InAppBillingActivity.class)
                );
                return true;
            });
        }
    }

    private void setupExtraBrowserPreference() {
        findPreference("quick_read").setOnPreferenceChangeListener((preference, newValue) -> {
            // quick_read is a two-state preference, so its new value is a Boolean.
            settings.setIsQuickRead((Boolean) newValue);
            return true;
        });
    }


    private void setupClearAllData(String countryCode) {
        // Unsubscribes first because the topic list is read from the database that clearDatabase
        // then wipes.
        unsubscribeFromAllTopic();
        clearDatabase();
        new Settings(activity).setCountryCodeSelected(countryCode);
        Intent i = new Intent(activity, StartupActivity.class);
        // Restarts in a cleared task so StartupActivity routes again from the database's new
        // state.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.CustomStartActivity(activity, i);
    }

    private void clearCacheExcludeFavorites() {
        // Passing false keeps favorite feeds.
        new CacheClearTask(activity, false).execute();
    }


    private void clearAllCache() {
        new CacheClearTask(activity, true).execute();
    }

    private void clearImageCache() {
        new ImageCacheClearTask(activity).execute();
    }

    private void clearDatabase() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
        dbHelper.clearAllTables();
    }

    private void unsubscribeFromAllTopic() {
        for(FCMTopic topic : DatabaseHelper.getInstance(getActivity()).getAllFCMTopic()){
            // Each unsubscribe is started without waiting for its result.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.getTopicCode());
        }
    }

    private void clearPreferences() {
        // Removes every key in this screen's shared preferences.
        getPreferenceManager().getSharedPreferences().edit().clear().apply();
    }

    /**
     * Shows a cancelable progress dialog, resets every site's loaded time to 0, and deletes either
     * all feeds or all but favorites depending on clearAll. It then dismisses the dialog and shows
     * a toast.
     */
    private static class CacheClearTask extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog progressDialog;
        private final boolean clearAll;
        private final Activity activity;

        CacheClearTask(Activity activity, boolean clearAll) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.clearAll = clearAll;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.clearing_cache));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            DatabaseHelper db = DatabaseHelper.getInstance(activity);
            for(SiteItem siteItem : db.getAllSiteItem()){
                siteItem.setLoadedTime(0L);
                db.UpdateSiteItem(siteItem);
            }
            if (clearAll) {
                db.DeleteAllFeeds();
            } else {
                db.DeleteAllExcludeFavoriteFeeds();
            }

            // Always true, and onPostExecute ignores the value, so the success toast always
            // appears.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            Toast.makeText(activity, R.string.clear_data_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Glide requires clearDiskCache off the main thread and clearMemory on it, matching the split
     * between doInBackground and onPostExecute.
     */
    private static class ImageCacheClearTask extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog progressDialog;
        private final Activity activity;

        ImageCacheClearTask(Activity activity) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.clearing_image));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Glide.get(activity.getApplicationContext()).clearDiskCache();
                return true;
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                // On failure the dialog is still dismissed and memory is still cleared, but no
                // toast is shown.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {
                Toast.makeText(activity, R.string.clear_image_success, Toast.LENGTH_SHORT).show();
            }
            Glide.get(activity.getApplicationContext()).clearMemory();
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        try {
            if (pref instanceof ListPreference) {
                DialogFragment dialogFragment = ListPreferenceDialogFragmentCompat.newInstance(pref.getKey());
                dialogFragment.setTargetFragment(caller, 0);
                dialogFragment.show(getParentFragmentManager(), null);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
