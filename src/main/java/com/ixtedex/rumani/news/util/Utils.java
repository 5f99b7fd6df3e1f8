/*
 * Holds static helpers for starting and leaving activities with slide animations, choosing the
 * app's night mode from a stored setting, and turning on StrictMode. setAutoDarkMode reads the
 * preference from Settings on each call and changes AppCompat's process-wide default night mode
 * only when it differs from the current one. The version-check methods feed enableStrictMode's
 * branches.
 */
package com.ixtedex.rumani.news.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixtedex.rumani.news.R;
import com.ixtedex.rumani.news.Settings;

import java.util.Calendar;

public class Utils {

    private Utils() {
        // Private constructor to prevent instantiation
    }

    /**
     * Passes the framework's slide-in-left/slide-out-right pair as the launch options bundle; any
     * exception, such as ActivityNotFoundException, is swallowed, so the caller cannot tell
     * whether the activity started.
     */
    public static void CustomStartActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent, ActivityOptions.makeCustomAnimation(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right).toBundle());
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * overridePendingTransition affects the transition that is about to run, so this belongs right
     * after finish() or a startActivity call.
     */
    public static void ApplyExitActivityAnimation(Activity activity) {

        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Setting 0 is automatic, 1 forces dark and 2 forces light; any other value leaves the current
     * mode unchanged.
     */
    public static void setAutoDarkMode(Context context) {
    Settings appSettings = new Settings(context);
    int setting = appSettings.getDarkTheme();

    // Get current app mode
    int currentMode = AppCompatDelegate.getDefaultNightMode();
    Log.d("ThemeDebug", "Current mode: " + currentMode + ", Setting: " + setting);

    switch (setting) {
        case 0: // Automatic based on time/battery
            // Check battery status
            android.os.PowerManager powerManager =
                    (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager counts as not in power-save mode rather than failing.
            boolean isPowerSaveMode =
                    powerManager != null &&
                            powerManager.isPowerSaveMode();

            // Check time of day (simple example)
            Calendar calTime = Calendar.getInstance();
            int hour = calTime.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY runs from 0 to 23, so night covers 19:00 to 05:59: hour 18 stays light,
            // 19 and 5 are dark, and 6 is light.
            boolean isNightTime = hour > 18 || hour < 6;

            // Apply automatic dark mode if either condition is true
            boolean shouldUseDarkMode = isPowerSaveMode || isNightTime;

            // Only change mode if it needs to be changed
            if (shouldUseDarkMode && currentMode != AppCompatDelegate.MODE_NIGHT_YES) {
                Log.d("ThemeDebug", "Setting to NIGHT mode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (!shouldUseDarkMode && currentMode != AppCompatDelegate.MODE_NIGHT_NO) {
                Log.d("ThemeDebug", "Setting to LIGHT mode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            break;

        case 1: // Always dark mode
            // Only change if needed
            if (currentMode != AppCompatDelegate.MODE_NIGHT_YES) {
                Log.d("ThemeDebug", "Setting to NIGHT mode (always)");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            break;

        case 2: // Always light mode
            // Only change if needed
            if (currentMode != AppCompatDelegate.MODE_NIGHT_NO) {
                Log.d("ThemeDebug", "Setting to LIGHT mode (always)");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            break;
    }
}

    /**
     * Each of these version checks returns true whatever device it runs on, so every branch they
     * guard is taken.
     */
    public static boolean hasJellyBean() {
        return true;
    }

    public static boolean hasKitKat() {
        return true;
    }


    public static boolean hasGingerbread() {
        return true;
    }

    public static boolean hasHoneycomb() {
        return true;
    }

    public static boolean hasHoneycombMR1() {
        return true;
    }

    public static boolean hasFroyo() {
        return true;
    }

    /**
     * Thread and VM policies both detect everything and log violations, and the thread policy also
     * flashes the screen. The thread policy covers only the thread that calls this, so it should
     * be called from the main thread.
     */
    public static void enableStrictMode() {
        if (Utils.hasGingerbread()) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog();

            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog();


            if (Utils.hasHoneycomb()) {
                threadPolicyBuilder.penaltyFlashScreen();
            }

            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());

        }
    }


}
