/*
 * Hosts the settings fragment under a toolbar that has an up arrow, pads the root for the system
 * bars in edge-to-edge mode, and applies the saved language to this activity's resources.
 */
package com.ixtedex.rumani.news;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ixtedex.rumani.news.util.LocaleHelper;

import java.util.Locale;

public class UserSettingActivity extends AppCompatActivity {
    Activity activity;
    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        activity = this;
        settings = new Settings(activity);
        setContentView(R.layout.activity_settings);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_main), (v, windowInsets) -> {
            // Uses platform Insets via toPlatformInsets, which exists only from Q, matching the
            // version guards here.
            Insets systemBarsInsets = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return windowInsets;
        });
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // The action bar is non-null here because the toolbar was installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
        // Replaces the container content on every onCreate, so a recreated activity holds one
        // settings fragment rather than a stacked copy.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, new UserSettingsFragment())
                .commit();

        String langCode = settings.getChooseLanguageCode();
        // Runs after the views are built, so only resources looked up later pick up the language.
        setLocale(langCode);
    }

    /**
     * Saves the code through LocaleHelper, then edits this activity's own resource configuration
     * in place.
     */
    private void setLocale(String langCode) {
        LocaleHelper.setLocale(this, langCode);
        
        // Apply to current activity context
        Locale locale = new Locale(langCode);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow simply finishes, returning to whatever screen opened settings.
        finish();
        return true;
    }
}
