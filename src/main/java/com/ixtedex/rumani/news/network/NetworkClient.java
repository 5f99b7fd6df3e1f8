/*
 * Hands out one Retrofit client for the app's server. The client is cached in static fields and
 * built again whenever the base URL read from NativeEndpoints differs from the one it was built
 * with, so a changed system property takes effect on the next call.
 */
package com.ixtedex.rumani.news.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtedex.rumani.news.encypt.NativeEndpoints;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

// Retrofit for the app's server. Callbacks run on the main thread (Retrofit only detects Android on a device).
public class NetworkClient {
    /**
     * Posts each callback to the main looper through a new Handler; NetworkClientString reuses
     * this executor.
     */
    static final Executor MAIN_THREAD = r -> new Handler(Looper.getMainLooper()).post(r);
    private static Retrofit retrofit;
    private static String baseUrl;

    public static synchronized Retrofit getRetrofit(Context context) {
        String base = NativeEndpoints.getBaseHosting();
        if (retrofit == null || !base.equals(baseUrl)) {
            // Scalars is registered first, so Call<String> endpoints get the raw body and other
            // types fall through to Gson.
            retrofit = new Retrofit.Builder()
                    .baseUrl(base)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD)
                    .build();
            baseUrl = base;
        }
        return retrofit;
    }
}
