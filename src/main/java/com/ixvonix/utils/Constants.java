/*
 * Shared constants: file paths under external storage, refresh interval bounds, status colours, a
 * request code, an API count and default, and the user-agent string.
 */
package com.ixvonix.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.ixvonix.util.AppInfo;

public class Constants {

    /**
     * Evaluated once when the class loads, so both paths use the external storage directory from
     * that moment.
     */
    public static final String CUSTOM_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hitokoto/customHitokotoB.json";
    public static final String OLD_CUSTOM_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hitokoto/customHitokoto.json";

    public static final int WRITE_READ_EXTERNAL_STORAGE_REQUEST_CODE = 10;
    /**
     * Interval bounds in minutes: 1440 is one day.
     */
    public static final int INTERVAL_MAX = 1440;
    public static final int INTERVAL_MIN = 1;
    public static final String INTERVAL_SPECIAL = "1994";

    /**
     * Each colour is parsed from hex once at class load and held as a packed ARGB int.
     */
    public static final int COLOR_RED = Color.parseColor("#ff0000");
    public static final int COLOR_YELLOW = Color.parseColor("#FDAB02");
    public static final int COLOR_GREEN = Color.parseColor("#008000");

    public static String getUserAgent(Context context){
        // Gives "com.ixvonix/<version> " with a trailing space, so text appended after it stays
        // separate.
        return "com.ixvonix/" + AppInfo.getVersion(context,2) + " ";
    }


    public static final int API_COUNTS = 5;
    public static final String DEFAULT_API = "0";
}
