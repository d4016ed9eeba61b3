/*
 * Holds one quote with its text, source, origin and a millisecond timestamp, built either empty or
 * from a JSON object with the keys hitokoto, source, from and timestamp. formatTime turns the
 * timestamp into a relative Chinese label for recent quotes and an absolute date otherwise.
 * toString and toJson emit the same four keys through AppInfo.formatPairs. Equality and hashing
 * use the text alone, so both need a non-null text.
 */
package com.ixvonix.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixvonix.util.AppInfo;

public class Hitokoto {
    private String text ;
    private String source ;
    private String from ;
    private long timestamp ;

    public Hitokoto(){
    }

    /**
     * Missing keys become empty strings, and a missing timestamp becomes 0.
     */
    public Hitokoto(JSONObject jsonObject){
        setText(jsonObject.optString("hitokoto"));
        setSource(jsonObject.optString("source"));
        setFrom(jsonObject.optString("from"));
        setTimestamp(jsonObject.optLong("timestamp"));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Returned as a string so it fits the string arrays used by toString and toJson.
     */
    public String getTimestamp() {
        return String.valueOf(timestamp);
    }

    public String getTimeAgo() {
        return formatTime(false);
    }

    public String formatTime(boolean isShort) {
        long now = System.currentTimeMillis();
        long delta = now - timestamp;

        // 计算时间单位
        long day = delta / (1000 * 60 * 60 * 24);
        // Each unit is taken off delta by division then subtraction; for delta 7,530,000 ms this
        // gives day 0, hour 2, minute 5, second 30 and the label "2小时5分钟前".
        delta -= day * (1000 * 60 * 60 * 24);

        long hour = delta / (1000 * 60 * 60);
        delta -= hour * (1000 * 60 * 60);

        long minute = delta / (1000 * 60);
        delta -= minute * (1000 * 60);

        long second = delta / 1000;

        // 动态后缀
        if( day == 0 && (hour <= 3) && !isShort ){
            // Relative labels cover day 0 with hour at most 3, so anything under four hours old.
            // Zero elapsed time gives "1秒钟前". So does any timestamp less than a day in the future:
            // for delta -5000 the parts are 0, 0, 0 and -5, so no branch with a positive part is
            // taken.
            if (hour > 0) {
                if (minute > 0) {
                    return hour + "小时" + minute + "分钟前";
                } else {
                    return hour + "小时前";
                }
            } else {
                if (minute > 0) {
                    if (second > 0) {
                        return minute + "分" + second + "秒前";
                    } else {
                        return minute + "分钟前";
                    }
                } else {
                    if (second > 0) {
                        return second + "秒钟前";
                    } else {
                        return "1秒钟前";
                    }
                }
            }
        } else {
            // Short-form requests and anything four hours or more away are shown as month/day and
            // time in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.CHINA);
            return sdf.format(new Date(timestamp));
        }

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson(){
        // Parses the toString output first. If that throws, it builds the object field by field,
        // storing timestamp as a string, and returns null only when a put fails.
        try {
            return new JSONObject(toString());
        }catch (Exception e){
            try {
                JSONObject result = new JSONObject();
                result.put("hitokoto", getText());
                result.put("source", getSource());
                result.put("from", getFrom());
                result.put("timestamp", getTimestamp());
                return result;
            } catch (JSONException e1){
                e1.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public String toString(){
        String[] keys = {"hitokoto", "source", "from", "timestamp"};
        String[] values = {getText(), getSource(), getFrom(), getTimestamp()};
        return AppInfo.formatPairs(keys, values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Hitokoto hitokoto = (Hitokoto) obj;
        return text.equals(hitokoto.getText());
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

}
