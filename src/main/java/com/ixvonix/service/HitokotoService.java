/*
 * Keeps widgets refreshed on a timer, driven by start intents. The static helpers pack four values
 * into the intent: a widget id (-1 for all), an immediate-refresh flag, a success-message flag and
 * a click flag. onStartCommand reads them back and cancels any pending task for each target
 * widget. It can refresh at once, and when auto refresh is on it schedules a RefreshTask. Tasks
 * sit in a static map keyed by widget id and run on one shared Handler, each reposting itself
 * until cancelRefresh removes it.
 */
package com.ixvonix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;

import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.util.Logger;
import com.ixvonix.widget.HitokotoWidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Example:
 * HitokotoService.startRefresh(getApplicationContext(),true);//启动后立即刷新
 * HitokotoService.startRefresh(getApplicationContext(),false);//启动后仅执行定时刷新
 * HitokotoService.startRefreshWithFlags(getApplicationContext(),true,true);//启动后立即刷新并显示更新成功提示
 * HitokotoService.restart(getApplicationContext())；//重启服务
 * HitokotoService.stop(getApplicationContext());//停止服务
 */
public class HitokotoService extends Service {
    /**
     * Shared by all tasks so that cancelRefresh, a static method, can remove their callbacks
     * without a service instance.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Maps each widget id to its latest task. onCreate empties the map.
     */
    private static final SparseArray<RefreshTask> refreshTasks = new SparseArray<>();

    public static void startRefresh(Context context, boolean startRefreshFlag) {
        startRefreshWithFlags(context, startRefreshFlag, false);
    }

    /**
     * 刷新所有小部件
     *
     * @param context Context
     */
    public static void startRefreshWithFlags(Context context, boolean startRefreshFlag, boolean showSuccessInfo) {
        startWithOptions(context, -1, startRefreshFlag, showSuccessInfo, false);
    }

    /**
     * 启动服务
     *
     * @param context             Context
     * @param appWidgetId         刷新小部件ID，-1 全部刷新
     * @param startRefreshFlag    是否启动后立即刷新
     * @param showSuccessInfo     是否显示刷新成功提示
     * @param isFromWidgetOnClick 是否由小部件点击事件发出刷新
     */
    public static void startWithOptions(Context context, int appWidgetId, boolean startRefreshFlag, boolean showSuccessInfo, boolean isFromWidgetOnClick) {
        Intent starter = new Intent(context, HitokotoService.class);
        starter.putExtra("appWidgetId", appWidgetId);
        starter.putExtra("startRefreshFlag", startRefreshFlag);
        starter.putExtra("showSuccessInfo", showSuccessInfo);
        starter.putExtra("isFromClickEvent", isFromWidgetOnClick);
        // These extra keys must match the ones read in onStartCommand; the click flag travels as
        // isFromClickEvent.
        context.startService(starter);
    }

    /**
     * 停止服务
     *
     * @param context Context
     */
    public static void stop(Context context) {
        // Pending tasks are cancelled first because they are posted on the static handler and
        // would otherwise keep reposting.
        cancelRefresh(-1);
        Intent stopper = new Intent(context,
                HitokotoService.class);
        context.stopService(stopper);
    }

    /**
     * 重启服务
     *
     * @param context Context
     */
    public static void restart(Context context) {
        restartWithFlag(context, false);
    }

    public static void restartWithFlag(Context context, boolean startRefreshFlag) {
        // Cancelling and stopping first means the restarted service schedules its tasks from
        // scratch.
        stop(context);
        startRefresh(context, startRefreshFlag);
    }

