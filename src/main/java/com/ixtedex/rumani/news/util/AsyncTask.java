package com.ixtedex.rumani.news.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Minimal replacement for the deprecated android.os.AsyncTask.
public abstract class AsyncTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    // onPreExecute runs on the caller's thread, doInBackground on a pool thread, onPostExecute on the main thread.
    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            handler.post(() -> onPostExecute(result));
        });
    }
}
