/*
 * Keeps usage counters and a double-click interval setting as integers in the "statistics"
 * preference file, through a lazily created singleton that holds no state of its own. Every getter
 * reads preferences and every setter writes them directly, so an increment reads the stored value
 * and writes back one more.
 */
package com.ixvonix.refresh;

import com.ixvonix.HitokotoApplication;
import com.ixvonix.util.SpUtils;

public class StatisticsStore {
    public static String PREF_NAME = "statistics";
    public static String KEY_SINGLE_CLICK_COUNT = "singleClickCount";
    public static String KEY_DOUBLE_CLICK_COUNT = "doubleClickCount";
    public static String KEY_DOUBLE_CLICK_INTERVAL = "doubleClickInterval";
    public static String KEY_REFRESH_COUNT = "refreshCount";

    private static StatisticsStore instance;

    private StatisticsStore() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static StatisticsStore getInstance() {
        if (instance == null) {
            synchronized (StatisticsStore.class) {
                if (instance == null) {
                    instance = new StatisticsStore();
                }
            }
        }
        return instance;
    }

    /**
     * Only the exact label "双击" selects the double-click counter. Any other label, null included,
     * shares the single-click counter.
     */
    private String getClickKey(String key) {
        if ("双击".equals(key)) {
            return KEY_DOUBLE_CLICK_COUNT;
        }
        return KEY_SINGLE_CLICK_COUNT;
    }

    public int getClickCount(String key) {
        return SpUtils.getInt(HitokotoApplication.getInstance(), PREF_NAME, getClickKey(key), 0);
    }

    public void setClickCount(String key, int value) {
        SpUtils.putInt(HitokotoApplication.getInstance(), PREF_NAME, getClickKey(key), value);
    }

    public void incrementClickCount(String key) {
        setClickCount(key, getClickCount(key) + 1);
    }

    /**
     * Returns 300 until a value has been stored.
     */
    public int getDoubleClickInterval() {
        return SpUtils.getInt(HitokotoApplication.getInstance(), PREF_NAME, KEY_DOUBLE_CLICK_INTERVAL, 300);
    }

    public void setDoubleClickInterval(int value) {
        SpUtils.putInt(HitokotoApplication.getInstance(), PREF_NAME, KEY_DOUBLE_CLICK_INTERVAL, value);
    }

    /**
     * Only lowers the value: a stored 500 with max 400 becomes 400, while a stored 300 stays 300.
     */
    public void capDoubleClickInterval(int max) {
        if (getDoubleClickInterval() > max) {
            setDoubleClickInterval(max);
        }
    }

    public int getRefreshCount() {
        return SpUtils.getInt(HitokotoApplication.getInstance(), PREF_NAME, KEY_REFRESH_COUNT, 0);
    }

    public void setRefreshCount(int value) {
        SpUtils.putInt(HitokotoApplication.getInstance(), PREF_NAME, KEY_REFRESH_COUNT, value);
    }

    public void incrementRefreshCount() {
        setRefreshCount(getRefreshCount() + 1);
    }
}
