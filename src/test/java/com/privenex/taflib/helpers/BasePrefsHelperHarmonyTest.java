package com.privenex.taflib.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import androidx.preference.SeekBarPreference;

import com.privenex.appshut10.App;
import com.privenex.appshut10.appstate.AppStateSettings;
import com.privenex.appshut10.prefs.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The preference store, through the settings helpers as the app creates them. */
@RunWith(RobolectricTestRunner.class)
public class BasePrefsHelperHarmonyTest {

    /**
     * This is the app's own singleton, so the tests see the store as the app builds it.
     */
    private final SettingsHelper mSettings = App.settings();
    private final List<String> mChanges = new CopyOnWriteArrayList<>();
    private final List<Thread> mThreads = new CopyOnWriteArrayList<>();
    /**
     * The listener records the key and thread of each call. The lists are copy-on-write because
     * calls arrive on the helper's thread while the test thread reads.
     */
    private final PrefsListener mListener = key -> {
        mThreads.add(Thread.currentThread());
        mChanges.add(key);
    };

    @After
    public void tearDown() {
        // Clearing both files with commit keeps keys written in one test out of the next.
        mSettings.getSharedPreferences().edit().clear().commit();
        AppStateSettings.i().getSharedPreferences().edit().clear().commit();
    }

    /** Delivers Harmony's change callbacks, then waits until the helper's thread has run its posts. */
    private List<String> changes() throws InterruptedException {
        // Change callbacks arrive through the main looper and are then posted to the helper's
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so once this latch counts down, every earlier callback
        // post has run.
        mSettings.mAsyncHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return mChanges;
    }

    @Test
    public void typedValuesRoundTripAndEqualValuesFireNoChange() throws Exception {
        mSettings.put("b", true);
        mSettings.put("i", 7);
        mSettings.put("f", 1.5f);
        mSettings.put("l", 9L);
        mSettings.put("s", "text");
        // The looper is idled before the listener is added, so these first puts report nothing.
        shadowOf(Looper.getMainLooper()).idle();
        mSettings.addPrefsListener(mListener);

        assertTrue(mSettings.getBoolean("b", false));
        assertEquals(7, mSettings.getInt("i", 0));
        assertEquals(1.5f, mSettings.getFloat("f", 0), 0);
        assertEquals(9L, mSettings.getLong("l", 0));
        assertEquals("text", mSettings.getString("s", ""));

        mSettings.put("b", true);
        mSettings.put("i", 7);
        mSettings.put("f", 1.5f);
        mSettings.put("l", 9L);
        // A distinct but equal string is used, so equality, not identity, decides that nothing
        // changed.
        mSettings.put("s", new String("text"));
        assertEquals(Collections.emptyList(), changes());

        mSettings.put("i", 8);
        assertEquals(Arrays.asList("i"), changes());
    }

    @Test
    public void listenersRunOnTheHelpersThreadExceptForDisabledKeys() throws Exception {
        mSettings.addPrefsListener(mListener);
        // A disabled key is still written but reaches no listener.
        mSettings.disableCallbackForKey("quiet");
        mSettings.put("quiet", 1);
        mSettings.put("loud", 1);
        assertEquals(Arrays.asList("loud"), changes());
        // Every call ran on the helper's thread, not the test thread.
        assertEquals(Arrays.asList(mSettings.mThread), mThreads);

        mSettings.enableCallbackForKey("quiet");
        mSettings.removePrefsListener(mListener);
        mSettings.put("quiet", 2);
        // The listener was removed, so the list still holds only the earlier key.
        assertEquals(Arrays.asList("loud"), changes());
    }

    @Test
    public void taggedKeysAndSubTags() {
        // A tag and subtag are stored under "tag:subtag", so ui and size give "ui:size".
        mSettings.put("ui", "size", 3);
        mSettings.put("ui", "name", "big");
        mSettings.put("ui", "on", true);
        mSettings.put("ui", "scale", 0.5f);
        mSettings.put("ui", "time", 4L);
        // The keys "ui" and "uix" have no "ui:" prefix, so getSubTags("ui") leaves them out.
        mSettings.put("ui", 1);
        mSettings.put("uix", 2);

        assertEquals(3, mSettings.getInt("ui", "size", 0));
        assertEquals("big", mSettings.getString("ui", "name", ""));
        assertTrue(mSettings.getBoolean("ui", "on", false));
        assertEquals(0.5f, mSettings.getFloat("ui", "scale", 0), 0);
        assertEquals(4L, mSettings.getLong("ui", "time", 0));
        assertTrue(mSettings.contains("ui", "size"));
        assertTrue(mSettings.contains("ui:size"));
        List<String> subTags = new ArrayList<>(mSettings.getSubTags("ui"));
        Collections.sort(subTags);
        assertEquals(Arrays.asList("name", "on", "scale", "size", "time"), subTags);
    }

