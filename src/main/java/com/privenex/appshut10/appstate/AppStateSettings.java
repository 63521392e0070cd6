package com.privenex.appshut10.appstate;

import android.content.Context;

import com.privenex.appshut10.App;
import com.privenex.taflib.helpers.BasePrefsHelperHarmony;

/**
 * The app-state flags that the gate waits on.
 */
public class AppStateSettings extends BasePrefsHelperHarmony {

    // Set while the app state must be read again; the gate stays open until it is cleared.
    public static final String KEY_STATE_NEEDS_UPDATE = "stateNeedsUpdate";

    private static AppStateSettings sInstance;

    public AppStateSettings(Context context) {
        super(context);
    }

    /**
     * The instance is built on the first call from App.getContext(), so this needs App.onCreate to
     * have run. The method is synchronized so that concurrent first calls share one instance.
     */
    public static synchronized AppStateSettings i() {
        if (sInstance == null)
            sInstance = new AppStateSettings(App.getContext());
        return sInstance;
    }

    @Override
    protected String getSharedPreferencesName() {
        // This is the preferences file name. Changing it leaves flags stored under the old name
        // unread.
        return "appstate";
    }

    public boolean getStateNeedsUpdate() {
        return getBoolean(KEY_STATE_NEEDS_UPDATE, false);
    }
}
