package com.privenex.taflib.helpers;

public interface PrefsListener {
    /**
     * Called on the store's handler thread, once per changed key.
     */
    void onPrefChanged(String key);
}
