/*
 * One feed of a site, as a row of site_item. DatabaseHelper.queryItems reads these fields by
 * column index in the order of ITEM_COLUMNS, and itemValues writes every field except id back.
 * Items whose siteID is HOT_TOPIC_SITE_ID or HOT_TREND_SITE_ID belong to pseudo-sites that have no
 * site row.
 */
package com.ixtedex.rumani.news.Model;

public class SiteItem {
    /**
     * Set from the insert result. It is -1 when the insert failed, and it is the key that
     * UpdateSiteItem matches on.
     */
    private int id;
    /**
     * Matches a site.id, or one of the two pseudo-site ids. getAllSite groups items by this value.
     */
    private int siteID;
    private String siteItemName;
    private String siteItemURL;
    private String siteItemURLBackup;
    private String siteItemNameBackup;
    /**
     * This and the other int flags are INTEGER columns with default 0. Their meaning depends on
     * the code that reads them.
     */
    private int isFavorite;
    private int isSync;
    private int position;
    private int isDefault;
    private int isHide;
    /**
     * Stored as text and may be null, since the column has no default.
     */
    private String encoding;
    /**
     * Read with getLong from loaded_time, which defaults to 0 for rows inserted without it.
     */
    private long loadedTime;

    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public int getSiteID() { return siteID; }
    public void setSiteID(int siteID) { this.siteID = siteID; }
    public String getSiteItemName() { return siteItemName; }
    public void setSiteItemName(String siteItemName) { this.siteItemName = siteItemName; }
    public String getSiteItemURL() { return siteItemURL; }
    public void setSiteItemURL(String siteItemURL) { this.siteItemURL = siteItemURL; }
    public String getSiteItemURLBackup() { return siteItemURLBackup; }
    public void setSiteItemURLBackup(String siteItemURLBackup) { this.siteItemURLBackup = siteItemURLBackup; }
    public String getSiteItemNameBackup() { return siteItemNameBackup; }
    public void setSiteItemNameBackup(String siteItemNameBackup) { this.siteItemNameBackup = siteItemNameBackup; }
    public int getIsFavorite() { return isFavorite; }
    public void setIsFavorite(int isFavorite) { this.isFavorite = isFavorite; }
    public int getIsSync() { return isSync; }
    public void setIsSync(int isSync) { this.isSync = isSync; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public int getIsDefault() { return isDefault; }
    public void setIsDefault(int isDefault) { this.isDefault = isDefault; }
    public int getIsHide() { return isHide; }
    public void setIsHide(int isHide) { this.isHide = isHide; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public long getLoadedTime() { return loadedTime; }
    public void setLoadedTime(long loadedTime) { this.loadedTime = loadedTime; }
}
