// Stands in for the app's own server (site lists, hot trends, feed parsing) and for the news search
// (https://news.google.com/rss/search), on this machine. JDK only. Data: stubs/server/data (or -Dstubserver.data).
// Run: java stubs/server/stubserver/StubServer.java [port]   (default 8080; prints its base URL)
// In data files "{base}" becomes the server's base URL and "{direct:PATH}" becomes {base}api/Feeds/<encoded {base}PATH>.
// URLs in paths are URL-safe Base64 (no padding) of their UTF-8 text, as the app's Utitlites.EncryptionString2.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Answers each request from files under the data folder or from pages it fetches itself, never
 * from a live service, so a news search here can only return articles already present in the local
 * feed files.
 */
public class StubServer {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;
    private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"'#]+)[\"'][^>]*>(.*?)</a>");
    private static final Pattern BLOCK = Pattern.compile("(?s)<(item|entry|url)[\\s>](.*?)</\\1>");
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data")).toAbsolutePath().normalize();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool); // several threads: the parser may fetch pages from this server
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getBaseUrl());
    }

    private void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host + "/" : getBaseUrl();
        String path = x.getRequestURI().getRawPath(), type = "application/rss+xml; charset=utf-8";
        String[] p = path.substring(1).split("/");
        int code = 200;
        byte[] out;
        try {
            if (path.startsWith("/api/Sites/")) {
                out = file("sites/" + p[2].toUpperCase(Locale.ROOT) + ".json", base);
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/api/HotTrend/")) {
                String c = p[2].toUpperCase(Locale.ROOT);
                Matcher m = Pattern.compile("\"lang\"\\s*:\\s*\"(\\w+)\"").matcher(new String(file("sites/" + c + ".json", base), UTF8));
                String lang = m.find() ? m.group(1) : "en";
                out = (base + "trends/" + c + ".xml*&hl=" + lang + "&gl=" + c + "&ceid=" + c + ":" + lang).getBytes(UTF8);
                type = "text/plain; charset=utf-8";
            } else if (path.equals("/api/Feeds/Parse") && x.getRequestMethod().equals("POST")) {
                String body = new String(x.getRequestBody().readAllBytes(), UTF8);
                String url = dec(json(body, "url")), html = json(body, "html");
                if (url.contains("api/Feeds/")) url = dec(url.substring(url.indexOf("api/Feeds/") + 10));
                out = articles(url, html == null || html.isEmpty() ? fetch(url, "utf-8") : html);
            } else if (path.startsWith("/api/Feeds/")) {
                throw new Failure(403, "Forbidden: fetch the page and POST it to api/Feeds/Parse");
            } else if (path.startsWith("/api/Parser/") || path.startsWith("/api/Scrapper/")) {
                String url = dec(p[2]);
                out = articles(url, fetch(url, p.length > 3 ? p[3] : "utf-8"));
            } else if (path.equals("/rss/search")) {
                String q = "";
                for (String kv : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&")) {
                    if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), UTF8);
                }
                out = search(q.trim(), base);
            } else {
                out = file(path.substring(1), base);
                type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".json") ? "application/json" : "application/xml";
            }
        } catch (Failure f) {
            code = f.code;
            out = f.getMessage().getBytes(UTF8);
            type = "text/plain; charset=utf-8";
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(UTF8);
            type = "text/plain; charset=utf-8";
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // A data file's bytes as stored, with the placeholders filled in (ASCII-safe for any ASCII-based charset).
    private byte[] file(String rel, String base) throws IOException {
        Path f = data.resolve(rel).normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f)) throw new Failure(404, "Not found: " + rel);
        String s = new String(Files.readAllBytes(f), LATIN1).replace("{base}", base);
        Matcher m = Pattern.compile("\\{direct:([^}]+)}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(base + "api/Feeds/" + enc(base + m.group(1))));
        return m.appendTail(sb).toString().getBytes(LATIN1);
    }

    // Text in the charset that its XML declaration or HTML meta names, else in the given one.
    private static String text(byte[] b, String encoding) {
        Matcher m = Pattern.compile("(?:encoding|charset)\\s*=\\s*[\"']?([\\w.:-]+)").matcher(new String(b, 0, Math.min(b.length, 1024), LATIN1));
        for (String name : new String[]{m.find() ? m.group(1) : null, encoding}) {
            try {
                if (name != null) return new String(b, Charset.forName(name));
            } catch (Exception ignored) {
            }
        }
        return new String(b, UTF8);
    }

    private static String fetch(String url, String encoding) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (stub news parser)");
        if (c.getResponseCode() != 200) throw new Failure(502, "Fetching " + url + " gave " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return text(in.readAllBytes(), encoding);
        }
    }

    // RSS 2.0 of the page's article links: <a href> whose text reads as a headline (4+ words).
    private static byte[] articles(String pageUrl, String html) {
        StringBuilder items = new StringBuilder();
        Set<String> seen = new HashSet<>();
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            String title = m.group(2).replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (title.split(" ").length < 4) continue;
            try {
                String link = new URL(new URL(pageUrl), m.group(1).trim()).toString();
                if (seen.add(link)) items.append(item(esc(title), esc(link), null, null));
            } catch (Exception ignored) {
            }
        }
        if (items.length() == 0) throw new Failure(404, "No article links in " + pageUrl);
        Matcher t = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
        return rss(t.find() ? esc(t.group(1).trim()) : esc(pageUrl), esc(pageUrl), items);
    }

    // RSS of the data feeds' articles whose title or description holds every word of the query.
    private byte[] search(String q, String base) throws IOException {
        String[] words = q.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder items = new StringBuilder();
        Set<String> seen = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(data.resolve("feeds"))) {
            files = s.filter(f -> f.toString().endsWith(".xml")).sorted().toList();
        }
        for (Path f : files) {
            Matcher m = BLOCK.matcher(text(file("feeds/" + f.getFileName(), base), "utf-8"));
            while (m.find()) {
                String b = m.group(2), title = el(b, "title|news:title"), desc = el(b, "description|summary|content");
                String link = el(b, "link|loc");
                if (link == null) {
                    Matcher h = Pattern.compile("<link[^>]*?href=\"([^\"]+)\"").matcher(b);
                    link = h.find() ? h.group(1) : null;
                }
                String hay = (title + " " + desc).toLowerCase(Locale.ROOT);
                // An empty query or one matching no local article gives a channel with no items.
                // The live news search draws its results from its own index of current news
                // instead.
                if (title == null || link == null || q.isEmpty() || !Arrays.stream(words).allMatch(hay::contains) || !seen.add(link)) continue;
                items.append(item(title, link, el(b, "pubDate|published|updated|news:publication_date"), desc));
            }
        }
        return rss(esc(q) + " - news search", base + "rss/search?q=" + esc(q), items);
    }

    private static String el(String xml, String names) {
        Matcher m = Pattern.compile("(?s)<(" + names + ")(\\s[^>]*)?>(.*?)</\\1>").matcher(xml);
        return m.find() ? m.group(3).trim() : null;
    }

    private static String item(String title, String link, String date, String desc) {
        return "<item><title>" + title + "</title><link>" + link + "</link>"
                + (date != null ? "<pubDate>" + date + "</pubDate>" : "")
                + (desc != null ? "<description>" + desc + "</description>" : "") + "</item>\n";
    }

    private static byte[] rss(String title, String link, CharSequence items) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + title
                + "</title><link>" + link + "</link>\n" + items + "</channel></rss>\n").getBytes(UTF8);
    }

    private static String esc(String s) {
        return s.replaceAll("&(?![#\\w]+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String enc(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(UTF8));
    }

    private static String dec(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), UTF8);
        } catch (Exception e) {
            throw new Failure(400, "Not an encoded URL: " + s);
        }
    }

    // Value of a string member of a flat JSON object (null when absent or null).
    private static String json(String body, String key) {
        int i = body.indexOf("\"" + key + "\"");
        if (i < 0) return null;
        i = body.indexOf(':', i) + 1;
        while (Character.isWhitespace(body.charAt(i))) i++;
        if (body.charAt(i) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (i++; body.charAt(i) != '"'; i++) {
            char c = body.charAt(i);
            if (c == '\\') {
                c = body.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
