/*
 * A screen of notification topics with checkboxes, built from two resource arrays matched by
 * index. onCreate ticks the stored topics, or every topic on a first setup, and keeps a snapshot
 * of what was ticked. save rewrites the fcm_topic table to the ticked topics and subscribes each
 * one. It also queues UnsubscribeWorker with the topics that were unticked since the screen
 * opened. When the screen was reached with SelectNewsPaper, save then restarts the app into the
 * main screen chosen by the layout setting.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.Model.FCMTopic;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.util.LocaleHelper;
import com.ixtedex.rumani.news.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationTopicActivity extends AppCompatActivity {
    private ListView listView;
    /**
     * Parallel arrays: index i of names and of codes is one topic. Loops run over codes.length, so
     * names must be at least as long.
     */
    private String[] names, codes;
    /**
     * The ticked state as of the end of onCreate. save compares against it to find topics that
     * were unticked.
     */
    private SparseBooleanArray tickedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_topic);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        names = getResources().getStringArray(R.array.topic_names);
        codes = getResources().getStringArray(R.array.topic_codes);
        listView = findViewById(R.id.listViewTopics);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        Set<String> stored = new HashSet<>();
        for (FCMTopic topic : DatabaseHelper.getInstance(this).getAllFCMTopic()) {
            stored.add(topic.getTopicCode());
        }
        // On a first setup (reached from the newspapers screen, nothing stored) every topic is ticked.
        boolean tickAll = stored.isEmpty() && getIntent().hasExtra("SelectNewsPaper");
        for (int i = 0; i < codes.length; i++) {
            // Row i of the list is ticked from codes[i], which relies on the adapter rows
            // following the same order as codes.
            listView.setItemChecked(i, tickAll || stored.contains(codes[i]));
        }
        // getCheckedItemPositions returns the list's own array, which keeps changing as the user
        // ticks. Without the clone, the snapshot would follow the live state and the removed list
        // in save would always come out empty.
        tickedBefore = listView.getCheckedItemPositions().clone();

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // The table is emptied and then refilled with only the ticked topics, so after save it
        // matches the list exactly.
        db.DeleteAllFCMTopic();
        List<String> removed = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            if (listView.isItemChecked(i)) {
                db.InsertFCMTopic(new FCMTopic(names[i], codes[i]));
                // Every ticked topic is subscribed again, including those that were already
                // subscribed.
                FirebaseMessaging.getInstance().subscribeToTopic(codes[i]);
            } else if (tickedBefore.get(i)) {
                removed.add(codes[i]);
            }
        }
        Data data = new Data.Builder().putStringArray("TOPICS_REMOVE_KEY", removed.toArray(new String[0])).build();
        // The worker is enqueued even when removed is empty.
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(UnsubscribeWorker.class).setInputData(data).build());

        if (getIntent().hasExtra("SelectNewsPaper")) {
            // A layout value of 0 leads to CompactSiteActivity, and any other value, including the
            // default 1, leads to MainActivity.
            Class<?> main = new Settings(this).getFullLayout() == 0 ? CompactSiteActivity.class : MainActivity.class;
            Intent intent = new Intent(this, main);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the setup
            // screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Utils.CustomStartActivity(this, intent);
        }
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
