/*
 * Runs the feed parsers and Utitlites helpers on small hand-written fragments of RSS, Atom and
 * news sitemap markup. No server or screen is involved. Titles and descriptions are cleaned by
 * FixTitleAndDescription before comparison. The last test pins the URL, encoding, date, substring
 * and string-encoding rules.
 */
package com.ixtedex.rumani.news;

import static com.ixtedex.rumani.news.Model.Utitlites.*;
import static org.junit.Assert.*;

import com.ixtedex.rumani.news.Model.*;

import org.junit.Test;

import java.util.Date;

public class FeedParsingTest {
    /**
     * Cleans the title and description in place, decoding entities and dropping tags as the
     * asserts below show.
     */
    private static FeedData fixed(String title, String description) {
        FeedData f = new FeedData();
        f.setTitle(title);
        f.setDescription(description);
        FixTitleAndDescription(f);
        return f;
    }

    // An RSS item: relative link, CDATA and entities, enclosure, thumbnail and description images.
    @Test
    public void rssItem() {
        // The item has two enclosures with the audio one first; ParseEnclosure must return the
        // image one.
        String item = "<title><![CDATA[Ploi &amp; vânt]]></title><link>/stiri/1?a=1&amp;b=2</link>"
                + "<pubDate>Mon, 01 Jan 2024</pubDate><enclosure url=\"http://x/e.mp3\" type=\"audio/mpeg\"/>"
                + "<description><![CDATA[<p>Azi <img src=\"http://x/a.jpg\"> &quot;ok&quot;</p>]]></description>"
                + "<enclosure url=\"http://x/e.jpg\" type=\"image/jpeg\"/><media:thumbnail url=\"http://x/t.jpg\"/>";
        // The relative link keeps its query with &amp; decoded and is resolved against the feed's
        // host root.
        assertEquals("http://x/stiri/1?a=1&b=2", GetFullURL(FeedRSSParser.ParseLink(item), "http://x/rss/feed.xml"));
        // Without a link element, the guid is used.
        assertEquals("http://x/g", FeedRSSParser.ParseLink("<guid>http://x/g</guid>"));
        assertEquals("Mon, 01 Jan 2024", FeedRSSParser.ParsePubDate(item));
        assertEquals("http://x/e.jpg", FeedRSSParser.ParseEnclosure(item));
        assertEquals("http://x/t.jpg", FeedRSSParser.ParseThumbnail(item));
        // The image is taken from inside the description's CDATA.
        assertEquals("http://x/a.jpg", GetImageUrl(FeedRSSParser.ParseDescription(item)));
        FeedData f = fixed(FeedRSSParser.ParserTitle(item), FeedRSSParser.ParseDescription(item));
        assertEquals("Ploi & vânt", f.getTitle());
        // The p and img tags are removed and &quot; is decoded, leaving a single space.
        assertEquals("Azi \"ok\"", f.getDescription());
    }

    // An Atom entry: alternate link with entities, image link, escaped markup, updated and summary fallbacks.
    @Test
    public void atomEntry() {
        // The image enclosure link comes before the alternate link, which gives the article.
        String entry = "<title type=\"html\">A &lt;b&gt;bold&lt;/b&gt; move</title><link rel=\"enclosure\" type=\"image/png\" "
                + "href=\"http://y/i.png\"/><link rel=\"alternate\" href=\"http://y/a?x=1&amp;y=2\"/>"
                + "<updated>2024-01-02</updated><summary><![CDATA[Sum &amp; more]]></summary>";
        FeedData post = new FeedData();
        // ParseLink fills the post itself, setting both the link and the image link.
        FeedAtomParser.ParseLink(entry, post);
        assertEquals("http://y/a?x=1&y=2", post.getLink());
        assertEquals("http://y/i.png", post.getLinkImage());
        assertEquals("2024-01-02", FeedAtomParser.ParsePubDate(entry));
        // The title is escaped markup; after decoding, its tags are stripped, leaving only the
        // words.
        FeedData f = fixed(FeedAtomParser.ParseTitle(entry), FeedAtomParser.ParseDescription(entry));
        assertEquals("A bold move", f.getTitle());
        assertEquals("Sum & more", f.getDescription());
    }

    // A news sitemap url: the page's loc (not the image's), news:title as text, publication date.
    @Test
    public void sitemapUrl() {
        // The image:loc comes first, so ParseLink must match the bare loc element only.
        String url = "<image:image><image:loc>http://z/i.jpg</image:loc></image:image><loc>http://z/s?a=1&amp;b=2</loc>"
                + "<news:news><news:publication_date>2024-01-03</news:publication_date>"
                + "<news:title><![CDATA[Drum &amp; pod]]></news:title></news:news>";
        assertEquals("http://z/s?a=1&b=2", SitemapParser.ParseLink(url));
        assertEquals("Drum & pod", SitemapParser.ParseTitle(url));
        assertEquals("2024-01-03", SitemapParser.ParsePubDate(url));
    }

    // The Utitlites rules that downloading and caching rest on.
    @Test
    public void utilityRules() {
        // A root-relative path goes to the host root, a plain name replaces the last path segment,
        // a protocol-relative one takes the base's scheme, and an absolute URL is kept.
        assertEquals("http://s/a/b", GetFullURL("/a/b", "http://s/feeds/x.xml"));
        assertEquals("http://s/feeds/c.html", GetFullURL("c.html", "http://s/feeds/x.xml"));
        assertEquals("https://cdn.ro/i.jpg", GetFullURL("//cdn.ro/i.jpg", "https://s/"));
        assertEquals("http://o/x", GetFullURL("http://o/x", "https://s/"));
        // Only the XML declaration's encoding is read, with either quote style; an encoding
        // attribute elsewhere or a null input gives null.
        assertEquals("ISO-8859-2", getEncodingOfXMLFile("<?xml version=\"1.0\" encoding='ISO-8859-2'?><rss/>"));
        assertNull(getEncodingOfXMLFile("<?xml version=\"1.0\"?><rss encoding=\"utf-8\"/>"));
        assertNull(getEncodingOfXMLFile(null));
        long now = System.currentTimeMillis();
        // The second argument is epoch milliseconds as a string; one minute apart gives false and
        // one hour gives true.
        assertFalse(CompareTwoDateTime(new Date(now), String.valueOf(now - 60_000)));
        assertTrue(CompareTwoDateTime(new Date(now), String.valueOf(now - 3_600_000)));
        // A negative or too large third argument runs to the end, and a start past the end gives
        // an empty string.
        assertEquals("cdef", SubString("abcdef", 2, -1));
        assertEquals("cdef", SubString("abcdef", 2, 99));
        assertEquals("", SubString("abc", 5, 2));
        // The sample mixes non-ASCII letters, reserved URL characters, a plus, a space and a
        // tilde. The encoded form may use only letters, digits, _ and -, so it fits one Retrofit
        // path segment, and it must decode back unchanged.
        String u = "https://știri.ro/a?b=1&c=2/x+y ~";
        String enc = EncryptionString2(u);
        assertTrue(enc, enc.matches("[A-Za-z0-9_-]+"));
        assertEquals(u, DecryptionString2(enc));
    }
}
