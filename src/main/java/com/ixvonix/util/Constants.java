/*
 * Holds preference keys, file paths and colour values shared across the app.
 */
package com.ixvonix.util;

import android.graphics.Color;
import android.os.Environment;

/**
 * Storing various constants
 */
public class Constants {

    /**
     * The key fields are not final, so any code can reassign them.
     */
    public static String statisticsKey = "statistics";//label as key, used to store shared preferences
    public static String singleClickCountKey = "singleClickCount";//key for the number of single clicks
    public static String doubleClickCountKey = "doubleClickCount";
    public static String doubleClickIntervalKey = "doubleClickInterval";
    public static String refreshCountKey = "refreshCount";

    /**
     * Both paths are built once, when the class loads, from the external storage directory at that
     * moment.
     */
    public final static String customHitokotoBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hitokoto/customHitokotoB.json";
    public final static String customHitokotoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hitokoto/customHitokoto.json";
    public static final int colorRed = Color.parseColor("#ff0000");
    public static final int colorOrange = Color.parseColor("#FDAB02");
    public static final int colorGreen = Color.parseColor("#008000");
}
