package com.rallelin.iirsi.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallelin.asicon2016.R;

public class AppPreferences {

    public static final int screenTypeDefault = 0, screenTypeTwo = 1;

    private static String appPrefName = "AppPref", screenTypeKey = "screenType";

    /**
     * screenTypeDefault gives the dashboard grid and screenTypeTwo the circle menu. Unless the
     * preference is set, the build's screen_type resource chooses.
     */
    public static int getScreenType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(appPrefName, 0);
        return sp.getInt(screenTypeKey, context.getResources().getInteger(R.integer.screen_type));
    }
}
