/*
 * Builds a context whose resources resolve in the given language code, for a screen to use as its
 * base context.
 */
package com.daldario.chat.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives the chat screen a context in the plug-in's language ("es" or "en").
 */
public class LocaleHelper {

    public static Context onAttach(Context context, String language) {
        Locale locale = new Locale(language);
        // Also replaces the process-wide default Locale, so every later Locale.getDefault() call
        // in the app sees this language too.
        Locale.setDefault(locale);
        // Copies the current configuration so the original context's resources are left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
