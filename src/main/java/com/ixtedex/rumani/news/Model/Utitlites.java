package com.ixtedex.rumani.news.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utitlites {
    // A site's stored feeds count as stale after this many minutes.
    private static final long REFRESH_MINUTES = 15;
    private static final Pattern IMG = Pattern.compile(
            "(?:<|&lt;)img\\s[^>]*?src\\s*=\\s*(?:\"|'|&quot;|&#39;)(.+?)(?:\"|'|&quot;|&#39;)", Pattern.CASE_INSENSITIVE);
    private static final Pattern XML_ENCODING = Pattern.compile("<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    public static long ConvertDateToLong(Date date) {
        return date.getTime();
    }

    // True when storedLoadTime (ms since epoch, as text) is older than REFRESH_MINUTES, or unreadable.
    public static boolean CompareTwoDateTime(Date now, String storedLoadTime) {
        try {
            return now.getTime() - Long.parseLong(storedLoadTime.trim()) > REFRESH_MINUTES * 60_000;
        } catch (Exception e) {
            return true;
        }
    }

    // substring clamped to the text; a negative or too large end means "to the end".
    public static String SubString(String s, int start, int end) {
        if (s == null) return "";
        int len = s.length();
        start = Math.max(0, Math.min(start, len));
        if (end < 0 || end > len) end = len;
        return end <= start ? "" : s.substring(start, end);
    }

    // The src of every <img> (also HTML-escaped ones), in order; never null.
    public static List<String> getAllImageLinks(String html) {
        List<String> links = new ArrayList<>();
        if (html == null) return links;
        Matcher m = IMG.matcher(html);
        while (m.find()) links.add(m.group(1).trim().replace("&amp;", "&"));
        return links;
    }

    public static String GetImageUrl(String html) {
        List<String> links = getAllImageLinks(html);
        return links.isEmpty() ? null : links.get(0);
    }

    // Plain text title and description: CDATA markers, tags and entities removed.
    public static void FixTitleAndDescription(FeedData post) {
        post.setTitle(plainText(post.getTitle()));
        post.setDescription(plainText(post.getDescription()));
    }

    static String plainText(String s) {
        if (s == null) return null;
        s = unescape(s.replace("<![CDATA[", "").replace("]]>", ""));
        return unescape(s.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
    }

    static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "nbsp": r = " "; break;
                default:
                    try {
                        boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
                        r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                    } catch (Exception ex) {
                        r = m.group();
                    }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    // A link made absolute against the site URL ("//host/x" takes the site's scheme).
    public static String GetFullURL(String link, String siteUrl) {
        if (link == null) return null;
        link = link.trim();
        if (link.matches("(?i)^https?://.*")) return link;
        try {
            return new URL(new URL(siteUrl), link).toString();
        } catch (Exception e) {
            return link;
        }
    }

    // scheme://host[:port] of a URL.
    public static String getBaseDomain(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getAuthority();
        } catch (Exception e) {
            return url;
        }
    }

    // URL-safe Base64 (no padding) of the UTF-8 text: the URL encoding shared with the server.
    public static String EncryptionString2(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // Inverse of EncryptionString2; null when the text is not such an encoding.
    public static String DecryptionString2(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // The stream's text in the encoding its XML declaration names, else in the given one (utf-8 if none).
    public static String convertStreamToString(InputStream in, String encoding) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            byte[] bytes = out.toByteArray();
            String declared = getEncodingOfXMLFile(new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1));
            Charset cs = StandardCharsets.UTF_8;
            for (String name : new String[]{encoding, declared}) {
                try { if (name != null) cs = Charset.forName(name); } catch (Exception ignored) { }
            }
            return new String(bytes, cs);
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception ignored) { }
        }
    }

    public static String getEncodingOfXMLFile(String xml) {
        if (xml == null) return null;
        Matcher m = XML_ENCODING.matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
