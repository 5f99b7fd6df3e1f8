package com.ixtedex.rumani.news.network;

import com.ixtedex.rumani.news.Model.RawHTMLObject;
import com.ixtedex.rumani.news.Model.SitesSource;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

// Encoded URLs are Utitlites.EncryptionString2 of the address.
public interface APIService {
    @GET("api/Sites/{country}")
    Call<SitesSource> getSiteListByCountry(@Path("country") String country);

    // Body: "<trend feed url>*&<news search parameters>".
    @GET("api/HotTrend/{country}")
    Call<String> getHotTopicAndHotTrendParam(@Path("country") String country);

    @GET
    Call<String> getStringResponse(@Url String url);

    // RSS of the article links found on the site's home page.
    @GET("api/Scrapper/{url}")
    Call<String> getScrapperFeed(@Path("url") String encodedUrl);

    // RSS of the article links found on the page, read in the given encoding.
    @GET("api/Parser/{url}/{encoding}")
    Call<String> getParserFromUrl(@Path("url") String encodedUrl, @Path("encoding") String encoding);

    // RSS of the article links in the posted page.
    @POST("api/Feeds/Parse")
    Call<String> parseFeedFromRawHTML(@Body RawHTMLObject rawHTMLObject);
}
