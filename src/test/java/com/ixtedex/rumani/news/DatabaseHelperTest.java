/*
 * Checks DatabaseHelper and Settings against data the app writes through its own screens: picking
 * newspapers from the server's list, a first run, clearing cached feeds from the settings screen,
 * and the preference screen's stored values. Each test starts the host through AppTestBase, which
 * resets the DatabaseHelper instance and stops the server afterwards.
 */
package com.ixtedex.rumani.news;

import static org.junit.Assert.*;

import android.content.*;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixtedex.rumani.news.Model.*;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

public class DatabaseHelperTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    private DatabaseHelper db() { return DatabaseHelper.getInstance(app); }

    /**
     * Inserts a feed row with only the item id, title and link set; other FeedData fields keep
     * their defaults.
     */
    private void feed(int item, String title, String link) {
        FeedData f = new FeedData();
        f.setSiteItemID(item);
        f.setTitle(title);
        f.setLink(link);
        db().InsertFeedData(f);
    }

    /**
     * Compares items by id only, so list order matters but other fields don't.
     */
    private static List<Object> ids(List<SiteItem> items) {
        List<Object> out = new ArrayList<>();
        for (SiteItem i : items) out.add(i.getID());
        return out;
    }

    // Picked newspapers are stored with their ids, positions and the server's flags; pseudo-sites are no sites.
    @Test
    public void importKeepsSitesItemsAndFlags() {
        pickNewspapers(openNewspapers("RO", new Intent()), "Gazeta Capitalei", "Monitorul de Sud", "Observatorul");
        // The Observatorul item's URL is expected to be an api/Feeds path built from the encoded
        // address of its HTML page.
        String base = StartApp.server.getBaseUrl(), dir = "api/Feeds/" + Utitlites.EncryptionString2(base + "feeds/observator.html");
        List<String> seen = new ArrayList<>();
        List<SiteItem> items = new ArrayList<>();
        for (Site s : db().getAllSite()) {
            // Each site becomes name, position, default flag and country with no separators, e.g.
            // "Gazeta Capitalei01RO" is position 0, flag 1, RO.
            seen.add(s.GetSiteName() + s.GetPosition() + s.getIsDefault() + s.getCountryCode());
            for (int i = 0; i < s.getSiteItemList().size(); i++) {
                SiteItem it = s.getSiteItemList().get(i);
                assertEquals(s.getID(), it.getSiteID());
                assertEquals(i, it.getPosition());
                assertEquals(it.getSiteItemName(), db().getSiteItemsByID(it.getID()).getSiteItemName());
                // Replacing the server base with a space keeps the expected strings independent of
                // the port picked when the server starts on port 0.
                seen.add(it.getSiteItemName() + it.getIsFavorite() + it.getIsDefault() + it.getEncoding() + it.getSiteItemURL().replace(base, " "));
                items.add(it);
            }
        }
        // Items follow their site in position order; the sites are expected at positions 0, 2 and
        // 4.
        assertEquals(Arrays.asList("Gazeta Capitalei01RO", "Actualitate01utf-8 feeds/gazeta-actualitate.xml",
                "Sport01utf-8 feeds/gazeta-sport.xml", "Monitorul de Sud21RO", "Monitorul de Sud01utf-8 feeds/monitorul-sitemap.xml",
                "Observatorul41RO", "Observatorul11utf-8 " + dir), seen);
        // Rows with the hot-topic and hot-trend site ids are not counted as sites or as ordinary
        // items, and each is returned only by its own query.
        SiteItem topic = new SiteItem(), trend = new SiteItem();
        topic.setSiteID(DatabaseHelper.HOT_TOPIC_SITE_ID);
        trend.setSiteID(DatabaseHelper.HOT_TREND_SITE_ID);
        db().InsertSiteItem(topic);
        db().InsertSiteItem(trend);
        assertEquals(3, db().CountAllSite());
        assertEquals(ids(items), ids(db().getAllSiteItem()));
        assertEquals(Arrays.asList(topic.getID()), ids(db().getAllSiteItemByTopic()));
        assertEquals(Arrays.asList(trend.getID()), ids(db().getAllSiteItemByHotTrend()));
    }

    // Feed rows: per site item, newest first; clearing keeps the rest; the splash shows the newest headline.
    @Test
    public void feedRowsPerItemNewestFirstAndClearedAlone() throws Exception {
        // A first run with one newspaper leaves one site with two items, a and b, and some saved
        // FCM topics.
        firstRun("RO", "Gazeta Capitalei");
        DatabaseHelper db = db();
        int a = db.getAllSiteItem().get(0).getID(), b = db.getAllSiteItem().get(1).getID();
        int topics = db.getAllFCMTopic().size();
        assertTrue(topics > 0);
        UserSettingActivity screen = StartApp.launch(UserSettingActivity.class, new Intent());
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The same checks run twice: once clearing through DatabaseHelper directly and once
        // through the settings screen's clear_cached preference.
        for (Runnable clear : new Runnable[]{db::DeleteAllExcludeFavoriteFeeds, () -> prefs.findPreference("clear_cached").performClick()}) {
            // Each pass starts with no feed rows, so the splash text is empty; the second pass
            // relies on the first pass's clear.
            assertEquals("", db.getTextForSplashScreen());
            feed(a, "old", "L");
            feed(a, "new", "M");
            // CheckFeedExists matches link and site item together: link L counts 1 under a and 0
            // under b until b gets its own row.
            assertEquals(1, db.CheckFeedExists("L", a));
            assertEquals(0, db.CheckFeedExists("L", b));
            feed(b, "newest", "L");
            assertEquals(1, db.CheckFeedExists("L", b));
            // An item's rows come back newest insert first.
            assertEquals("new", db.getFeedDatabySiteItemID(a).get(0).getTitle());
            assertEquals("old", db.getFeedDatabySiteItemID(a).get(1).getTitle());
            // The splash text is the latest title across all items, here b's.
            assertEquals("newest", db.getTextForSplashScreen());
            clear.run();
            // Settling lets work started by the preference click end before the checks.
            StartApp.settle();
            assertEquals(0, db.getFeedDatabySiteItemID(a).size() + db.getFeedDatabySiteItemID(b).size());
            // Clearing removes feed rows only; the site, its items and the topics stay.
            assertEquals(1, db.CountAllSite());
            assertEquals(Arrays.asList(a, b), ids(db.getAllSiteItem()));
            assertEquals(topics, db.getAllFCMTopic().size());
        }
        feed(b, "Titlu", "N");
        // A new StartupActivity shows the newest headline in its instruction text.
        StartupActivity start = StartApp.launch(StartupActivity.class, new Intent());
        assertEquals("Titlu", ((TextView) start.findViewById(R.id.txtInstructionText)).getText().toString());
    }

    // Settings reads what the preference screen stores, same defaults; the language is the device's until chosen.
    @Test
    public void settingsReadThePreferenceScreen() {
        // With the device locale set to French, getChooseLanguageCode gives fr until a language is
        // chosen.
        Locale.setDefault(Locale.FRANCE);
        Settings s = new Settings(app);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // Settings must give the same defaults before and after the preference screen's default
        // values are written.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(1, s.getFullLayout());
            assertEquals(0, s.getDarkTheme());
            assertFalse(s.getIsQuickRead());
            PreferenceManager.setDefaultValues(app, R.xml.user_settings, true);
        }
        // The preference stores the layout as the string "1", which Settings reads as the int 1.
        assertEquals("1", p.getString("FULL_LAYOUT_KEY", null));
        assertEquals("fr", s.getChooseLanguageCode());
        // commit writes synchronously, so Settings sees the new values at once.
        p.edit().putString("FULL_LAYOUT_KEY", "0").putString("DARK_THEME_KEY", "2").putBoolean("quick_read", true).commit();
        assertEquals(0, s.getFullLayout());
        assertEquals(2, s.getDarkTheme());
        assertTrue(s.getIsQuickRead());
        // setDarkTheme writes the int back as a string under the same key.
        s.setDarkTheme(1);
        assertEquals("1", p.getString("DARK_THEME_KEY", null));
        s.setChooseLanguageCode("ro");
        assertEquals("ro", s.getChooseLanguageCode());
    }
}
