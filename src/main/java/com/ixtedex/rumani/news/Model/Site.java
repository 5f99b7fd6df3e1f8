/*
 * A site as kept in the site table, together with its feed items in siteItemList.
 * DatabaseHelper.getAllSite fills the scalar fields from a site row and then attaches that site's
 * items, ordered by position then id. InsertSite writes the fields back and stores the new row id
 * through setID.
 */
package com.ixtedex.rumani.news.Model;

import java.util.ArrayList;

public class Site {
    private int id;
    private String siteName;
    private String siteURL;
    /**
     * Starts as an empty string, but getAllSite overwrites it straight from the icon_path column,
     * which can be null.
     */
    private String siteIconPath = "";
    private int isDefault;
    private int position;
    private int modify;
    private String countryCode;
    /**
     * setSiteItemList keeps the list it is given, so the caller and this site share that list.
     */
    private ArrayList<SiteItem> siteItemList = new ArrayList<>();
    /**
     * Not a column. DatabaseHelper neither writes nor reads it, so it is lost on every reload.
     */
    private boolean ischeckedflag;

    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public String GetSiteName() { return siteName; }
    public void SetSiteName(String siteName) { this.siteName = siteName; }
    public String GetSiteURL() { return siteURL; }
    public void SetSiteURL(String siteURL) { this.siteURL = siteURL; }
    public String GetSiteIconPath() { return siteIconPath; }
    public void SetSiteIconPath(String siteIconPath) { this.siteIconPath = siteIconPath; }
    public int getIsDefault() { return isDefault; }
    public void SetIsDefault(int isDefault) { this.isDefault = isDefault; }
    public int GetPosition() { return position; }
    public void SetPosition(int position) { this.position = position; }
    public int getModify() { return modify; }
    public void setModify(int modify) { this.modify = modify; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public ArrayList<SiteItem> getSiteItemList() { return siteItemList; }
    public void setSiteItemList(ArrayList<SiteItem> siteItemList) { this.siteItemList = siteItemList; }
    public boolean ischeckedflag() { return ischeckedflag; }
    public void setIscheckedflag(boolean ischeckedflag) { this.ischeckedflag = ischeckedflag; }
}
