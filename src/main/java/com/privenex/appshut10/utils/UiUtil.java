package com.privenex.appshut10.utils;

import android.app.Activity;

import com.privenex.appshut10.R;

public class UiUtil {

    /**
     * Call before the activity's super.onCreate, so its views and dialogs get the app's theme.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
