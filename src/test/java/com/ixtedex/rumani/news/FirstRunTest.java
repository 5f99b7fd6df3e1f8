/*
 * Robolectric tests that walk the first-run path screen by screen. StartupActivity hands off to
 * the country list, a picked country opens its newspaper list, and Next imports the ticked papers
 * and opens the topic screen, where Save subscribes topics and opens the main screen. Each test
 * launches an activity and acts on its views. It then reads back the intent taken from
 * nextStarted, the rows in the DatabaseHelper singleton and the choices stored through Settings.
 * Background work is awaited with waitUntil and settle, not with fixed sleeps.
 */
package com.ixtedex.rumani.news;

import static com.ixtedex.rumani.news.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

public class FirstRunTest extends AppTestBase {
    /**
     * The intent a home-screen launcher sends, so StartupActivity is started as on a real app
     * launch.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * Fetched through getInstance on each call rather than kept in a field, so assertions read
     * whatever the screens under test have written.
     */
    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A new Settings over the application context on each call; tests use it to read the choices
     * the screens stored.
     */
    static Settings settings() {
        return new Settings(RuntimeEnvironment.getApplication());
    }

    /**
     * A null intent, or one without an explicit component, throws NullPointerException, so a
     * missing start fails the test at this call.
     */
    static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    // What the shown rows of the list show.
    static List<Object> rows(ListView list, Function<View, Object> f) {
        // Only children currently attached to the ListView are visited, so rows not laid out are
        // left out; with five newspapers on screen this yields five entries.
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(f.apply(list.getChildAt(i)));
        }
        return out;
    }

    static List<Object> ticks(ListView list) {
        // Maps each shown row to the checked state of its cbBox, for example five false values
        // before any tick.
        return rows(list, r -> ((CheckBox) r.findViewById(R.id.cbBox)).isChecked());
    }

    // A fresh install opens the country list.
    @Test
    public void firstLaunchOpensCountryList() {
        launch(StartupActivity.class, LAUNCHER);
        assertEquals(SelectCountryActivity.class.getName(), cls(nextStarted()));
        // The hand-off itself must import nothing: the site table stays empty until newspapers are
        // picked.
        assertEquals(0, db().CountAllSite());
    }

    // Picking a country lists its newspapers (modify 2 hidden); all / none tick and untick every row.
    @Test
    public void pickCountryListsNewspapersAndTicksAllOrNone() throws Exception {
        SelectCountryActivity countries = launch(SelectCountryActivity.class, new Intent());
        ListView list = countries.findViewById(R.id.listViewCountries);
        // Builds row 0's view from the adapter and clicks it at position 0; the extras asserted
        // next show that row is RO, Romania.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = nextStarted();
        assertEquals(SelectNewspapersActivity.class.getName(), cls(next));
        assertEquals("RO", next.getStringExtra("COUNTRY_CODE"));
        assertEquals("Romania", next.getStringExtra("COUNTRY_NAME_KEY"));
        // Launches the very intent the country list built, so COUNTRY_CODE and COUNTRY_NAME_KEY
        // reach the newspaper screen as in the app.
        SelectNewspapersActivity screen = (SelectNewspapersActivity) launch(next);
        // Waits for the adapter to be attached, then settle lets the list lay out the child rows
        // that rows and ticks read.
        assertTrue(waitUntil(() -> screen.listView.getAdapter() != null));
        settle();
        assertEquals(Arrays.asList("Gazeta Capitalei", "Jurnalul Ardealului", "Monitorul de Sud", "Cotidianul Local",
                "Observatorul"), rows(screen.listView, r -> ((TextView) r.findViewById(R.id.txtNewspapers)).getText().toString()));
        assertEquals(Arrays.asList(false, false, false, false, false), ticks(screen.listView));
        // The all box checks every shown row; the none box then unchecks them and also clears the
        // all box, which the final assertion checks.
        screen.cboxAll.performClick();
        settle();
        assertEquals(Arrays.asList(true, true, true, true, true), ticks(screen.listView));
        screen.cboxUnAll.performClick();
        settle();
        assertEquals(Arrays.asList(false, false, false, false, false), ticks(screen.listView));
        assertFalse(screen.cboxAll.isChecked());
    }

    // Next with nothing ticked alerts, stays and stores nothing.
    @Test
    public void nextWithNoneTickedAlertsAndStays() {
        SelectNewspapersActivity screen = openNewspapers("RO", new Intent());
        settle();
        // Calls the Next handler directly with a null View, so the test passes only if the handler
        // does not touch its argument.
        screen.onClickNext(null);
        settle();
        // The latest AlertDialog shown must carry the no_newspaper_selected text.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(screen.getString(R.string.no_newspaper_selected), alert.getMessage().toString());
        // No intent started, the activity not finishing, no site rows and no saved country
        // together show the refusal changed none of the checked state.
        assertNull(nextStarted());
        assertFalse(screen.isFinishing());
        assertEquals(0, db().CountAllSite());
        assertEquals("", settings().getCountryCodeSelected());
    }

    // Next imports the ticked newspapers, saves trends and country, opens the topics.
    @Test
    public void nextImportsTickedNewspapersAndOpensTopics() {
        // pickNewspapers ticks the two named papers and returns the intent started after Next.
        Intent topics = pickNewspapers(openNewspapers("RO", new Intent()), "Gazeta Capitalei", "Jurnalul Ardealului");
        assertEquals(NotificationTopicActivity.class.getName(), cls(topics));
        assertTrue(topics.hasExtra("SelectNewsPaper"));
        // Two sites but three site items, so one import can add more than one item for a
        // newspaper.
        assertEquals(2, db().getAllSite().size());
        assertEquals(3, db().getAllSiteItem().size());
        Settings s = settings();
        // The trend settings are polled because they are stored after the screen has moved on;
        // checks start once the topic parameters are filled.
        assertTrue(waitUntil(() -> !s.getHotTopicParamURL().isEmpty()));
        // The trend URL is the mock server's base URL plus trends/, the country code and .xml,
        // here trends/RO.xml.
        assertEquals(server.getBaseUrl() + "trends/RO.xml", s.getHotTrendURLNew());
        assertEquals("hl=ro&gl=RO&ceid=RO:ro", s.getHotTopicParamURL());
        assertEquals("RO", s.getCountryCodeSelected());
    }

    // Saving subscribes the ticked topics, UnsubscribeWorker drops the unticked one, main screen opens.
    @Test
    public void saveTopicsSubscribesTickedAndUnsubscribesUnticked() throws Exception {
        Intent topics = pickNewspapers(openNewspapers("RO", new Intent()), "Gazeta Capitalei");
        // A topic subscribed before the topic screen opens gives the save something to drop; its
        // absence from the final set shows UnsubscribeWorker removed it.
        FirebaseMessaging.getInstance().subscribeToTopic("news_ro_sport");
        NotificationTopicActivity screen = (NotificationTopicActivity) launch(topics);
        ListView list = screen.findViewById(R.id.listViewTopics);
        // Tapping row 2 changes that topic's tick before Save is pressed.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        screen.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals(MainActivity.class.getName(), cls(nextStarted()));
        WorkManager wm = WorkManager.getInstance(screen);
        // Polls WorkManager for work tagged with the UnsubscribeWorker class name until the first
        // entry is finished; the future's checked exceptions are rethrown unchecked because the
        // lambda cannot throw them.
        assertTrue(waitUntil(() -> {
            try {
                List<WorkInfo> w = wm.getWorkInfosByTag(UnsubscribeWorker.class.getName()).get();
                return !w.isEmpty() && w.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // A finished state also covers FAILED and CANCELLED, so SUCCEEDED is checked separately.
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfosByTag(UnsubscribeWorker.class.getName()).get().get(0).getState());
        assertEquals(new HashSet<>(Arrays.asList("news_ro_general", "news_ro_breaking", "news_ro_tech")),
                FirebaseMessaging.getInstance().getSubscribedTopics());
        assertEquals(3, db().getAllFCMTopic().size());
    }

    // A later launch shows the newest headline, counts itself, stays unpaid, opens the chosen layout.
    @Test
    public void laterLaunchShowsSplashCountsAndOpensChosenLayout() throws Exception {
        // firstRun completes setup for RO with one paper, so the StartupActivity launches below
        // are not first launches.
        firstRun("RO", "Gazeta Capitalei");
        FeedData feed = new FeedData();
        feed.setSiteItemID(db().getAllSiteItem().get(0).getID());
        feed.setTitle("Ultima ora");
        db().InsertFeedData(feed);
        Settings s = settings();
        int count = s.getLaunchAppCount();
        // Layout 0 must open CompactSiteActivity and 1 MainActivity; each launch adds one to the
        // count, so from a start of 1 it reads 2, then 3.
        for (int layout = 0; layout < 2; layout++) {
            s.setFullLayout(layout);
            StartupActivity start = launch(StartupActivity.class, LAUNCHER);
            assertEquals("Ultima ora", ((TextView) start.findViewById(R.id.txtInstructionText)).getText().toString());
            Intent main = nextStarted();
            assertEquals((layout == 0 ? CompactSiteActivity.class : MainActivity.class).getName(), cls(main));
            assertEquals(count + layout + 1, s.getLaunchAppCount());
            assertFalse(s.getIsAdsBlocked());
        }
    }

    // An unknown country ends in the error toast after three retries 2 s apart, one loading dialog left.
    @Test
    public void unknownCountryEndsInErrorAfterRetries() {
        // Uptime is taken before launch; 6000 ms is three retry gaps of 2000 ms each.
        long start = SystemClock.uptimeMillis();
        SelectNewspapersActivity screen = launch(SelectNewspapersActivity.class,
                new Intent().putExtra("COUNTRY_CODE", "MD").putExtra("COUNTRY_NAME_KEY", "Moldova"));
        String error = screen.getString(R.string.error_mess);
        // Waits until the latest toast text equals the error message, which the screen shows once
        // it gives up on MD.
        assertTrue(waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(SystemClock.uptimeMillis() - start >= 6000);
        // The adapter stays unset after the failure; counting only dialogs still showing catches
        // retries that each open a loading dialog without closing the last one.
        assertNull(screen.listView.getAdapter());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
