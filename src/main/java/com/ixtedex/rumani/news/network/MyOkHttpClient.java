package com.ixtedex.rumani.news.network;

import com.ixtedex.rumani.news.Model.Utitlites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Downloads a page as a browser would: browser User-Agent, cookies kept per host (across redirects).
public class MyOkHttpClient {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.6723.84 Safari/537.36";
    private final Map<String, List<Cookie>> cookies = new HashMap<>();
    private final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            cookies.put(url.host(), list);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> list = cookies.get(url.host());
            return list != null ? list : new ArrayList<>();
        }
    }).build();

    // The body decoded in the given encoding (or the one its XML declaration names); null on failure.
    public String DownloadFeed(String url, String encoding) {
        try (Response response = client.newCall(new Request.Builder().url(url).header("User-Agent", USER_AGENT).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return Utitlites.convertStreamToString(response.body().byteStream(), encoding);
        } catch (Exception e) {
            return null;
        }
    }
}
