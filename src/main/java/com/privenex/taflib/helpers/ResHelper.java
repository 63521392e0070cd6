package com.privenex.taflib.helpers;

import android.content.Context;

public class ResHelper {

    public static String getResString(Context context, int id) {
        // Throws Resources.NotFoundException when id names no string.
        return context.getResources().getString(id);
    }
}
