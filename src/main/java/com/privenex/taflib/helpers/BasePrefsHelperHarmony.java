/*
 * Wraps a named preferences store obtained from Harmony with typed getters and setters, tag-scoped
 * keys, change notifications and copying to and from other stores. The constructor runs init,
 * which starts a background HandlerThread, creates the listener and disabled-key lists, then opens
 * the store and registers a change listener. Every accessor first calls prefsAvailable, which
 * retries opening the store while it is still null. Store changes go to notifyListeners, which
 * skips keys disabled with disableCallbackForKey and posts each PrefsListener callback to the
 * background thread. Tagged keys are stored as tag + ":" + key, and import and export copy only
 * keys whose type was registered with setPrefType.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.preference.SeekBarPreference;

import com.frybits.harmony.Harmony;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BasePrefsHelperHarmony extends PrefsHelperAbstract {

    public static String TAG = BasePrefsHelperHarmony.class.getSimpleName();

    /**
     * Null until initPrefs succeeds, which is why each accessor goes through prefsAvailable before
     * touching it.
     */
    protected SharedPreferences mPrefs;
    /**
     * One editor, created with the store and reused by every put; each put commits at once, so no
     * edits stay pending between calls.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Kept in a field so the registered listener stays referenced for as long as this helper
     * lives.
     */
    PreferenceChangeListenerImpl mPreferenceChangeListener;

    /**
     * Called from the constructor through init, before subclass field initializers have run, so
     * implementations must not depend on subclass instance fields.
     */
    protected abstract String getSharedPreferencesName();


    public BasePrefsHelperHarmony(Context context) {
        // A null context falls back to Gtaf.getContext(); otherwise only the application context
        // is kept, not the passed one.
        if(context == null)
            mContext = Gtaf.getContext();
        else
            mContext = context.getApplicationContext();

        init();
    }

    protected void init() {
        // The background handler and both lists are created before the store is opened, so change
        // callbacks, which read the lists and post to the handler, find them in place.
        startThreads();
        mPrefsListeners = new WeakArrayList<>();
        mDisabledCallbackKeys = new ArrayList<>();
        initPrefs();
    }

    public void initialize() {
    }

    protected void onCreate(int count) {}

    private void startThreads() {
        // Listener callbacks run on this thread's looper, off the thread that changed the
        // preference.
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
    }

    void initPrefs() {
        try {
            // Returning early keeps repeated calls from prefsAvailable from opening the store
            // twice or registering a second listener.
            if(mPrefs != null)
                return;

            mPrefs = Harmony.getSharedPreferences(mContext, getSharedPreferencesName());
            mEditor = mPrefs.edit();

            mPreferenceChangeListener = new PreferenceChangeListenerImpl();

            mPrefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        }catch (Exception e){
            LogHelper.logXSilent(e);
        }
    }


    /**
     * Duplicates are kept out of the list, so a single enableCallbackForKey call is enough to
     * remove the key again.
     */
    protected void disableCallbackForKey(String key) {
        if (!mDisabledCallbackKeys.contains(key))
            mDisabledCallbackKeys.add(key);
    }

    protected void enableCallbackForKey(String key) {
        if (mDisabledCallbackKeys.contains(key))
            mDisabledCallbackKeys.remove(key);
    }


    class PreferenceChangeListenerImpl implements SharedPreferences.OnSharedPreferenceChangeListener {


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            notifyListeners(key);
        }
    };

    public void addPrefsListener(PrefsListener listener) {

        // Adding and removing lock the same list that notifyListeners holds while iterating, so
        // the list is not changed in the middle of a notification loop.
        synchronized (mPrefsListeners) {
            mPrefsListeners.addUnique(listener);
        }
    }

    public void removePrefsListener(PrefsListener listener) {

        synchronized (mPrefsListeners) {
            mPrefsListeners.remove(listener);
        }
    }

    public void notifyListeners(String key) {
        // A disabled key is dropped here, before any listener is reached.
        if (mDisabledCallbackKeys.contains(key))
            return;

        synchronized (mPrefsListeners) {
            for (final PrefsListener listener : mPrefsListeners) {
                if (mAsyncHandler != null) {
                    // Each listener gets its own Runnable, so callbacks run later on the
                    // background thread in posting order; without a handler no callback is made.
                    mAsyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPrefChanged(key);
                        }
                    });
                }
            }
        }
    }



    public String getString(String key, String val) {
        // Each getter returns the caller's default when the store could not be opened.
        if (!prefsAvailable()) return val;

        return mPrefs.getString(key,val );
    }


    public int getInt(String key, int val) {
        if (!prefsAvailable()) return val;

        return mPrefs.getInt(key,val );
    }

    public boolean getBoolean(String key, boolean val) {
        if (!prefsAvailable()) return val;

        return mPrefs.getBoolean(key,val);
    }

    public float getFloat(String key, float val) {
        if (!prefsAvailable()) return val;

        return mPrefs.getFloat(key,val);
    }

    public long getLong(String key, long val) {
        if (!prefsAvailable()) return val;

        return mPrefs.getLong(key,val);
    }

    public void put(String key, boolean val) {
        if (!prefsAvailable()) return;

        // contains is checked first so a value equal to the comparison default is still written
        // when the key is absent: with no stored key, put(key, false) commits even though
        // getBoolean would already return false; with a stored equal value the synchronous commit
        // is skipped.
        if (contains(key) && getBoolean(key, false) == val) return;

        try {
            // commit writes on the calling thread; an exception is logged and the value is not
            // stored.
            mEditor.putBoolean(key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }


    public void put(String key, int val) {
        if (!prefsAvailable()) return;

        if (contains(key) && getInt(key, 0) == val) return;

        try {
            mEditor.putInt(key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String key, float val) {
        if (!prefsAvailable()) return;

        if (contains(key) && getFloat(key, 0) == val) return;

        try {
            mEditor.putFloat(key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String key, long val) {
        if (!prefsAvailable()) return;

        if (contains(key) && getLong(key, 0) == val) return;

        try {
            mEditor.putLong(key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String key, String val) {
        if (!prefsAvailable()) return;

        // A null val never equals the stored string, so writing null always reaches commit.
        if (contains(key) && getString(key,"") != null && getString(key,"").equals(val)) return;

        try {
            mEditor.putString(key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String tag, String key, boolean val) {
        if (!prefsAvailable()) return;


        // With tag "ui" and key "size" the stored key is "ui:size", the same form read by the
        // tagged getters, contains(tag, key) and getSubTags.
        String _key = tag + ":"+key;
        if (contains(_key) && getBoolean(_key, false) == val) return;

        try {
            mEditor.putBoolean(_key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String tag, String key, int val) {
        if (!prefsAvailable()) return;

        String _key = tag + ":"+key;
        if (contains(_key) && getInt(_key, 0) == val) return;

        try {
            mEditor.putInt(_key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }


    public void put(String tag, String key, float val) {
        if (!prefsAvailable()) return;

        String _key = tag + ":"+key;
        if (contains(_key) && getFloat(_key, 0) == val) return;

        try {
            mEditor.putFloat(_key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String tag, String key, long val) {
        if (!prefsAvailable()) return;

        String _key = tag + ":"+key;
        if (contains(_key) && getLong(_key, 0) == val) return;

        try {
            mEditor.putLong(_key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }

    public void put(String tag, String key, String val) {
        if (!prefsAvailable()) return;

        String _key = tag + ":"+key;
        if (contains(_key) && getString(_key,"") != null && getString(_key,"").equals(val)) return;

        try {
            mEditor.putString(_key, val).commit();

        }catch (Exception e) {
            LogHelper.logXSilent(e);
        }
    }



    /**
     * Tagged getters build the same tag + ":" + key name as the tagged put methods.
     */
    public boolean getBoolean(String tag, String key, boolean defValue) {
        if (!prefsAvailable()) return defValue;

        return mPrefs.getBoolean(tag + ":" + key, defValue );
    }

    public int getInt(String tag, String key, int defValue) {
        if (!prefsAvailable()) return defValue;

        return mPrefs.getInt(tag + ":" + key, defValue);
    }

    public float getFloat(String tag, String key, float defValue) {
        if (!prefsAvailable()) return defValue;

        return mPrefs.getFloat(tag + ":" + key, defValue);
    }

    public long getLong(String tag, String key, long defValue) {
        if (!prefsAvailable()) return defValue;

        return mPrefs.getLong(tag + ":" + key, defValue);
    }

    public String getString(String tag, String key, String defValue) {
        if (!prefsAvailable()) return defValue;



        return mPrefs.getString(tag + ":" + key, defValue);
    }

    public void setPrefType(String key, Integer type)
    {
        // A key must be registered here before importPref or either exportPrefs will copy it;
        // unregistered keys are skipped.
        mPrefKeys.put(key,type);
    }

    public void importPref(String key, SharedPreferences fromPreferences) {
        try {


            // Keys without a registered type are ignored quietly rather than reported.
            if(!mPrefKeys.containsKey(key))
                return;

            int prefType = mPrefKeys.get(key);

            if (prefType == TYPE_BOOLEAN) {
                // If fromPreferences lacks the key, its default (false, 0 or "") is written into
                // this store.
                put(key,fromPreferences.getBoolean(key, false));
            }else if (prefType == TYPE_INT) {
                put(key,fromPreferences.getInt(key, 0));
            }else if (prefType == TYPE_FLOAT) {
                put(key,fromPreferences.getFloat(key, 0));
            }else if (prefType == TYPE_LONG) {
                put(key,fromPreferences.getLong(key, 0));
            }else if (prefType == TYPE_STRING) {
                put(key,fromPreferences.getString(key, ""));
            } else {
                // A registered type matching none of the five constants ends up in the catch below
                // and is only logged.
                throw new Exception("Unknown pref type");
            }

        }catch (Exception e)
        {
            LogHelper.logx(e);
        }
    }

    public void exportPrefs(SharedPreferences toPreferences) {

        SharedPreferences.Editor toEditor;

        if (!prefsAvailable()) return;

        String key="";

        try {
            for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                // A fresh editor per entry, committed at the end of the entry, so one failing
                // entry is logged with its key while the loop goes on to the next.
                toEditor = toPreferences.edit();

                key = entry.getKey();
                if(mPrefKeys.containsKey(entry.getKey())) {
                    try {
                        int prefType = mPrefKeys.get(entry.getKey());

                        if (prefType == TYPE_BOOLEAN) {

                            if(mPrefs.contains(entry.getKey()))
                                toEditor.putBoolean(entry.getKey(),mPrefs.getBoolean(entry.getKey(), false));
                        }else if (prefType == TYPE_INT) {
                            if(mPrefs.contains(entry.getKey()))
                                toEditor.putInt(entry.getKey(),mPrefs.getInt(entry.getKey(), 0));
                        }else if (prefType == TYPE_FLOAT) {
                            if(mPrefs.contains(entry.getKey()))
                                toEditor.putFloat(entry.getKey(),mPrefs.getFloat(entry.getKey(), 0));
                        }else if (prefType == TYPE_LONG) {
                            if(mPrefs.contains(entry.getKey()))
                                toEditor.putLong(entry.getKey(),mPrefs.getLong(entry.getKey(), 0));
                        }else if (prefType == TYPE_STRING) {
                            if(mPrefs.contains(entry.getKey()))
                                toEditor.putString(entry.getKey(),mPrefs.getString(entry.getKey(), ""));
                        }


                        toEditor.commit();
                    }catch (Exception e) {
                        LogHelper.logx(e);

                        if(Gtaf.isDebug())LogHelper.log(TAG, "Key   : " + key);
                    }
                }


            }
        }catch (Exception e) {
            LogHelper.logx(e);

            // key holds the last entry reached when the failure happened, so the log points at
            // where the copy stopped.
            if(Gtaf.isDebug())LogHelper.log(TAG, "Key   : " + key);

        }
    }


    public void exportPrefs(PrefsHelperAbstract prefsHelper) {
        if (!prefsAvailable()) return;

        try {
            // Unlike the SharedPreferences overload, one exception here ends the whole copy;
            // values go through the target helper's put methods.
            for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {


                if(!mPrefKeys.containsKey(entry.getKey()))
                    continue;

                int prefType = mPrefKeys.get(entry.getKey());

                if (prefType == TYPE_BOOLEAN) {
                    if(mPrefs.contains(entry.getKey()))
                        prefsHelper.put(entry.getKey(),mPrefs.getBoolean(entry.getKey(), false));
                }else if (prefType == TYPE_INT) {
                    if(mPrefs.contains(entry.getKey()))
                        prefsHelper.put(entry.getKey(),mPrefs.getInt(entry.getKey(), 0));
                }else if (prefType == TYPE_FLOAT) {
                    if(mPrefs.contains(entry.getKey()))
                        prefsHelper.put(entry.getKey(),mPrefs.getFloat(entry.getKey(), 0));
                }else if (prefType == TYPE_LONG) {
                    if(mPrefs.contains(entry.getKey()))
                        prefsHelper.put(entry.getKey(),mPrefs.getLong(entry.getKey(), 0));
                }else if (prefType == TYPE_STRING) {
                    if(mPrefs.contains(entry.getKey()))
                        prefsHelper.put(entry.getKey(),mPrefs.getString(entry.getKey(), ""));
                }

            }
        }catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * Matches keys that begin with the tag and its ':' separator and strips both, e.g. tag "ui" and
     * stored key "ui:size" give "size".
     */
    public  List<String> getSubTags(String tag) {

        // An unavailable store yields an empty list rather than null.
        if(!prefsAvailable()) return new ArrayList<String>();

        List<String> subTags = new ArrayList<>();
        for(Map.Entry<String,?> entry : mPrefs.getAll().entrySet()) {
            if(entry.getKey()!= null && entry.getKey().startsWith(tag + ":")) {
                subTags.add(entry.getKey().substring(tag.length()+1));
            }
        }
        return subTags;
    }



    public boolean contains(String key) {
        if (!prefsAvailable()) return false;

        return mPrefs.contains(key);
    }

    public boolean contains(String tag, String key) {
        if (!prefsAvailable()) return false;

        return mPrefs.contains(tag + ":" + key);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    public String getName() {
        return getSharedPreferencesName();
    }


    public String toString()
    {
        if (!prefsAvailable()) return "";

        String result = "Shared preferences ("+getSharedPreferencesName()+")\n";
        for(Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            result += entry.getKey() + " : "+ entry.getValue() +"\n";
        }


        return result;
    }

    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    public boolean prefsAvailable() {
        // Each call retries initPrefs while the store is still missing, so a store that failed to
        // open earlier can become available later.
        if (mPrefs == null) {
            initPrefs();
            if (mPrefs == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the current state only; unlike prefsAvailable it never tries to open the store.
     */
    public boolean isAvailable() { return mPrefs!=null; }


    @Override
    public boolean updatePreferenceSummary(Context context, Preference pref, String key) {
        if (!prefsAvailable()) return false;

        if (pref instanceof EditTextPreference) {
            pref.setSummary(mPrefs.getString(key, ""));
        } else if (pref instanceof ListPreference) {


           String selectedValue = mPrefs.getString(key, "");
           ListPreference listPreference = (ListPreference) pref;
           int index = listPreference.findIndexOfValue(selectedValue);
           // findIndexOfValue returns -1 for a value not among the entries, which sets a null
           // summary.
           CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
           pref.setSummary(summary) ;
        }

        return true;
    }

    @Override
    public boolean updatePreferenceSummary(Context context, androidx.preference.Preference pref, String key) {
        if (!prefsAvailable()) return false;

        if (pref instanceof androidx.preference.EditTextPreference) {
            pref.setSummary(mPrefs.getString(key, ""));
        } else if (pref instanceof androidx.preference.ListPreference) {


            String selectedValue = mPrefs.getString(key, "");
            androidx.preference.ListPreference listPreference = (androidx.preference.ListPreference) pref;
            int index = listPreference.findIndexOfValue(selectedValue);
            CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
            pref.setSummary(summary) ;
        }
        else if (pref instanceof SeekBarPreference) {

            int val = mPrefs.getInt(key, 0);
            SeekBarPreference seekBar = (SeekBarPreference) pref;
            // A stored value of 30 with a maximum of 100 gives the summary "30/100".
            String summary = val + "/"+ seekBar.getMax();
            pref.setSummary(summary) ;
        }

        return true;
    }

    @Override
    public void bindPreferenceToChangeListener(Preference preference,  Preference.OnPreferenceChangeListener listener) {
        // The initial value passed to the listener comes from the default shared preferences of
        // the preference's context, not from mPrefs; check boxes default to true, other types to
        // "".
        preference.setOnPreferenceChangeListener(listener);

        if (preference instanceof CheckBoxPreference) {
            listener.onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), true));
        } else {
            listener.onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
        }
    }


    public static void removeListPrefItems(ListPreference listPreference, String[] titles, String[] values, List<String> keys) {

        List<String> _titles = new ArrayList<>(Arrays.asList(titles));
        List<String> _values = new ArrayList<>(Arrays.asList(values));


        Iterator<String> iter = _values.iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            if(keys.contains(key)) {
                // The title index is taken before iter.remove drops the value, so both lists stay
                // aligned: titles [T1, T2, T3], values [v1, v2, v3] and keys [v2] leave [T1, T3]
                // and [v1, v3].
                _titles.remove(_values.indexOf(key));

                iter.remove();
            }
        }
        // Entries and entry values are replaced together so titles and values keep matching
        // positions.
        listPreference.setEntries(_titles.toArray(new String[1]));
        listPreference.setEntryValues(_values.toArray(new String[1]));
    }

    public static void markItemsAsPro(ListPreference listPreference, String[] titles, String[] values,
                                      List<String> keys, String postString) {
        List<String> _titles = new ArrayList<>(Arrays.asList(titles));
        List<String> _values = new ArrayList<>(Arrays.asList(values));

        // titles must be at least as long as values, otherwise _titles.get throws; for titles [A,
        // B], values [a, b], keys [b] and postString "(Pro)" the titles become [A, B (Pro)].
        for (int i = 0; i < _values.size(); i++) {
            String value = _values.get(i);
            String title = _titles.get(i);

            if (keys.contains(value)) {
                title += " " + postString;
                _titles.set(i, title);
            }
        }
        listPreference.setEntries(_titles.toArray(new String[1]));
        listPreference.setEntryValues(_values.toArray(new String[1]));

    }
}
