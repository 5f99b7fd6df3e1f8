/*
 * Shared base for the main screens. onCreate opens the database helper and settings, then queues a
 * background job that downloads the hot-trend RSS feed and, if it yields titled items, swaps them
 * in as the stored hot trends. The options menu reads from the same store. The hot trends entry
 * opens the first stored trend, and the hot topics entry asks for a keyword and records it as a
 * topic before opening it. Subclasses must call super.onCreate before touching databaseHelper or
 * settings, since both are assigned there.
 */
package com.ixtedex.rumani.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtedex.rumani.news.Model.FeedRSSParser;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.Model.Utitlites;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.network.APIService;
import com.ixtedex.rumani.news.network.NetworkClientString;
import com.ixtedex.rumani.news.util.LocaleHelper;
import com.ixtedex.rumani.news.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

/** The main screens' shared part: the options menu and the background refresh of the hot trends. */
public abstract class BaseMainActivity extends AppCompatActivity {

    /**
     * The opening tag is matched as "<" plus this text and the closing one as "</" plus it, so the
     * element is found only when its opening tag has no attributes.
     */
    private static final String TRAFFIC_TAG = "ht:approx_traffic>";
    protected DatabaseHelper databaseHelper;
    protected Settings settings;
    /**
     * A single worker thread keeps the network fetch and database writes off the UI thread, and
     * runs queued refreshes one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are set before the refresh is queued, because refreshHotTrends reads them on
        // the worker thread.
        databaseHelper = DatabaseHelper.getInstance(this);
        settings = new Settings(this);
        executorService.execute(this::refreshHotTrends);
    }

    /** Replaces the stored hot trends with the RSS items of the trend URL, only when the fetch gave items. */
    private void refreshHotTrends() {
        // With no configured trend URL the stored trends are left as they are.
        String url = settings.getHotTrendURLNew();
        if (TextUtils.isEmpty(url)) return;
        try {
            // Retrofit needs a base URL, so resolving "/" keeps the scheme, host and port and
            // drops path and query. For example, a feed under /trends/rss?geo=X gives just that
            // host's root with a trailing slash, while the full URL is still passed to the
            // request.
            String domain = HttpUrl.get(url).resolve("/").toString();
            // execute() blocks until the response arrives, which is why this runs on the executor;
            // body() is null for a non-success response.
            String xml = NetworkClientString.getRetrofit(domain).create(APIService.class).getStringResponse(url).execute().body();
            List<SiteItem> trends = new ArrayList<>();
            // Scans the raw text item by item instead of parsing XML; a null body gives -1, so the
            // loop never runs and nothing is replaced.
            int start = xml == null ? -1 : xml.indexOf("<item");
            while (start != -1) {
                // An item with no closing tag ends the scan, and any items before it are kept.
                int end = xml.indexOf("</item>", start);
                if (end == -1) break;
                // start + 6 skips "<item" plus one more character, so for "<item>" the part begins
                // right after the '>'.
                String part = Utitlites.SubString(xml, start + 6, end);
                String title = FeedRSSParser.ParserTitle(part);
                // Untitled items are dropped, so positions below stay consecutive among the kept
                // items.
                if (!TextUtils.isEmpty(title)) {
                    SiteItem trend = new SiteItem();
                    trend.setSiteID(DatabaseHelper.HOT_TREND_SITE_ID);
                    trend.setSiteItemName(title);
                    // The title doubles as the URL, so a trend is looked up by its text.
                    trend.setSiteItemURL(title);
                    // The approximate traffic value goes into the backup URL field.
                    int from = part.indexOf("<" + TRAFFIC_TAG);
                    int to = part.indexOf("</" + TRAFFIC_TAG);
                    // Empty when the opening tag is missing or the closing tag is missing or comes
                    // first (to is -1 or below from). Otherwise from + 19 skips the whole opening
                    // tag, so "<ht:approx_traffic>20,000+</ht:approx_traffic>" gives "20,000+".
                    trend.setSiteItemURLBackup(from == -1 || to < from ? ""
                            : Utitlites.SubString(part, from + TRAFFIC_TAG.length() + 1, to).trim());
                    // Zero-based order among the kept items, taken before the add.
                    trend.setPosition(trends.size());
                    trends.add(trend);
                }
                // Searching resumes after this item's closing tag, so a nested "<item" inside it
                // is not revisited.
                start = xml.indexOf("<item", end);
            }
            // An empty result keeps the previously stored trends, so a bad or empty fetch does not
            // wipe them.
            if (!trends.isEmpty()) {
                databaseHelper.DeleteAllHotTrend();
                for (SiteItem trend : trends) databaseHelper.InsertSiteItem(trend);
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL that HttpUrl.get rejects, is only logged;
            // if it happens before the delete, the stored trends are unchanged.
            Log.e("HotTrends", "refresh failed", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the first stored trend's name is passed on, as the start key.
        if (id == R.id.action_hot_trends) {
            List<SiteItem> trends = databaseHelper.getAllSiteItemByHotTrend();
            if (trends.isEmpty()) {
                Toast.makeText(this, R.string.no_hot_trend, Toast.LENGTH_SHORT).show();
            } else {
                Utils.CustomStartActivity(this, new Intent(this, DetailHotTrendActivity.class)
                        .putExtra("HOT_TREND_KEY", trends.get(0).getSiteItemName()));
            }
        } else if (id == R.id.action_hot_topics) {
            // The keyword is trimmed when OK is pressed, so a whitespace-only entry reaches
            // openHotTopic as empty.
            EditText input = new EditText(this);
            input.setHint(R.string.enter_keyword);
            input.setSingleLine();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.hot_topics)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openHotTopic(input.getText().toString().trim()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (id == R.id.action_add_newspapers) {
            // The flag and the currently selected country are passed so the picker works in adding
            // mode for that country.
            Utils.CustomStartActivity(this, new Intent(this, SelectNewspapersActivity.class)
                    .putExtra("ADD_NEWSPAPERS", true)
                    .putExtra("COUNTRY_CODE", settings.getCountryCodeSelected())
                    .putExtra("COUNTRY_NAME_KEY", settings.getCountryNameSelected()));
        } else if (id == R.id.action_settings) {
            Utils.CustomStartActivity(this, new Intent(this, UserSettingActivity.class));
        } else {
            // Unhandled items, such as home, go to the superclass, whose result is returned
            // instead of true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Keeps a new keyword as a topic site item, then shows its news. */
    private void openHotTopic(String keyword) {
        // An empty keyword shows a message and neither stores nor opens anything.
        if (keyword.isEmpty()) {
            Toast.makeText(this, R.string.empty_keyword, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean known = false;
        // The match is exact and case-sensitive, so "News" and "news" are stored as two topics,
        // while a repeated keyword is not inserted again but still opens.
        for (SiteItem topic : databaseHelper.getAllSiteItemByTopic()) {
            known |= keyword.equals(topic.getSiteItemName());
        }
        if (!known) {
            SiteItem topic = new SiteItem();
            topic.setSiteID(DatabaseHelper.HOT_TOPIC_SITE_ID);
            topic.setSiteItemName(keyword);
            topic.setSiteItemURL(keyword);
            databaseHelper.InsertSiteItem(topic);
        }
        Utils.CustomStartActivity(this, new Intent(this, HotTopicActivity.class).putExtra("HOT_TOPIC_KEY", keyword));
    }

    @Override
    protected void onDestroy() {
        // shutdown() stops new work but does not interrupt a refresh already running, which may
        // still finish writing the database.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity resolve against the context that LocaleHelper.onAttach
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
