/*
 * Lists countries from two resource arrays matched by index. A tap opens SelectNewspapersActivity
 * with that country's code and name. When the screen was started with CHANGE_COUNTRY_KEY set to
 * true, the tap first unsubscribes every stored topic and empties the database.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.Model.FCMTopic;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.util.LocaleHelper;
import com.ixtedex.rumani.news.util.Utils;

public class SelectCountryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Parallel arrays: position p in both names one country. Rows are built from names, so
        // codes must have at least as many entries.
        String[] names = getResources().getStringArray(R.array.country_names);
        String[] codes = getResources().getStringArray(R.array.country_codes);
        ListView listView = findViewById(R.id.listViewCountries);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position is the tapped row, which is used as the index into both arrays.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Changing the country starts over: topics unsubscribed and every table cleared, so the
            // newspapers screen sets the new country up like a first run.
            if (getIntent().getBooleanExtra("CHANGE_COUNTRY_KEY", false)) {
                DatabaseHelper db = DatabaseHelper.getInstance(this);
                // The unsubscribes must come before clearAllTables, because the topic codes are
                // read from fcm_topic and clearAllTables empties it.
                for (FCMTopic topic : db.getAllFCMTopic()) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.getTopicCode());
                }
                // This removes sites, items, feeds and topics in one transaction. Settings in
                // SharedPreferences, such as the selected country, stay as they were.
                db.clearAllTables();
            }
            Intent intent = new Intent(this, SelectNewspapersActivity.class);
            intent.putExtra("COUNTRY_CODE", codes[position]);
            intent.putExtra("COUNTRY_NAME_KEY", names[position]);
            // This activity is not finished, so Back from the newspapers screen returns to the
            // country list.
            Utils.CustomStartActivity(this, intent);
        });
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
