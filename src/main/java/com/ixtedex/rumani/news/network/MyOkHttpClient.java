package com.ixtedex.rumani.news.network;

import com.ixtedex.rumani.news.DetailSitePageFragment;
import com.ixtedex.rumani.news.Model.Utitlites;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Downloads a page as a browser would: browser User-Agent, cookies kept per host (across redirects).
public class MyOkHttpClient {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.6723.84 Safari/537.36";
    private final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new DetailSitePageFragment.MyCookieJar()).build();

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
