package com.ixtedex.rumani.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command: does the host's part of a phone. It starts the stand-in server on localhost, points the
 * app at it, creates the content providers that Android creates at process start, launches StartupActivity
 * as the launcher does and prints each screen the app opens (its name and the texts it shows) until the app
 * waits for the user. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static StubServer server;
    public static final List<ActivityController<?>> launched = new ArrayList<>();

    @Test
    public void start() throws Exception {
        startHost();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = launch(StartupActivity.class, intent);
            while (screen != null) {
                System.out.println("== " + screen.getClass().getSimpleName() + " ==");
                for (String text : texts(screen.getWindow().getDecorView())) {
                    System.out.println("   " + text);
                }
                Intent next = nextStarted();
                screen = next == null ? null : launch(next);
            }
            System.out.println("== waiting for the user ==");
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in server, points the app at it and initialises what the manifest's providers do. */
    public static void startHost() throws Exception {
        server = StubServer.start(0);
        System.setProperty("rumani.hosting", server.getBaseUrl());
        System.setProperty("rumani.newsSearch", server.getBaseUrl());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixtedex.rumani.news.androidx-startup");
    }

    public static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
        launched.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper and lets background work finish, until nothing has happened for a while. */
    public static void settle() {
        long[] quietSince = {System.currentTimeMillis()};
        waitUntil(() -> {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] >= 800;
        });
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static boolean waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The texts that a screen shows, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
