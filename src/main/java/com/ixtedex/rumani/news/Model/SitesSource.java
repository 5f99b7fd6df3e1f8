/*
 * Gson target for a site list and its feeds. getSites and getfeeds return an empty list when the
 * key is missing from the JSON, so callers can loop without checking for null. The int fields read
 * as 0 when their key is absent.
 */
package com.ixtedex.rumani.news.Model;

import java.util.Collections;
import java.util.List;

// Gson target for the site list JSON; field names match the JSON keys.
public class SitesSource {
    private int version;
    /**
     * Null only when the JSON has no sites key. getSites hides that case.
     */
    private List<SiteSource> sites;

    public int getVersion() { return version; }
    public List<SiteSource> getSites() { return sites == null ? Collections.emptyList() : sites; }

    /**
     * One site from the JSON, with its feeds. isLeaf and isDirect are plain ints, and their
     * meaning rests with the caller.
     */
    public static class SiteSource {
        private String name;
        private String url;
        private int isDefault;
        private int modify;
        private int isLeaf;
        private int isDirect;
        private String encoding;
        /**
         * Null when the key is missing. getfeeds turns that into an empty list.
         */
        private List<SiteItemSource> feeds;

        public String getName() { return name; }
        public String getUrl() { return url; }
        public int is_default() { return isDefault; }
        public int getModify() { return modify; }
        public int isLeaf() { return isLeaf; }
        public int isDirect() { return isDirect; }
        public String getEncoding() { return encoding; }
        public List<SiteItemSource> getfeeds() { return feeds == null ? Collections.emptyList() : feeds; }
    }

    /**
     * One feed of a JSON site. Unlike the site, it has no default or modify flag.
     */
    public static class SiteItemSource {
        private String name;
        private String url;
        private int isDirect;
        private String encoding;

        public String getName() { return name; }
        public String getUrl() { return url; }
        public int isDirect() { return isDirect; }
        public String getEncoding() { return encoding; }
    }
}
