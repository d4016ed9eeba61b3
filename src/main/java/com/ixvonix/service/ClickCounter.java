/*
 * Counts widget taps in one detection window. When run, it sends message 0 for exactly one tap and
 * message 1 for any other count, then records the tap type in StatisticsStore, and for double taps
 * the gap between the last two taps. run() clears the static instance, so the next tap starts a
 * new window, while the two static timestamps carry over.
 */
package com.ixvonix.service;

import android.os.Handler;

import com.ixvonix.refresh.StatisticsStore;
import com.ixvonix.util.Logger;

public class ClickCounter extends Thread {
    private static ClickCounter instance;
    private static long previousClickTime;
    private static long lastClickTime;
    /**
     * Package-visible so the service can tell the first tap of a window.
     */
    int clickCount = 0;
    private Handler callback;

    private ClickCounter() {
    }

    private void setHandler(Handler handler) {
        this.callback = handler;
    }

    public static ClickCounter getInstance(Handler callback) {
        if (null == instance) {
            previousClickTime = System.currentTimeMillis();
            instance = new ClickCounter();
        }
        instance.setHandler(callback);
        return instance;
    }

    @Override
    public void run() {
        Logger.log("WidgetClickEventService ClickCountThread-----count:" + clickCount);
        if (clickCount == 1) {
            if (null != callback) callback.sendEmptyMessage(0);
            Logger.log("WidgetClickEventService ClickCountThread-----EVENT:单击");
            notifyClickType("单击");
        } else {
            if (null != callback) callback.sendEmptyMessage(1);
            Logger.log("WidgetClickEventService ClickCountThread-----EVENT:双击");
            notifyClickType("双击");
        }
        clickCount = 0;
        callback = null;
        // Clearing the instance makes the next getInstance build a fresh Thread, since a started
        // Thread cannot be started again.
        instance = null;
    }

    /**
     * 记录一次单击事件
     */
    public void recordClick() {
        clickCount++;
        long currentTime = System.currentTimeMillis();
        if (lastClickTime == 0L) {
            lastClickTime = currentTime;
        } else {
            previousClickTime = lastClickTime;
            lastClickTime = currentTime;
        }
    }

    /**
     * 记录点击类型统计
     *
     * @param type 点击类型
     */
    private void notifyClickType(String type) {
        if ("双击".equals(type)) {
            // Example: taps at 1000 and 1200 ms leave previousClickTime 1000 and lastClickTime
            // 1200, an interval of 200.
            int interval = (int) (lastClickTime - previousClickTime);
            Logger.log("ClickTypeCheckThread 两次点击之间时间间隔:" + interval + "ms");
            StatisticsStore.getInstance().capDoubleClickInterval(interval);
        }
        StatisticsStore.getInstance().incrementClickCount(type);
    }
}
