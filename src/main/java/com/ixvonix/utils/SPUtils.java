/*
 * Thin wrappers over SharedPreferences: each call opens the named file in private mode and reads
 * or writes one key. Overloads without a file name use the "share" file, which isFirstRun also
 * uses for its version marker. Writes go through apply(), so they are queued to disk in the
 * background rather than confirmed on return.
 */
package com.ixvonix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvonix.util.AppInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * @description 轻量级保存工具
 */
public class SPUtils {

    private static String PREF_NAME = "share";

    /**
     * Returns true once per new version: the first call after the version changes stores it, so
     * later calls with the same version return false. A null current version returns false and
     * stores nothing.
     */
    public static boolean isFirstRun(Context context) {
        boolean b = false;
        // Stores the version from AppInfo.getVersion(context, 1) under firstRunVersion;
        // "0" is the default when nothing is stored yet.
        SharedPreferences sharedPreferences = context.getSharedPreferences("share", Context.MODE_PRIVATE);
        String firstRunVersion = sharedPreferences.getString("firstRunVersion", "0");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String currentVersion = AppInfo.getVersion(context,1);

        if (currentVersion != null && !currentVersion.equals(firstRunVersion)) {
            editor.putString("firstRunVersion", currentVersion).apply();
            b = true;
        }
        return b;
    }

    public static boolean getBoolean(Context ctx,final String prefName,final String key,final boolean defaultValue){
        final SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getBoolean(key,defaultValue);
    }

    public static String getString(Context ctx,final String prefName,final String key,final String defaultValue){
        final SharedPreferences sp = ctx.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        return sp.getString(key,defaultValue);
    }

    public static void setString(Context ctx,final String prefName,final String key,final String string){
        final SharedPreferences sp = ctx.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        sp.edit().putString(key,string).apply();
    }

    public static int getInt(Context ctx,final String prefName,final String key,final int defaultValue){
        final SharedPreferences sp = ctx.getSharedPreferences(prefName,Context.MODE_PRIVATE);
        return sp.getInt(key,defaultValue);
    }

    /**
     * defaultValue is returned when the key is absent; its type is HashSet, so callers must pass
     * that class.
     */
    public static Set<String> getStringSet(Context ctx, final String prefName, final String key, HashSet<String> defaultValue) {
        final  SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getStringSet(key,defaultValue);
    }

    /**
     * Writes to the "share" file, unlike the getInt above, which takes a file name.
     */
    public static void setInt(Context ctx,final String key,final int value){
        final  SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(key,value).apply();
    }
    public static String getString(Context ctx,final String key,final String defaultValue){
        final SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        return sp.getString(key,defaultValue);
    }
    public static void setString(Context ctx,String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }
}
