package com.ixtedex.rumani.news;

import static com.ixtedex.rumani.news.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadNewspaperTest extends AppTestBase {
    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static MainActivity open(String... names) throws Exception {
        return (MainActivity) launch(firstRun("RO", names));
    }

    private static ListView page(MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(i);
        settle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView().findViewById(R.id.listFeed);
    }

    private static List<FeedData> rows(ListView l) {
        List<FeedData> out = new ArrayList<>();
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) out.add((FeedData) l.getAdapter().getItem(i));
        return out;
    }

    private static List<String> titles(List<FeedData> rows) {
        List<String> out = new ArrayList<>();
        for (FeedData f : rows) if (f.getViewType() == 0) out.add(f.getTitle());
        return out;
    }

    private static List<String> stored(int item) {
        return titles(db().getFeedDatabySiteItemID(db().getAllSiteItem().get(item).getID()));
    }

    private static ListView loaded(MainActivity main, int i, int n) {
        ListView l = page(main, i);
        assertTrue(waitUntil(() -> titles(rows(l)).size() == n));
        return l;
    }

    // Pages in item order; a page shows and stores its articles, and shows them from the database when opened again.
    @Test
    public void mainScreenPagesItemsAndKeepsArticles() throws Exception {
        MainActivity main = open("Gazeta Capitalei", "Jurnalul Ardealului");
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.add("" + pager.getAdapter().getPageTitle(i));
        assertEquals(Arrays.asList("Actualitate", "Sport", "Jurnalul Ardealului"), pages);
        List<String> shown = titles(rows(loaded(main, 0, 16)));
        assertEquals("Guvernul a aprobat bugetul pe anul viitor", shown.get(0));
        assertEquals(shown, stored(0));
        server.stop();
        assertEquals(shown, titles(rows(page(launch(MainActivity.class, new Intent()), 0))));
    }

    // RSS, Atom, ISO-8859-2 RSS, sitemap, an HTML page via the server's parser, a direct site via api/Feeds.
    @Test
    public void downloadChainStoresEveryKindOfFeed() throws Exception {
        MainActivity main = open("Gazeta Capitalei", "Jurnalul Ardealului", "Monitorul de Sud", "Cotidianul Local", "Observatorul");
        int[] counts = {16, 4, 4, 3, 4, 3};
        String[] want = {"Ploi & vânt puternic în vestul țării", "Maratonul Bucureștiului bate recordul de participanți",
                "Ştiri din Cluj: primăria anunţă noi parcări", "Dunărea scade sub cota de alertă",
                "Piața agroalimentară se redeschide luni dimineață", "Exporturile de grâu ating un nivel record"};
        for (int i = 0; i < counts.length; i++) {
            int n = counts[i], item = i;
            page(main, i);
            waitUntil(() -> stored(item).size() >= n);
            assertEquals(n, stored(i).size());
            assertTrue(stored(i) + "", stored(i).contains(want[i]));
        }
    }

    // Pull to refresh downloads again and neither stores nor shows an article (one with a relative link among them)
    // or an ad twice, also when it brings a new article after the ads have landed between stored rows;
    // a pull before the page has read its row from the database only ends the refresh.
    @Test
    public void pullToRefreshAddsNoArticleOrAdTwice() throws Exception {
        MainActivity main = open("Jurnalul Ardealului");
        ListView l = loaded(main, 0, 4);
        long before = db().getAllSiteItem().get(0).getLoadedTime();
        pullToRefresh(l);
        assertTrue(db().getAllSiteItem().get(0).getLoadedTime() > before);
        assertEquals(4, stored(0).size());
        assertEquals(stored(0), titles(rows(l)));
        db().getWritableDatabase().delete("feed", "link LIKE ?", new String[]{"%/a/ja4"});
        ListView again = loaded(launch(MainActivity.class, new Intent()), 0, 3);
        assertTrue(waitUntil(() -> types(again).equals("000111111111")));
        pullToRefresh(again);
        assertEquals(4, stored(0).size());
        assertEquals("0000111111111", types(again));
        ListView early;
        synchronized (db()) { // the page's background read waits for the database
            early = page(launch(MainActivity.class, new Intent()), 0);
            pullToRefresh(early);
        }
        assertTrue(waitUntil(() -> titles(rows(early)).size() == 4));
    }

    // Ad rows after the 6th article and the 15th; the ads left over go after the last article.
    @Test
    public void nativeAdsAfterSixthArticleThenEveryNine() throws Exception {
        ListView l = loaded(open("Gazeta Capitalei"), 0, 16);
        String want = "0000001000000000101111111";
        waitUntil(() -> types(l).equals(want));
        assertEquals(want, types(l));
    }

    private static String types(ListView l) {
        StringBuilder s = new StringBuilder();
        for (FeedData f : rows(l)) s.append(f.getViewType());
        return s.toString();
    }

    // The compact list opens the main screen on the tapped newspaper's first page.
    @Test
    public void compactListOpensNewspaperPage() throws Exception {
        new Settings(RuntimeEnvironment.getApplication()).setFullLayout(0);
        CompactSiteActivity compact = (CompactSiteActivity) launch(firstRun("RO", "Gazeta Capitalei", "Jurnalul Ardealului"));
        ListView list = compact.findViewById(R.id.listCompactSite);
        list.performItemClick(null, 1, 1);
        settle();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("POSITION", -1));
        ViewPager pager = launch(next).findViewById(R.id.pager);
        assertEquals("Jurnalul Ardealului", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    // A tapped article opens the quick read dialog (its button the link) or, with quick read off, the browser.
    @Test
    public void tappedArticleOpensQuickReadOrBrowser() throws Exception {
        ListView l = loaded(open("Jurnalul Ardealului"), 0, 4);
        FeedData first = rows(l).get(0);
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setIsQuickRead(true);
        l.getAdapter().getView(0, null, l).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getTitle(), shadowOf(dialog).getTitle());
        assertEquals(first.getDescription(), shadowOf(dialog).getMessage());
        assertNull(nextStarted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertBrowser(first.getLink());
        settings.setIsQuickRead(false);
        l.getAdapter().getView(0, null, l).performClick();
        settle();
        assertBrowser(first.getLink());
    }

    private static void assertBrowser(String link) {
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }
}
