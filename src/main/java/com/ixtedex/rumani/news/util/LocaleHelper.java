/*
 * Applies a language code to a context. onAttach uses the code saved in Settings, and setLocale
 * saves a new code first; both end in updateResources.
 */
package com.ixtedex.rumani.news.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixtedex.rumani.news.Settings;

import java.util.Locale;

public class LocaleHelper {
    private LocaleHelper() {
    }

    public static Context onAttach(Context context) {
        return updateResources(context, new Settings(context).getChooseLanguageCode());
    }

    public static Context setLocale(Context context, String code) {
        new Settings(context).setChooseLanguageCode(code);
        return updateResources(context, code);
    }

    // Applies the language to the given context's resources and returns a context built for it.
    private static Context updateResources(Context context, String code) {
        Locale locale = new Locale(code);
        // This also changes the JVM's default locale, not only this context's.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Updates the passed context's resources in place and also returns a new configuration
        // context, so both carry the language.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
