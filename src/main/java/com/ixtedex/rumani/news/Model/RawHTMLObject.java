package com.ixtedex.rumani.news.Model;

// Request body serialised by Gson as {"url": .., "html": ..}.
public class RawHTMLObject {
    private final String url;
    private final String html;

    public RawHTMLObject(String url, String html) {
        this.url = url;
        this.html = html;
    }
}
