package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources are in a given language, for an in-app language setting.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty or null language keeps the context's own.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (language != null && !language.isEmpty()) {
            // The current configuration is copied, so only the locale changes and the base
            // context's own configuration is left as it was.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(new Locale(language));
            context = context.createConfigurationContext(config);
        }
        // The context is wrapped even when no language is set, so callers always get the same
        // type.
        return new LocaleContextWrapper(context);
    }
}
