/*
 * Robolectric tests of the settings screen reached from the main screen's menu after a first run
 * for RO with one paper. open sets up the app and opens the screen; each test then changes one
 * preference the way the UI does and checks what follows. The checks cover started intents, night
 * mode, recreated activities, database rows, cache files, Firebase subscriptions and stored
 * Settings. settings can be called again later to reopen the screen after a change, because open
 * has already set main.
 */
package com.ixtedex.rumani.news;

import static com.ixtedex.rumani.news.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTestBase {
    /**
     * Set by open and read by settings; must be set before settings runs.
     */
    private BaseMainActivity main;
    /**
     * Replaced by each settings call and read by pref, choose and click, so those need open to run
     * first.
     */
    private UserSettingActivity screen;

    private void open() throws Exception {
        main = (BaseMainActivity) launch(firstRun("RO", "Gazeta Capitalei"));
        settings();
    }

    /**
     * Clicks the settings menu item through the main activity's shadow and launches the intent
     * that started, replacing screen.
     */
    private void settings() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        screen = (UserSettingActivity) launch(nextStarted());
    }

    /**
     * Finds the preference by key in the fragment in settings_container; the generic return lets
     * callers assign it to ListPreference or Preference without a cast, and a wrong type fails at
     * that assignment with ClassCastException.
     */
    private <T extends Preference> T pref(String key) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container)).findPreference(key);
    }

    private void choose(String key, String value) {
        ListPreference p = pref(key);
        // The change listener runs first and the value is stored only if it returns true, as the
        // preference framework does for a choice made in the UI.
        if (p.callChangeListener(value)) p.setValue(value);
        settle();
    }

    private Intent click(String key) {
        pref(key).performClick();
        settle();
        return nextStarted();
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test // the layout switch restarts the app into the compact main screen
    public void layoutRestartsIntoOtherMainScreen() throws Exception {
        open();
        choose("FULL_LAYOUT_KEY", "0");
        Intent start = nextStarted();
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is tested with a bitwise AND because other flags may also be set.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        launch(start);
        // A one-element array lets the lambda keep the intent it polled, since a plain local could
        // not be assigned inside it.
        Intent[] next = new Intent[1];
        assertTrue(waitUntil(() -> (next[0] = nextStarted()) != null));
        assertTrue(launch(next[0]) instanceof CompactSiteActivity);
    }

    @Test
    public void darkThemeSetsNightModeAndCloses() throws Exception {
        open();
        choose("DARK_THEME_KEY", "1");
        // Value 1 must map to MODE_NIGHT_YES, and the settings screen must be finishing
        // afterwards.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void romanianRecreatesScreenInRomanian() throws Exception {
        open();
        choose("ChooseLanguageCode", "ro");
        // The newest activity is the last entry in launched, read through get(); it must not be
        // the screen opened first and must show the Romanian title.
        UserSettingActivity again = (UserSettingActivity) launched.get(launched.size() - 1).get();
        assertNotSame(screen, again);
        assertEquals("Setări", ((Toolbar) again.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void clearCacheDeletesArticlesAndResetsLoadTimes() throws Exception {
        open();
        // At least one item must have a load time and stored articles beforehand, or the loop
        // after clearing would pass without testing anything.
        assertTrue(db().getAllSiteItem().stream().anyMatch(i -> i.getLoadedTime() > 0 && !db().getFeedDatabySiteItemID(i.getID()).isEmpty()));
        click("clear_cached");
        for (SiteItem i : db().getAllSiteItem()) {
            assertEquals(0L, i.getLoadedTime());
            assertTrue(db().getFeedDatabySiteItemID(i.getID()).isEmpty());
        }
        assertEquals(str(R.string.clear_data_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearImagesClearsGlideCaches() throws Exception {
        open();
        // The file is placed in image_manager_disk_cache under the cache directory, Glide's disk
        // cache folder, so its removal shows the clear reached disk.
        File cached = new File(screen.getCacheDir(), "image_manager_disk_cache/x.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        click("clear_image");
        assertFalse(cached.exists());
        assertEquals(str(R.string.clear_image_success), ShadowToast.getTextOfLatestToast());
    }

    @Test // billing is unavailable here: nothing sold; once ads are blocked the item is disabled
    public void removeAdsUnavailableAndDisabledWhenBlocked() throws Exception {
        open();
        InAppBillingActivity billing = (InAppBillingActivity) launch(click("remove_ads"));
        TextView text = billing.findViewById(R.id.txtBilling);
        assertTrue(waitUntil(() -> str(R.string.billing_unavailable).equals(text.getText().toString())));
        assertFalse(billing.findViewById(R.id.btnBuy).isEnabled());
        Settings settings = new Settings(billing);
        assertFalse(settings.getIsAdsBlocked());
        settings.setIsAdsBlocked(true);
        // Reopens the screen after ads are blocked, so the remove_ads item is read from a screen
        // built with the new flag.
        settings();
        assertFalse(pref("remove_ads").isEnabled());
    }

    @Test
    public void notificationTopicsOpensTopicScreen() throws Exception {
        open();
        assertEquals(NotificationTopicActivity.class.getName(), click("notification_setting_key").getComponent().getClassName());
    }

    @Test // a new country clears the old newspapers and topics, and is saved after its setup
    public void changeCountryStartsOver() throws Exception {
        open();
        // Topics exist before the change, so their absence afterwards shows the country switch
        // deleted them.
        assertFalse(db().getAllFCMTopic().isEmpty());
        Intent change = click("country_preference");
        assertTrue(change.getBooleanExtra("CHANGE_COUNTRY_KEY", false));
        SelectCountryActivity countries = (SelectCountryActivity) launch(change);
        ListView list = countries.findViewById(R.id.listViewCountries);
        // Row 2 of the country list is the one the later assertions show as US, United States.
        list.performItemClick(null, 2, 2);
        settle();
        assertTrue(db().getAllSite().isEmpty());
        assertTrue(db().getAllFCMTopic().isEmpty());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        SelectNewspapersActivity papers = (SelectNewspapersActivity) launch(nextStarted());
        assertTrue(waitUntil(() -> papers.listView.getAdapter() != null));
        // Picking Daily Ledger and pressing Save on the topic screen completes setup; the country
        // code and name are checked only after that.
        launch(pickNewspapers(papers, "Daily Ledger")).findViewById(R.id.btnSave).performClick();
        settle();
        assertNotNull(nextStarted());
        Settings settings = new Settings(papers);
        assertEquals("US", settings.getCountryCodeSelected());
        assertEquals("United States", settings.getCountryNameSelected());
        assertEquals(1, db().getAllSite().size());
        assertEquals("Daily Ledger", db().getAllSite().get(0).GetSiteName());
    }
}
