/*
 * Writes debug log lines tagged with the caller's simple class name, each ending with a marker
 * that names the caller's class, method, file and line.
 */
package com.ixvonix.utils;

import android.support.annotation.NonNull;
import android.util.Log;

public class Logx {


    /**
     * 获取类名
     */
    private static String getClassName() {
        // Frame 0 is this method and frame 1 is d, so index 2 is the code that called d; calling
        // this from anywhere else would pick the wrong frame.
        StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
        String result = thisMethodStack.getClassName();
        int lastIndex = result.lastIndexOf(".");
        // Keeps the part after the last dot, so "a.b.Foo" gives "Foo".
        return result.substring(lastIndex + 1, result.length());
    }

    /**
     * 获取方法名和行号
     */
    private static String callMethodAndLine() {
        String result = "-----at ";
        StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
        result += thisMethodStack.getClassName() + ".";
        result += thisMethodStack.getMethodName();
        result += "(" + thisMethodStack.getFileName();
        result += ":" + thisMethodStack.getLineNumber() + ")  ";
        return result;
    }


    public static void d(String content) {
        int maxLength = 2048;
        int length = content.length();
        // For example, 5000 characters are logged as 2048, 2048 and 904.
        if (length > maxLength) {
            // 长度过长截取输出
            while (content.length() > maxLength) {
                String logContent = content.substring(0, maxLength);
                content = content.substring(maxLength);
                Log.d(getClassName(), logContent + callMethodAndLine());
            }
            Log.d(getClassName(), content + callMethodAndLine());

        } else {
            // 长度不够输出
            Log.d(getClassName(), content + callMethodAndLine());
        }
    }

    /**
     * Uses the given tag as is and does not split long text.
     */
    public static void d(@NonNull String tag,String info) {
        Log.d(tag,info + callMethodAndLine());
    }

}
