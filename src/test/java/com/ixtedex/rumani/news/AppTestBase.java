package com.ixtedex.rumani.news;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Starts the host as StartApp does before each test, and resets what lives across tests after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void startHost() throws Exception {
        StartApp.startHost();
    }

    @After
    public void stopHost() {
        for (ActivityController<?> controller : StartApp.launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
        StartApp.launched.clear();
        StartApp.settle();
        StartApp.server.stop();
        DatabaseHelper.resetInstance();
        WorkManagerImpl.setDelegate(null);
        Glide.tearDown();
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Locale.setDefault(Locale.US);
    }

    /** Pulls a list to refresh, as the user does, and waits until the refresh has ended. */
    static void pullToRefresh(View list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        assertTrue(StartApp.waitUntil(() -> !swipe.isRefreshing()));
        StartApp.settle();
    }

    /** The newspapers screen for a country, loaded from the stand-in server. */
    static SelectNewspapersActivity openNewspapers(String country, Intent intent) {
        intent.putExtra("COUNTRY_CODE", country).putExtra("COUNTRY_NAME_KEY", country);
        SelectNewspapersActivity screen = StartApp.launch(SelectNewspapersActivity.class, intent);
        assertTrue(StartApp.waitUntil(() -> screen.listView.getAdapter() != null));
        return screen;
    }

    /** Ticks the named newspapers, presses Next and waits for the screen that the app opens next. */
    static Intent pickNewspapers(SelectNewspapersActivity screen, String... names) {
        List<String> wanted = Arrays.asList(names);
        ListView list = screen.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.txtNewspapers)).getText().toString();
            ((CheckBox) row.findViewById(R.id.cbBox)).setChecked(wanted.contains(name));
        }
        screen.onClickNext(null);
        Intent[] next = new Intent[1];
        assertTrue(StartApp.waitUntil(() -> (next[0] = StartApp.nextStarted()) != null));
        return next[0];
    }

    /** A whole first run through the app's screens: the newspapers, then the topics saved as they come. */
    static Intent firstRun(String country, String... names) throws Exception {
        Intent topics = pickNewspapers(openNewspapers(country, new Intent()), names);
        NotificationTopicActivity topicScreen = (NotificationTopicActivity) StartApp.launch(topics);
        topicScreen.findViewById(R.id.btnSave).performClick();
        StartApp.settle();
        Intent main = StartApp.nextStarted();
        assertNotNull(main);
        return main;
    }
}