    @Test
    public void importAndExportCopyRegisteredKeysOnly() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences source = context.getSharedPreferences("source", Context.MODE_PRIVATE);
        source.edit().putBoolean("b", true).putInt("i", 2).putFloat("f", 2.5f).putLong("l", 3L)
                .putString("s", "x").putString("other", "y").commit();
        // Only keys with a registered type are imported, so "other" is skipped.
        mSettings.setPrefType("b", PrefsHelperAbstract.TYPE_BOOLEAN);
        mSettings.setPrefType("i", PrefsHelperAbstract.TYPE_INT);
        mSettings.setPrefType("f", PrefsHelperAbstract.TYPE_FLOAT);
        mSettings.setPrefType("l", PrefsHelperAbstract.TYPE_LONG);
        mSettings.setPrefType("s", PrefsHelperAbstract.TYPE_STRING);
        // A key that is registered but absent from the source is stored as an empty string.
        mSettings.setPrefType("missing", PrefsHelperAbstract.TYPE_STRING);
        for (String key : Arrays.asList("b", "i", "f", "l", "s", "other", "missing"))
            mSettings.importPref(key, source);

        // Six keys: the five present ones plus "missing"; "other" is left out.
        assertEquals(6, mSettings.getSharedPreferences().getAll().size());
        assertFalse(mSettings.contains("other"));
        assertEquals("", mSettings.getString("missing", null));
        // A key stored without a registered type is not exported.
        mSettings.put("unregistered", 1);

        SharedPreferences target = context.getSharedPreferences("target", Context.MODE_PRIVATE);
        mSettings.exportPrefs(target);
        assertEquals(6, target.getAll().size());
        assertEquals(2.5f, target.getFloat("f", 0), 0);
        assertFalse(target.contains("unregistered"));

        AppStateSettings appState = AppStateSettings.i();
        // Exporting into another helper keeps each value's type, as the typed getters show.
        mSettings.exportPrefs(appState);
        assertTrue(appState.getBoolean("b", false));
        assertEquals(2, appState.getInt("i", 0));
        assertEquals(2.5f, appState.getFloat("f", 0), 0);
        assertEquals(3L, appState.getLong("l", 0));
        assertEquals("x", appState.getString("s", ""));
        assertFalse(appState.contains("unregistered"));
    }

    @Test
    public void preferenceSummariesFollowTheStoredValues() {
        Context context = RuntimeEnvironment.getApplication();
        mSettings.put("name", "Ann");
        mSettings.put("mode", "b");
        mSettings.put("level", 30);

        EditTextPreference edit = new EditTextPreference(context);
        mSettings.updatePreferenceSummary(context, edit, "name");
        assertEquals("Ann", edit.getSummary());

        ListPreference list = new ListPreference(context);
        list.setEntries(new String[]{"Alpha", "Beta"});
        list.setEntryValues(new String[]{"a", "b"});
        mSettings.updatePreferenceSummary(context, list, "mode");
        // The summary is the entry title for the stored value, so "b" gives "Beta".
        assertEquals("Beta", list.getSummary());
        mSettings.put("mode", "z");
        mSettings.updatePreferenceSummary(context, list, "mode");
        // A stored value with no matching entry leaves no summary.
        assertNull(list.getSummary());

        androidx.preference.ListPreference xList = new androidx.preference.ListPreference(context);
        xList.setEntries(new String[]{"Alpha", "Beta"});
        xList.setEntryValues(new String[]{"a", "b"});
        mSettings.put("mode", "a");
        mSettings.updatePreferenceSummary(context, xList, "mode");
        assertEquals("Alpha", xList.getSummary());

        SeekBarPreference seekBar = new SeekBarPreference(context);
        seekBar.setMax(100);
        mSettings.updatePreferenceSummary(context, seekBar, "level");
        // A seek bar shows value/max, so 30 with max 100 gives "30/100".
        assertEquals("30/100", seekBar.getSummary());
    }

    @Test
    public void listPreferenceItemsAreRemovedOrMarked() {
        ListPreference list = new ListPreference(RuntimeEnvironment.getApplication());
        String[] titles = {"One", "Two", "Three"};
        String[] values = {"1", "2", "3"};

        // Removing values "1" and "3" drops their titles too, leaving "Two".
        BasePrefsHelperHarmony.removeListPrefItems(list, titles, values, Arrays.asList("1", "3"));
        assertArrayEquals(new CharSequence[]{"Two"}, list.getEntries());
        assertArrayEquals(new CharSequence[]{"2"}, list.getEntryValues());

        // Marking starts again from the full arrays. A marked title gets a space and the suffix,
        // and the values stay as they are.
        BasePrefsHelperHarmony.markItemsAsPro(list, titles, values, Arrays.asList("2"), "(Pro)");
        assertArrayEquals(new CharSequence[]{"One", "Two (Pro)", "Three"}, list.getEntries());
        assertArrayEquals(values, list.getEntryValues());
    }
}
