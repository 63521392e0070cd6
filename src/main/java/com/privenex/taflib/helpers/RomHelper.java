package com.privenex.taflib.helpers;

import android.os.Build;

public class RomHelper {

    public static boolean isXiaomi() {
        // This checks the manufacturer only, ignoring case. XiaomiHelper.isMiUi checks the ROM.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
