package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

public class ThemeHelper {

    /**
     * The resource that the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
