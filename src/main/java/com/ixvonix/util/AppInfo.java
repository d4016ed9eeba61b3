/*
 * Static helpers with no shared state: JSON text built from parallel key and value arrays, the
 * app's version name, checks on the active network, sharing text through the system chooser,
 * reshaping text for vertical layout, sp and dp to pixel conversion, and a short vibration. Each
 * method takes the Context or Activity it needs from the caller and returns at once, and none
 * depends on another being called first.
 */
package com.ixvonix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App, device and text helpers
 */
public class AppInfo {

    /**
     * JSON object text of the key/value pairs, e.g. {"hitokoto":"...","source":"..."}
     */
    public static String formatPairs(String[] keys, String[] values) {
        JSONObject object = new JSONObject();
        try {
            // values must have at least as many entries as keys, or the loop throws
            // ArrayIndexOutOfBoundsException; extra values are ignored.
            for (int i = 0; i < keys.length; i++) {
                object.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            // On a JSONException the loop stops, and the text of the pairs put before it is still
            // returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 获取版本名称
     *
     * @param flags getPackageInfo的flags
     * @return 版本名称, 取不到时为null
     */
    public static String getVersion(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end as false rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Connected mobile data gives false here, though isNetworkAvailable gives true for it.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 通过系统的分享选择器把文字分享给其它应用
     */
    public static void share(Activity activity, String title, String text, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * 竖排前的处理: 每个字符占一格, 半角字符转为全角, 换行等空白转为全角空格, 使各列对齐
     */
    public static String prepareText(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Whitespace is tested first, so newline, tab and the ASCII space all become U+3000,
            // the ideographic space.
            if (Character.isWhitespace(chars[i])) {
                chars[i] = '\u3000';
            } else if (chars[i] > ' ' && chars[i] < '\u007f') {
                // Printable ASCII from '!' to '~' maps onto the fullwidth block by a fixed offset:
                // 'A' (0x41) + 0xFEE0 = 0xFF21, fullwidth A. Other characters stay as they are.
                chars[i] = (char) (chars[i] + 0xFEE0);
            }
        }
        return new String(chars);
    }

    /**
     * sp转px
     */
    public static int toPixels(Context context, float sp) {
        // applyDimension multiplies by the display's scaledDensity and the cast truncates: 15sp at
        // 1.5 gives 22.5, returned as 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dp) {
        // The same truncation applies, with density in place of scaledDensity.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 震动一下
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 100 ms. Nothing happens when the device has no vibrator service.
            vibrator.vibrate(100);
        }
    }
}
