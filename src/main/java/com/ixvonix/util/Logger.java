package com.ixvonix.util;

import android.util.Log;

/**
 * Splits log messages into chunks of 2048 characters
 * and appends the caller's location taken from the stack trace
 */
public class Logger {

    private static String getCallerClassName() {
        StackTraceElement[] elements = new Exception().getStackTrace();
        // Index 2 skips this method and log(), naming the class that called log.
        String name = elements[2].getClassName();
        // keep simple name of class which the log part was called
        return name.substring(name.lastIndexOf(".") + 1, name.length());
    }

    private static String buildLocation() {
        StackTraceElement element = new Exception().getStackTrace()[2];//frame of the code that called log()
        StringBuilder location = new StringBuilder();
        location.append("-----at ");
        location.append(element.getClassName());
        location.append(".");
        location.append(element.getMethodName());
        location.append("(");
        location.append(element.getFileName());
        location.append(":");
        location.append(element.getLineNumber());
        location.append(")  ");
        return location.toString();
    }

    public static void log(String msg) {
        // A null message throws NullPointerException.
        int length = msg.length();
        int maxLength = 2 * 1024;
        // Messages up to 2048 characters go out as a single Log.d call.
        if (length <= maxLength) {
            Log.d(getCallerClassName(), msg + buildLocation());
        } else {
            while (msg.length() > maxLength) {//length > 1024*2
                String temp = msg.substring(0, maxLength);
                msg = msg.substring(maxLength);
                Log.d(getCallerClassName(), temp + buildLocation());
            }
            Log.d(getCallerClassName(), msg + buildLocation());
        }
    }
}
