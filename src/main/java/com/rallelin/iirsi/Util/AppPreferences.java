package com.rallelin.iirsi.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public static final int screenTypeDefault = 0, screenTypeTwo = 1;

    private static String appPrefName = "AppPref", screenTypeKey = "screenType";

    /**
     * screenTypeDefault gives the dashboard grid and screenTypeTwo the circle menu. Nothing stores
     * another type, so this is the grid unless the preference is set by hand.
     */
    public static int getScreenType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(appPrefName, 0);
        return sp.getInt(screenTypeKey, screenTypeDefault);
    }
}
