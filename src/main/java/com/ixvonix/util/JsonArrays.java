/*
 * Removes one element from a JSONArray, with a different path per platform version. On KITKAT and
 * later the built-in remove changes the given array and returns it; on older versions every other
 * element is copied into a new array and the input is left unchanged.
 */
package com.ixvonix.util;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Removing an item from a JSONArray
 */
public class JsonArrays {

    public static JSONArray removeItem(JSONArray array, int startIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            array.remove(startIndex);
            return array;
        } else {
            JSONArray data = new JSONArray();
            // A negative index or one past the length returns the input as is; an index equal to
            // the length removes nothing and returns a full copy.
            if (startIndex < 0) {
                return array;
            }
            if (startIndex > array.length()) {
                return array;
            }
            for (int i = 0; i < startIndex; i++) {
                try {
                    // get throws only for null items; those are logged and dropped.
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
    }
}
