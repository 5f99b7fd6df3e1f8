package com.ixtedex.rumani.news.Model;

// Reads the fields of one news sitemap <url> body.
public class SitemapParser {

    public static String ParseLink(String url) {
        return FeedRSSParser.link(FeedRSSParser.text(url, "loc"));
    }

    // news:title as plain text (the caller does not clean sitemap titles).
    public static String ParseTitle(String url) {
        return Utitlites.plainText(FeedRSSParser.text(url, "news:title"));
    }

    public static String ParsePubDate(String url) {
        String date = FeedRSSParser.text(url, "news:publication_date");
        return date != null ? date : FeedRSSParser.text(url, "lastmod");
    }
}
