/*
 * Robolectric tests of the main screen's menu actions after a completed first run for Romania: Hot
 * trends, Hot topics and Add newspapers. Each test builds its state with firstRun and selects a
 * menu item through onOptionsItemSelected with a RoboMenuItem. It then checks the intent started,
 * the rows stored through the DatabaseHelper singleton and what the next screen shows. Helpers
 * turn stored items and adapter rows into plain string lists, so results compare directly with
 * asList.
 */
package com.ixtedex.rumani.news;

import static com.ixtedex.rumani.news.StartApp.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.Model.Site;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HotNewsTest extends AppTestBase {
    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Applies f to each item in order, for example site items to their names, giving a list
     * comparable with asList.
     */
    private static <T> List<String> map(List<T> items, Function<T, String> f) {
        List<String> out = new ArrayList<>();
        for (T t : items) out.add(f.apply(t));
        return out;
    }

    /**
     * Waits until the page's listFeed adapter has rows, then keeps the titles of rows with view
     * type 0 and skips the other types, so only article titles are compared.
     */
    private static List<String> news(Fragment page) {
        ListView list = page.getView().findViewById(R.id.listFeed);
        assertTrue(waitUntil(() -> list.getAdapter().getCount() > 0));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FeedData d = (FeedData) list.getAdapter().getItem(i);
            if (d.getViewType() == 0) out.add(d.getTitle());
        }
        return out;
    }

    /**
     * Selects the menu item, lets queued work run with settle, and returns whatever nextStarted
     * gives, the intent the menu started.
     */
    private static Intent menu(BaseMainActivity main, int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
        return nextStarted();
    }

    /**
     * Completes setup for RO with the given newspapers and launches the intent firstRun returns,
     * cast to BaseMainActivity.
     */
    private static BaseMainActivity main(String... names) throws Exception {
        return (BaseMainActivity) launch(firstRun("RO", names));
    }

    @Test // main screen refreshes trends; Hot trends opens the first one with its news
    public void hotTrendsOpenFirstTrendWithItsNews() throws Exception {
        Intent first = firstRun("RO", "Gazeta Capitalei");
        SiteItem old = new SiteItem();
        // A stale item stored under the hot-trend site before the main screen opens; the wait
        // below passes only when the list equals the four fetched trends, so the refresh must drop
        // Old rather than keep it.
        old.setSiteID(DatabaseHelper.HOT_TREND_SITE_ID);
        old.setSiteItemName("Old");
        db().InsertSiteItem(old);
        BaseMainActivity main = (BaseMainActivity) launch(first);
        List<String> names = asList("Bugetul", "Autostrada", "Dacia", "Cluj");
        // Trends arrive after the screen opens, so the stored names are polled until they match in
        // this order.
        assertTrue(waitUntil(() -> map(db().getAllSiteItemByHotTrend(), SiteItem::getSiteItemName).equals(names)));
        // Each trend's traffic figure sits in the URL backup field, for example 50.000+ for
        // Bugetul, and shows again in the page title as [50.000+]Bugetul.
        assertEquals(asList("50.000+", "20.000+", "10.000+", "5.000+"),
                map(db().getAllSiteItemByHotTrend(), SiteItem::getSiteItemURLBackup));
        Intent trend = menu(main, R.id.action_hot_trends);
        assertEquals(DetailHotTrendActivity.class.getName(), trend.getComponent().getClassName());
        assertEquals("Bugetul", trend.getStringExtra("HOT_TREND_KEY"));
        DetailHotTrendActivity screen = (DetailHotTrendActivity) launch(trend);
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("[50.000+]Bugetul", pager.getAdapter().getPageTitle(0).toString());
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_slidermenu)).getCheckedItemPosition());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(page instanceof DetailHotTrendFragment);
        assertEquals(asList("Parlamentul dezbate bugetul pentru sănătate", "Guvernul a aprobat bugetul pe anul viitor"), news(page));
        // The same intent with HOT_TREND_KEY Dacia, the third stored trend, puts both the pager
        // and the slider menu at index 2, so the key is matched to its stored position.
        screen = (DetailHotTrendActivity) launch(trend.putExtra("HOT_TREND_KEY", "Dacia"));
        pager = screen.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, ((ListView) screen.findViewById(R.id.list_slidermenu)).getCheckedItemPosition());
    }

    @Test // a keyword is kept as a topic and shows its news, once after a refresh too; an empty one is refused
    public void hotTopicShowsMatchingNewsAndRefusesEmpty() throws Exception {
        BaseMainActivity main = main("Gazeta Capitalei");
        // The second keyword is only spaces and must be refused, so just Trenurile is stored and
        // just one intent started.
        for (String keyword : new String[]{"Trenurile", "  "}) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_hot_topics));
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(keyword);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertEquals(main.getString(R.string.empty_keyword), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Trenurile"), map(db().getAllSiteItemByTopic(), SiteItem::getSiteItemName));
        // The first nextStarted is the topic screen for Trenurile; a second returns null, so the
        // blank keyword opened nothing.
        Intent topic = nextStarted();
        assertNull(nextStarted());
        assertEquals("Trenurile", topic.getStringExtra("HOT_TOPIC_KEY"));
        HotTopicActivity screen = (HotTopicActivity) launch(topic);
        Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.hot_topic_container);
        assertEquals(DetailHotTopicFragment.class, page.getClass());
        assertEquals(asList("Trenurile de noapte revin pe litoral"), news(page));
        // After the refresh the same single title is listed, so refreshed articles are not shown
        // twice.
        pullToRefresh(page.getView().findViewById(R.id.listFeed));
        assertEquals(asList("Trenurile de noapte revin pe litoral"), news(page));
    }

    @Test // Add newspapers imports more, keeps the saved country and returns to the main screen
    public void addNewspapersKeepsCountry() throws Exception {
        BaseMainActivity main = main("Gazeta Capitalei");
        Intent add = menu(main, R.id.action_add_newspapers);
        // Add newspapers passes ADD_NEWSPAPERS true and the saved country RO, which makes Next
        // return to MainActivity instead of the topic screen.
        assertTrue(add.getBooleanExtra("ADD_NEWSPAPERS", false));
        assertEquals("RO", add.getStringExtra("COUNTRY_CODE"));
        SelectNewspapersActivity screen = launch(SelectNewspapersActivity.class, add);
        assertTrue(waitUntil(() -> screen.listView.getAdapter() != null));
        Intent next = pickNewspapers(screen, "Jurnalul Ardealului");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Both papers are stored in import order and the saved country is still RO after the
        // second import.
        assertEquals(asList("Gazeta Capitalei", "Jurnalul Ardealului"), map(db().getAllSite(), Site::GetSiteName));
        assertEquals("RO", new Settings(main).getCountryCodeSelected());
    }
}
