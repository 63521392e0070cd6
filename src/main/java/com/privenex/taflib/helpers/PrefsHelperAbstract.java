package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.Preference;

import com.privenex.taflib.types.WeakArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the preference stores: the typed puts, the preference summaries, the change listeners
 * with the thread they are called on, and the registered key types that import and export follow.
 */
public abstract class PrefsHelperAbstract {

    /**
     * These are the type codes for setPrefType. Import and export read and write each registered
     * key with the getter and put of its code.
     */
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_STRING = 4;

    protected Context mContext;
    protected HandlerThread mThread;
    /**
     * Listeners run on mThread through this handler, not on the thread that changed the value.
     */
    protected Handler mAsyncHandler;
    /**
     * Listeners are held weakly, so a listener that nothing else references stops getting
     * callbacks.
     */
    protected WeakArrayList<PrefsListener> mPrefsListeners;
    /**
     * Changes to these keys are stored but reach no listener.
     */
    protected List<String> mDisabledCallbackKeys;
    // Key to type code, filled by setPrefType.
    protected Map<String, Integer> mPrefKeys = new HashMap<>();

    protected abstract Context getContext();

    public abstract void put(String key, boolean val);

    public abstract void put(String key, int val);

    public abstract void put(String key, float val);

    public abstract void put(String key, long val);

    public abstract void put(String key, String val);

    public abstract boolean updatePreferenceSummary(Context context, Preference pref, String key);

    public abstract boolean updatePreferenceSummary(Context context, androidx.preference.Preference pref, String key);

    public abstract void bindPreferenceToChangeListener(Preference preference, Preference.OnPreferenceChangeListener listener);
}
