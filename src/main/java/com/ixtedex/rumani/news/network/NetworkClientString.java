package com.ixtedex.rumani.news.network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

// Retrofit returning plain text from the given domain. When the system property "rumani.newsSearch"
// (e.g. "http://127.0.0.1:8080/") is set, requests to the domain's host go to that address instead.
public class NetworkClientString {

    public static Retrofit getRetrofit(String domain) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        String target = System.getProperty("rumani.newsSearch");
        if (target != null && !target.isEmpty()) {
            HttpUrl to = HttpUrl.get(target);
            String host = HttpUrl.get(domain).host();
            client.addInterceptor(chain -> {
                Request request = chain.request();
                if (request.url().host().equals(host)) {
                    HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            });
        }
        return new Retrofit.Builder()
                .baseUrl(domain)
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(NetworkClient.MAIN_THREAD)
                .build();
    }
}
