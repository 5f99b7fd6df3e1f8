/*
 * WorkManager job that reads the topic names under "TOPICS_REMOVE_KEY" from its input data and
 * asks Firebase Messaging to unsubscribe from each one. The outcome of each request is logged.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class UnsubscribeWorker extends Worker {
    public UnsubscribeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.i("MyWorker", "UnsubscribeWorker Start()");
        Data inputData = getInputData();
        String[] topics_remove = inputData.getStringArray("TOPICS_REMOVE_KEY");
        for (String topic : topics_remove) {
            // Each request is asynchronous; its listener logs success or failure after doWork may
            // already have returned.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.i("MyWorker", "UnsubscribeWorker unsubscribeb topic: " + topic);
                            } else {
                                Log.i("MyWorker", "UnsubscribeWorker unsubscribe failed topic: " + topic);
                            }
                        }
                    });
        }
        Log.i("MyWorker", "UnsubscribeWorker Result.success()");
        // Reports success as soon as every request has been issued, without waiting for results,
        // so a failed unsubscribe never triggers a retry.
        return Result.success();
    }
}
