/*
 * Mutable record for one feed row: article text and links, the IDs linking it to storage, a load
 * time and a row kind. The row kind is fixed at construction, 0 for articles by default and 1 for
 * native ads, and only ad rows carry a NativeAd.
 */
package com.ixtedex.rumani.news.Model;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

public class FeedData {
    private int id;
    private int siteID;
    private int siteItemID;
    private String title;
    private String link;
    private String linkImage;
    private String description;
    private String pubDateString;
    private long loadTime;
    /**
     * Final, so a row cannot switch between article and ad after construction; FeedAdapter relies
     * on this for its view types.
     */
    private final int viewType;
    /**
     * Transient, so serializers that honour the modifier skip the ad object.
     */
    private transient NativeAd nativeAd;

    public FeedData() {
        this(0);
    }

    // viewType 1 marks a native ad row.
    public FeedData(int viewType) {
        this.viewType = viewType;
    }

    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public int getSiteID() { return siteID; }
    public void setSiteID(int siteID) { this.siteID = siteID; }
    public int getSiteItemID() { return siteItemID; }
    public void setSiteItemID(int siteItemID) { this.siteItemID = siteItemID; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getLinkImage() { return linkImage; }
    public void setLinkImage(String linkImage) { this.linkImage = linkImage; }
    /**
     * Keeps only the first link, so ["a.jpg", "b.jpg"] stores "a.jpg"; a null or empty list clears
     * the image to null.
     */
    public void setLinkImage(List<String> links) {
        this.linkImage = links == null || links.isEmpty() ? null : links.get(0);
    }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPubDateString() { return pubDateString; }
    public void setPubDateString(String pubDateString) { this.pubDateString = pubDateString; }
    public long getLoadTime() { return loadTime; }
    public void setLoadTime(long loadTime) { this.loadTime = loadTime; }
    public int getViewType() { return viewType; }
    public NativeAd getNativeAd() { return nativeAd; }
    public void setNativeAd(NativeAd nativeAd) { this.nativeAd = nativeAd; }
}
