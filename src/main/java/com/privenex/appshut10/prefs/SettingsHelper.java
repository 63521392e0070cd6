package com.privenex.appshut10.prefs;

import android.content.Context;

import com.privenex.appshut10.App;
import com.privenex.taflib.helpers.BasePrefsHelperHarmony;

/**
 * The app's settings.
 */
public class SettingsHelper extends BasePrefsHelperHarmony {

    // The in-app language as a language code; empty follows the device.
    public static final String KEY_PREF_LANGUAGE = "language";

    private static SettingsHelper sInstance;

    public SettingsHelper(Context context) {
        super(context);
    }

    /**
     * The instance is built on the first call from App.getContext(), so this needs App.onCreate to
     * have run.
     */
    public static synchronized SettingsHelper i() {
        if (sInstance == null)
            sInstance = new SettingsHelper(App.getContext());
        return sInstance;
    }

    @Override
    protected String getSharedPreferencesName() {
        return "settings";
    }

    public String getLanguage() {
        // The default is empty, which LocaleContextWrapper.wrap takes as keeping the device
        // language.
        return getString(KEY_PREF_LANGUAGE, "");
    }
}
