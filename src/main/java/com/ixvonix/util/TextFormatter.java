package com.ixvonix.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixvonix.refresh.WidgetPrefs;
import converter.text.core.TextConverter;

import java.io.IOException;
import java.util.Locale;

public class TextFormatter {
    /**
     * Typesetting operations before text is displayed
     *
     * @param context      context
     * @param text         text
     * @param isFullScreen Full screen mode
     * @param minHeight    Maximum height (PX)
     * @return the formatted text
     */
    public static String formatText(Context context, String text, boolean isFullScreen, int minHeight) {
        if (TextUtils.isEmpty(text))
            return "";
        // Vertical layout has priority; full screen adds "||" to the start before the text is laid
        // out in columns.
        if (WidgetPrefs.getInstance().isVerticalGravity()) {
            text = (isFullScreen ? "||" : "") + text;
            text = formatVertical(isFullScreen, context, text, minHeight);
        } else if (isFullScreen) {
            // Horizontal full screen only adds a dash prefix, and the widget mode returns the text
            // unchanged.
            text = "——" + text;//prefix a dash
        }
        return text;
    }

    /**
     * To process text operations for vertical mode
     *
     * @param isFullScreen Full Screen Mode
     * @param context      context
     * @param x            text
     * @param minHeight    Maximum height (PX)
     * @return the text laid out in columns
     */
    private static String formatVertical(boolean isFullScreen, Context context, String x, int minHeight) {

        if (TextUtils.isEmpty(x))
            return "";
        int nMaxLen = x.length();
        String newX = x.trim();
        // replaceAll takes regexes, so the ASCII parentheses below are escaped and the other
        // characters match as literals.
        newX = newX.replaceAll("”", "\"").replaceAll("“", "\"");
        newX = newX.replaceAll("’", "\'");//right single quote to apostrophe
        // Both kinds of colon become a comma, because a colon set sideways reads badly in a
        // column.
        newX = newX.replaceAll("：", ",");//full-width colon to comma
        newX = newX.replaceAll(":", ",");//colon to comma
        newX = newX.replaceAll(String.valueOf('　'), String.valueOf(' '));//ideographic space to ordinary space

        //book title marks and parentheses to their vertical forms
        newX = newX.replaceAll("《", "︽");
        newX = newX.replaceAll("》", "︾");
        newX = newX.replaceAll("（", "︵");
        newX = newX.replaceAll("\\(", "︵");
        newX = newX.replaceAll("\\)", "︶");
        newX = newX.replaceAll("）", "︶");
        newX = AppInfo.prepareText(newX);
        // The length is measured again after prepareText, since that call can change the text.
        nMaxLen = newX.length();
        int fontSize = 0;
        int fontCountPerColumn = 0;
        Double dfontNum = 0.0;
        // In full screen every character goes into one column, so the result is a single vertical
        // line.
        if (isFullScreen) {//full screen mode: one column holds the whole text
            dfontNum = (double) (nMaxLen);
            Logger.log(String.format(Locale.CHINA, "getVerticalText,text:\n%s\n,widgetHeight:%d,textCount:%d,fontCountPerColumn:%s", newX, minHeight, nMaxLen, dfontNum));

        } else {//widget mode: column length from widget height and font size
            fontSize = AppInfo.toPixels(context, WidgetPrefs.getInstance().getHitokotoTextSize());
            // Integer division already floors the value, so with minHeight 100 and fontSize 30
            // this gives 3. A fontSize of 0 throws ArithmeticException.
            dfontNum = Math.floor(minHeight / fontSize);
            Logger.log(String.format(Locale.CHINA, "getVerticalText,text:%s,widgetHeight:%d,textCount:%d,fontSize:%d,fontCountPerColumn:%s", newX, minHeight, nMaxLen, fontSize, dfontNum));
        }
        fontCountPerColumn = (int) (double) dfontNum;//floor

        //get text blocks
        int nBlockCount = 0;
        StringBuilder sb = new StringBuilder();
        // A "##" follows every fontCountPerColumn characters. "abcdefg" with 3 per column gives
        // "abc##def##g". A count of 0 never matches, so the text stays one column.
        for (int i = 0; i < newX.length(); i++) {
            CharSequence cBuff = newX.subSequence(i, i + 1);
            nBlockCount++;
            sb.append(cBuff);
            if (nBlockCount == fontCountPerColumn)//Reached default character count per column
            {
                sb.append("##");//separator
                nBlockCount = 0;
            }
        }
        return toHorizontalText(sb.toString());
    }

    /**
     * @param x text whose columns are separated by ##
     * @return Typesetted text
     */
    public static String toHorizontalText(String x) {
        Logger.log("getTextHtoV,text:\n" + x);
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so a "##" after the last full column adds no blank
        // column.
        String[] arrayPart = x.split("##");
        int nCount = arrayPart.length;
        char[][] arrayChar = new char[nCount][];
        int nMaxLen = 0;
        for (int i = 0; i < nCount; ++i) {
            int len = arrayPart[i].length();
            if (len > nMaxLen)
                nMaxLen = len;
            arrayChar[i] = arrayPart[i].toCharArray();
        }

        Logger.log("getTextHtoV,nMaxLen:" + nMaxLen);

        for (int i = 0; i < nMaxLen; ++i) {
            for (int j = 0; j < nCount; ++j) {
                char c = '　';//default
                if (i < arrayChar[j].length)
                    c = arrayChar[j][i];
                sb.append(String.valueOf(c));
                if (j < nCount - 1)
                    sb.append(String.valueOf('　'));//ideographic space
            }
            sb.append("\n");
        }
        Logger.log("getTextHtoV,result:\n" + sb.toString());
        return sb.toString();
    }

    public static String convertText(String text) {
        try {
            // When conversion fails, the input is returned unchanged.
            text = TextConverter.getInstance().convert(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }
}
