package com.privenex.appshut10;

import android.app.Application;
import android.content.Context;

import com.privenex.appshut10.prefs.SettingsHelper;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LocaleContextWrapper;

public class App extends Application {

    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything builds the settings or app-state singletons, since their i() methods
        // read getContext and would get null before this line runs.
        sInstance = this;
        Gtaf.init(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * The app's context in the language chosen in the settings.
     */
    public static Context getLocalizedContext() {
        return LocaleContextWrapper.wrap(getContext(), settings().getLanguage());
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i();
    }
}
