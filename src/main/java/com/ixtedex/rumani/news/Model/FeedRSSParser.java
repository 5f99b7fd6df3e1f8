package com.ixtedex.rumani.news.Model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the fields of one RSS/RDF <item> body; each returns null when the field is missing.
public class FeedRSSParser {

    // Text of the first <name ...>...</name> (any of the names, '|'-separated), CDATA markers removed.
    static String text(String xml, String names) {
        if (xml == null) return null;
        Matcher m = Pattern.compile("(?s)<(" + names + ")(?:\\s[^>]*)?>(.*?)</\\1\\s*>").matcher(xml);
        if (!m.find()) return null;
        return m.group(2).replace("<![CDATA[", "").replace("]]>", "").trim();
    }

    // Value of attribute attr in the first <name ...> tag that satisfies the filter regex (or any when null).
    static String attr(String xml, String name, String attr, String filter) {
        if (xml == null) return null;
        Matcher m = Pattern.compile("<" + name + "\\s[^>]*>").matcher(xml);
        Pattern a = Pattern.compile("(?<![\\w:-])" + attr + "\\s*=\\s*[\"']([^\"']*)[\"']");
        while (m.find()) {
            Matcher v = a.matcher(m.group());
            if (v.find() && (filter == null || Pattern.compile(filter, Pattern.CASE_INSENSITIVE).matcher(m.group()).find())) {
                return Utitlites.unescape(v.group(1).trim());
            }
        }
        return null;
    }

    static String link(String s) {
        return s == null || s.isEmpty() ? null : Utitlites.unescape(s);
    }

    public static String ParseLink(String item) {
        String link = link(text(item, "link"));
        return link != null ? link : link(text(item, "guid"));
    }

    public static String ParserTitle(String item) {
        return text(item, "title");
    }

    public static String ParsePubDate(String item) {
        String date = text(item, "pubDate");
        return date != null ? date : text(item, "dc:date");
    }

    public static String ParseDescription(String item) {
        String d = text(item, "description");
        return d != null ? d : text(item, "content:encoded");
    }

    // url of an <enclosure> whose type is an image (or has no type).
    public static String ParseEnclosure(String item) {
        return attr(item, "enclosure", "url", "type\\s*=\\s*[\"']image/|^(?!.*\\stype\\s*=)");
    }

    public static String ParseThumbnail(String item) {
        String url = attr(item, "media:thumbnail", "url", null);
        return url != null ? url : attr(item, "media:content", "url", "medium\\s*=\\s*[\"']image|type\\s*=\\s*[\"']image/|^(?!.*\\s(medium|type)\\s*=)");
    }
}
