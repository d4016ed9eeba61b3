/*
 * Wraps SharedPreferences reads and writes, some in the fixed file "share" and some in a file
 * named by the caller. Writes use apply(), so the new value is seen by reads at once while the
 * disk write happens later. isFirstRun and isFirstRunInNewVersion read and mark in one call: each
 * returns true once and stores a value so that later calls return false until the state changes.
 * removeItem is a copy of the older-platform path of JsonArrays.removeItem.
 */
package com.ixvonix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Getting and storing various info in SharedPreferences.
 */
public class SpUtils {
    /**
     * Determine if this was already opened the first time
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences sp = context.getSharedPreferences("share", Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install reports a first run and false is stored
        // at once.
        boolean isFirstRun = sp.getBoolean("firstRun", true);
        SharedPreferences.Editor editor = sp.edit();
        if (isFirstRun) {
            editor.putBoolean("firstRun", false).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true once after each change of the version name
     */
    public static boolean isFirstRunInNewVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("share", Context.MODE_PRIVATE);
        // The stored value starts as "0"; whenever the current version name differs from it, the
        // new name is stored and true is returned.
        String versionName = sp.getString("firstRunInNewVersion", "0");
        SharedPreferences.Editor editor = sp.edit();
        String currentVersionName = AppInfo.getVersion(context, 1);
        // A null version name returns false and stores nothing.
        if (currentVersionName != null && !currentVersionName.equals(versionName)) {
            editor.putString("firstRunInNewVersion", currentVersionName).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new array without the element at startIndex, e.g. [a,b,c] with index 1 gives [a,c].
     * A negative index or one past the length returns the input; an index equal to the length
     * gives a full copy.
     */
    public static JSONArray removeItem(JSONArray array, int startIndex) {
        JSONArray data = new JSONArray();
        if (startIndex < 0) {
            return array;
        }
        if (startIndex > array.length()) {
            return array;
        }
        for (int i = 0; i < startIndex; i++) {
            try {
                // An element whose get throws is logged and dropped, shifting the later ones down
                // by one.
                data.put(array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = startIndex + 1; i < array.length(); i++) {
            try {
                data.put(array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static boolean getBoolean(Context context, String spName, String key, boolean def) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    /**
     * getShareLong and putShareLong both use the "share" file.
     */
    public static long getShareLong(Context context, String key, long def) {
        return context.getSharedPreferences("share", Context.MODE_PRIVATE).getLong(key, def);
    }

    public static void putShareLong(Context context, String key, long value) {
        context.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String spName, String key, String defaultStr) {
        // Only this getter returns the default for a null context; the other methods call context
        // directly.
        if (context == null) return defaultStr;
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, defaultStr);
    }

    public static void putString(Context context, String spName, String key, String value) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String spName, String key, int defaultInt) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getInt(key, defaultInt);
    }

    public static int getShareInt(Context context, String key, int defaultInt) {
        // Reads from "share", the same file putShareInt writes to.
        return getInt(context, "share", key, defaultInt);
    }

    /**
     * Changing the returned set directly is not saved; store a new set with putStringSet instead.
     */
    public static Set<String> getStringSet(Context context, String spName, String key, Set<String> defaultSet) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getStringSet(key, defaultSet);
    }

    public static void putStringSet(Context context, String spName, String key, HashSet<String> defaultSet) {
        // The set passed as defaultSet is stored as the new value for key.
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putStringSet(key, defaultSet).apply();
    }

    public static void putShareInt(Context context, String key, int value) {
        context.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void putInt(Context context, String spName, String key, int value) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getShareString(Context context, String key, String defstr) {
        // Pairs with putShareString, both in the "share" file.
        return context.getSharedPreferences("share", Context.MODE_PRIVATE).getString(key, defstr);
    }

    public static void putShareString(Context context, String key, String value) {
        context.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

}
