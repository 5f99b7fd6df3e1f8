package com.ixtedex.rumani.news.Model;

// Reads the fields of one Atom <entry> body.
public class FeedAtomParser {

    // The alternate (or first rel-less) link; an image link (rel enclosure/type image) or media thumbnail as image.
    public static void ParseLink(String entry, FeedData post) {
        String link = FeedRSSParser.attr(entry, "link", "href", "rel\\s*=\\s*[\"']alternate");
        post.setLink(link != null ? link : FeedRSSParser.attr(entry, "link", "href", "^(?!.*\\srel\\s*=)"));
        String image = FeedRSSParser.attr(entry, "link", "href", "type\\s*=\\s*[\"']image/");
        if (image == null) image = FeedRSSParser.ParseThumbnail(entry);
        if (image != null) post.setLinkImage(image);
    }

    public static String ParseTitle(String entry) {
        return FeedRSSParser.text(entry, "title");
    }

    public static String ParsePubDate(String entry) {
        String date = FeedRSSParser.text(entry, "published");
        return date != null ? date : FeedRSSParser.text(entry, "updated");
    }

    public static String ParseDescription(String entry) {
        String d = FeedRSSParser.text(entry, "content");
        return d != null ? d : FeedRSSParser.text(entry, "summary");
    }
}