    /**
     * 启动定时循环刷新
     *
     * @param appWidgetId 小部件ID，-1 全部刷新
     */
    public void startRepeatRefresh(int appWidgetId) {
        Logger.log("startRepeatRefresh appWidgetId:" + appWidgetId);
        // For -1 this recurses once per existing widget id, so each widget gets its own task; with
        // no widgets nothing is scheduled.
        if (appWidgetId == -1) {
            int[] appWidgetIds = HitokotoWidgetProvider.getAllWidgetIds(this);
            for (int id : appWidgetIds) {
                startRepeatRefresh(id);
            }
        } else {
            long intervalMillis = WidgetPrefs.getInstance().getRefreshIntervalMillis();
            RefreshTask task = refreshTasks.get(appWidgetId);
            // Removing the old task first keeps a widget from having two self-reposting tasks at
            // once.
            if (task != null) {//取消之前的任务
                mainHandler.removeCallbacks(task);
            }
            task = new RefreshTask(this, appWidgetId);
            refreshTasks.put(appWidgetId, task);
            // The first timed refresh comes one full interval after scheduling, not at once.
            mainHandler.postDelayed(task, intervalMillis);
        }
    }

    /**
     * 取消指定刷新任务
     *
     * @param appWidgetId 小部件ID，-1 全部取消
     */
    public static void cancelRefresh(int appWidgetId) {
        if (appWidgetId == -1) {
            // Only the callbacks are removed; the map entries stay until a new schedule for that
            // id replaces them or onCreate clears the map.
            int cnt = refreshTasks.size();
            for (int i = 0; i < cnt; i++) {
                RefreshTask task = refreshTasks.valueAt(i);
                if (task != null) {
                    mainHandler.removeCallbacks(task);
                }
            }
        } else {
            RefreshTask task = refreshTasks.get(appWidgetId);
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshTasks.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is replaced by an empty one, so every extra takes its default: all
        // widgets, no immediate refresh and no success message.
        if (intent == null) {
            intent = new Intent();
        }
        // 读取设置
        WidgetPrefs prefs = WidgetPrefs.getInstance();
        boolean isAutoRefresh = prefs.isAutoRefresh();
        boolean startRefreshFlag = intent.getBooleanExtra("startRefreshFlag", false);
        boolean isFromWidgetOnClick = intent.getBooleanExtra("isFromClickEvent", false);
        int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        boolean showSuccessInfo = intent.getBooleanExtra("showSuccessInfo", false);

        List<Integer> appWidgetIds = new ArrayList<>();
        if (appWidgetId == -1) {//未指定小部件ID，刷新所有
            int[] allAppWidgetIds = HitokotoWidgetProvider.getAllWidgetIds(getApplicationContext());
            for (int allAppWidgetId : allAppWidgetIds) {
                appWidgetIds.add(allAppWidgetId);
                Logger.log("HitokotoService onStartCommand，未指定小部件，遍历刷新全部:" + allAppWidgetId);
            }
        } else {
            appWidgetIds.add(appWidgetId);
        }

        for (Integer integer : appWidgetIds) {
            //先取消循环事件,防止多次叠加
            cancelRefresh(integer);
            if (startRefreshFlag) {//启动后立即刷新
                RefreshTool.refreshWidgetData(integer, showSuccessInfo, isFromWidgetOnClick);
            }
            if (isAutoRefresh) {//启动定时循环刷新
                startRepeatRefresh(integer);
            }
        }

        // START_REDELIVER_INTENT asks the system to recreate the service after its process is
        // killed and pass the last intent again, so the same widgets are rescheduled.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Logger.log("HitokotoService onDestroy");
        super.onDestroy();
        // Cancelling here also covers stops that do not go through stop().
        cancelRefresh(-1);
    }

    /**
     * Inner class, so each task holds the service instance that created it.
     */
    class RefreshTask implements Runnable {
        private int appWidgetId = -1;
        private Context context;

        RefreshTask(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void run() {
            // The interval is read again on every run, so a changed setting applies from the next
            // cycle. For example, after a change from 60,000 to 30,000 ms, the repost after this
            // refresh waits 30,000.
            long intervalMillis = WidgetPrefs.getInstance().getRefreshIntervalMillis();
            Logger.log("HitokotoService handler run ,RefreshTimeInterval:" + intervalMillis);
            RefreshTool.refreshWidget(appWidgetId);
            // Reposting itself makes the task repeat until its callbacks are removed.
            mainHandler.postDelayed(this, intervalMillis);
        }
    }
}
