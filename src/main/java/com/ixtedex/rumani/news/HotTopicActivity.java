/*
 * Shows one keyword's news. It reads the keyword from the intent, makes it the toolbar title and
 * hosts a DetailHotTopicFragment for it, while up navigation simply finishes the activity.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtedex.rumani.news.util.LocaleHelper;

/** Hosts DetailHotTopicFragment for the keyword in extra "HOT_TOPIC_KEY". */
public class HotTopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_topic);
        setSupportActionBar(findViewById(R.id.toolbar));
        String keyword = getIntent().getStringExtra("HOT_TOPIC_KEY");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(keyword);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.hot_topic_container, DetailHotTopicFragment.newInstance(keyword))
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources resolve against the context that LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
