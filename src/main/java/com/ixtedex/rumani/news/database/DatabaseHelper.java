/*
 * A single SQLite helper shared by the whole app. It owns four tables: site, site_item linked to a
 * site by site_id, feed linked to an item by site_item_id, and a separate fcm_topic table. Reads
 * build model objects column by column. Sites come back with their items already attached, and
 * feeds come back per item, newest first. Items of the two pseudo-sites are kept apart from real
 * sites. Deletions that span tables run in a transaction. Any schema version change drops every
 * table and recreates it.
 */
package com.ixtedex.rumani.news.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtedex.rumani.news.Model.FCMTopic;
import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.Model.Site;
import com.ixtedex.rumani.news.Model.SiteItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    // Pseudo-sites: their items have no site row.
    public static final int HOT_TOPIC_SITE_ID = 9999999;
    public static final int HOT_TREND_SITE_ID = 9999998;

    private static final String DB_NAME = "rumani_news.db";
    /**
     * Raising this number runs onUpgrade, which drops every table, so all stored data is lost.
     */
    private static final int DB_VERSION = 1;
    /**
     * Must name every table that onCreate creates. A table missing here would survive onUpgrade,
     * and its CREATE TABLE in onCreate would then fail because the table already exists.
     */
    private static final String[] TABLES = {"feed", "site_item", "site", "fcm_topic"};
    /**
     * The column order is the index order that queryItems reads, from 0 to 12. Every query must
     * alias site_item as i.
     */
    private static final String ITEM_COLUMNS = "i.id, i.site_id, i.name, i.url, i.url_backup, i.name_backup, i.is_favorite, "
            + "i.is_sync, i.position, i.is_default, i.is_hide, i.encoding, i.loaded_time";

    private static DatabaseHelper instance;

    /**
     * Synchronized so that two threads cannot build two helpers. The application context keeps the
     * singleton from holding an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the open database. The next getInstance builds a new helper, and any old reference a
     * caller still holds points to the closed one.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE site (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, icon_path TEXT, "
                + "is_default INTEGER DEFAULT 0, position INTEGER DEFAULT 0, modify INTEGER DEFAULT 0, country_code TEXT)");
        db.execSQL("CREATE TABLE site_item (id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, name TEXT, url TEXT, "
                + "url_backup TEXT, name_backup TEXT, is_favorite INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0, "
                + "position INTEGER DEFAULT 0, is_default INTEGER DEFAULT 0, is_hide INTEGER DEFAULT 0, encoding TEXT, "
                + "loaded_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE feed (id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, site_item_id INTEGER, "
                + "title TEXT, link TEXT, link_image TEXT, description TEXT, pub_date TEXT, load_time INTEGER DEFAULT 0, "
                + "is_favorite INTEGER DEFAULT 0)");
        // Serves the site_item_id filter in getFeedDatabySiteItemID, and the link plus
        // site_item_id lookup in CheckFeedExists.
        db.execSQL("CREATE INDEX feed_item_idx ON feed (site_item_id, link)");
        db.execSQL("CREATE TABLE fcm_topic (id INTEGER PRIMARY KEY AUTOINCREMENT, topic_name TEXT, topic_code TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    // ---- sites ----

    public int CountAllSite() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "site");
    }

    /**
     * Sites are read first. Items are then fetched with one query per site, after the site cursor
     * has closed.
     */
    public synchronized ArrayList<Site> getAllSite() {
        ArrayList<Site> sites = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, name, url, icon_path, is_default, position, modify, "
                + "country_code FROM site ORDER BY position, id", null)) {
            while (c.moveToNext()) {
                Site site = new Site();
                site.setID(c.getInt(0));
                site.SetSiteName(c.getString(1));
                site.SetSiteURL(c.getString(2));
                site.SetSiteIconPath(c.getString(3));
                site.SetIsDefault(c.getInt(4));
                site.SetPosition(c.getInt(5));
                site.setModify(c.getInt(6));
                site.setCountryCode(c.getString(7));
                sites.add(site);
            }
        }
        for (Site site : sites) {
            site.setSiteItemList(queryItems("WHERE i.site_id = ? ORDER BY i.position, i.id", String.valueOf(site.getID())));
        }
        return sites;
    }

    public Site InsertSite(Site site) {
        ContentValues v = new ContentValues();
        v.put("name", site.GetSiteName());
        v.put("url", site.GetSiteURL());
        v.put("icon_path", site.GetSiteIconPath());
        v.put("is_default", site.getIsDefault());
        v.put("position", site.GetPosition());
        v.put("modify", site.getModify());
        v.put("country_code", site.getCountryCode());
        // insert returns -1 on failure, and that value becomes the site's ID.
        site.setID((int) getWritableDatabase().insert("site", null, v));
        return site;
    }

    /** The largest site position, -1 when there are no sites. */
    public int GetMaxSitePosition() {
        // MAX over an empty table is NULL, and IFNULL turns it into -1, so adding 1 gives position
        // 0 for the first site.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT IFNULL(MAX(position), -1) FROM site", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    // ---- site items ----

    public long InsertSiteItem(SiteItem item) {
        long id = getWritableDatabase().insert("site_item", null, itemValues(item));
        // The long id is narrowed to int. A failed insert leaves the ID at -1.
        item.setID((int) id);
        return id;
    }

    public void UpdateSiteItem(SiteItem item) {
        // itemValues has no id column, so the row keeps its id and every other column is
        // overwritten.
        getWritableDatabase().update("site_item", itemValues(item), "id = ?", new String[]{String.valueOf(item.getID())});
    }

    public ArrayList<SiteItem> getAllSiteItem() {
        // The inner join drops items with no matching site row, which covers every pseudo-site
        // item. The result follows site order first, then item order within each site.
        return queryItems("JOIN site s ON s.id = i.site_id ORDER BY s.position, s.id, i.position, i.id");
    }

    public SiteItem getSiteItemsByID(int id) {
        List<SiteItem> items = queryItems("WHERE i.id = ?", String.valueOf(id));
        // Returns null when no row has that id.
        return items.isEmpty() ? null : items.get(0);
    }

    public List<SiteItem> getAllSiteItemByHotTrend() {
        return queryItems("WHERE i.site_id = ? ORDER BY i.position, i.id", String.valueOf(HOT_TREND_SITE_ID));
    }

    public List<SiteItem> getAllSiteItemByTopic() {
        return queryItems("WHERE i.site_id = ? ORDER BY i.position, i.id", String.valueOf(HOT_TOPIC_SITE_ID));
    }

    // Removes the hot trend items and the feed rows stored for them.
    public synchronized void DeleteAllHotTrend() {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(HOT_TREND_SITE_ID)};
        db.beginTransaction();
        try {
            // Feeds must be deleted first. Once the items are gone, the subquery would match
            // nothing and their feeds would remain. The transaction makes both deletes take effect
            // together or not at all.
            db.delete("feed", "site_item_id IN (SELECT id FROM site_item WHERE site_id = ?)", args);
            db.delete("site_item", "site_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<SiteItem> queryItems(String clause, String... args) {
        ArrayList<SiteItem> items = new ArrayList<>();
        // The clause is appended as raw SQL, so values must be passed through args.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ITEM_COLUMNS + " FROM site_item i " + clause, args)) {
            while (c.moveToNext()) {
                SiteItem item = new SiteItem();
                item.setID(c.getInt(0));
                item.setSiteID(c.getInt(1));
                item.setSiteItemName(c.getString(2));
                item.setSiteItemURL(c.getString(3));
                item.setSiteItemURLBackup(c.getString(4));
                item.setSiteItemNameBackup(c.getString(5));
                item.setIsFavorite(c.getInt(6));
                item.setIsSync(c.getInt(7));
                item.setPosition(c.getInt(8));
                item.setIsDefault(c.getInt(9));
                item.setIsHide(c.getInt(10));
                item.setEncoding(c.getString(11));
                item.setLoadedTime(c.getLong(12));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * No id is included, so inserts get a fresh AUTOINCREMENT id and updates leave the id as it
     * is.
     */
    private static ContentValues itemValues(SiteItem item) {
        ContentValues v = new ContentValues();
        v.put("site_id", item.getSiteID());
        v.put("name", item.getSiteItemName());
        v.put("url", item.getSiteItemURL());
        v.put("url_backup", item.getSiteItemURLBackup());
        v.put("name_backup", item.getSiteItemNameBackup());
        v.put("is_favorite", item.getIsFavorite());
        v.put("is_sync", item.getIsSync());
        v.put("position", item.getPosition());
        v.put("is_default", item.getIsDefault());
        v.put("is_hide", item.getIsHide());
        v.put("encoding", item.getEncoding());
        v.put("loaded_time", item.getLoadedTime());
        return v;
    }

    // ---- feeds ----

    public ArrayList<FeedData> getFeedDatabySiteItemID(int siteItemID) {
        ArrayList<FeedData> feeds = new ArrayList<>();
        // Sorting by id descending puts the most recently inserted feed first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, site_id, site_item_id, title, link, link_image, "
                + "description, pub_date, load_time FROM feed WHERE site_item_id = ? ORDER BY id DESC",
                new String[]{String.valueOf(siteItemID)})) {
            while (c.moveToNext()) {
                FeedData f = new FeedData();
                f.setID(c.getInt(0));
                f.setSiteID(c.getInt(1));
                f.setSiteItemID(c.getInt(2));
                f.setTitle(c.getString(3));
                f.setLink(c.getString(4));
                f.setLinkImage(c.getString(5));
                f.setDescription(c.getString(6));
                f.setPubDateString(c.getString(7));
                f.setLoadTime(c.getLong(8));
                feeds.add(f);
            }
        }
        return feeds;
    }

    public int CheckFeedExists(String link, int siteItemID) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "feed", "link = ? AND site_item_id = ?",
                new String[]{link == null ? "" : link, String.valueOf(siteItemID)});
    }

    public long InsertFeedData(FeedData f) {
        ContentValues v = new ContentValues();
        v.put("site_id", f.getSiteID());
        v.put("site_item_id", f.getSiteItemID());
        v.put("title", f.getTitle());
        v.put("link", f.getLink());
        v.put("link_image", f.getLinkImage());
        v.put("description", f.getDescription());
        v.put("pub_date", f.getPubDateString());
        v.put("load_time", f.getLoadTime());
        // is_favorite is not set here, so every inserted feed starts at 0.
        long id = getWritableDatabase().insert("feed", null, v);
        f.setID((int) id);
        return id;
    }

    public void DeleteAllFeeds() {
        getWritableDatabase().delete("feed", null, null);
    }

    public void DeleteAllExcludeFavoriteFeeds() {
        // Removes every feed whose is_favorite is 0 and keeps those with any other value.
        getWritableDatabase().delete("feed", "is_favorite = 0", null);
    }

    public String getTextForSplashScreen() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT title FROM feed ORDER BY id DESC LIMIT 1", null)) {
            // The title of the most recently inserted feed. It is an empty string when there are
            // no feeds or that title is NULL.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    // ---- FCM topics ----

    public List<FCMTopic> getAllFCMTopic() {
        List<FCMTopic> topics = new ArrayList<>();
        // Ordering by id returns topics in the order they were inserted.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT topic_name, topic_code FROM fcm_topic ORDER BY id", null)) {
            while (c.moveToNext()) {
                topics.add(new FCMTopic(c.getString(0), c.getString(1)));
            }
        }
        return topics;
    }

    public void InsertFCMTopic(FCMTopic topic) {
        ContentValues v = new ContentValues();
        v.put("topic_name", topic.getTopicName());
        v.put("topic_code", topic.getTopicCode());
        getWritableDatabase().insert("fcm_topic", null, v);
    }

    public void DeleteAllFCMTopic() {
        getWritableDatabase().delete("fcm_topic", null, null);
    }

    /**
     * Deletes rows but keeps the tables. AUTOINCREMENT counters are not reset by DELETE, so new
     * ids continue above the old ones.
     */
    public synchronized void clearAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
