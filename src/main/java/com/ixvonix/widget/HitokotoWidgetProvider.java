/*
 * Turns widget lifecycle callbacks and broadcasts into widget redraws or HitokotoService requests.
 * onReceive gathers the target ids from the "appWidgetId" extra, otherwise from
 * EXTRA_APPWIDGET_IDS, otherwise from every instance when the boot broadcast carries none, and
 * then per action either renders text or asks the service for new data. updateWidget falls back to
 * the stored current hitokoto and requests a refresh if none exists. It then applies WidgetPrefs
 * settings and sets a click PendingIntent to WidgetClickEventService. The first instance added
 * starts a refresh and the last one removed stops the service.
 */
package com.ixvonix.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.service.WidgetClickEventService;
import com.ixvonix.util.AppInfo;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;
import com.ixvonix.util.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责app小部件
 */
public class HitokotoWidgetProvider extends AppWidgetProvider {

    /**
     * Called when the first instance is added; the loop only logs the ids.
     */
    @Override
    public void onEnabled(Context context) {
        int[] ids = getAllWidgetIds(context);
        for (int id : ids) {
            Logger.log("onEnabled:第一个Widget被添加," + id);
        }
        Toast.makeText(context, "长按小部件可调整尺寸!", Toast.LENGTH_SHORT).show();
        HitokotoService.startRefresh(context, true);
        super.onEnabled(context);
    }

    /**
     * Only logs the stored minimum height; resizeWidget also calls it directly.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Logger.log("onAppWidgetOptionsChanged getWidgetHeight:" + WidgetPrefs.getInstance().getWidgetMinHeight(appWidgetId));
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; the background service is stopped with it.
        Logger.log("onDisabled:最后一个Widget被删除");
        HitokotoService.stop(context);
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Logger.log("onUpdate:Widget更新");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.log("HitokotoWidgetProvider appWidgetIds.length:" + appWidgetIds.length);
        if (appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                // Each id overwrites the same shared key, so the last id in the array is what
                // stays stored; the service is restarted once per id.
                SpUtils.putShareInt(context, "appWidgetId", appWidgetId);
                Logger.log("onUpdate:appWidgetId:" + appWidgetId);
                HitokotoService.restartWithFlag(context, true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate, onEnabled and the others, and
        // the same intent is then handled again below. An APPWIDGET_UPDATE carrying
        // EXTRA_APPWIDGET_IDS therefore also reaches the default case and updateWidget for each
        // id.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Logger.log("onReceive:接收到广播 " + action);
        // A null or empty action stops here, after super has already run.
        if (TextUtils.isEmpty(action)) return;
        // 当remote air 调整大小完后，发送当前控件新的宽高
        if ((action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE"))
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            // After resizing, handling continues below, so the resize action reaches the default
            // case for any ids gathered there.
            resizeWidget(context, intent);
        }

        String hitokotoJson = intent.getStringExtra("hitokoto");
        // -1 means no single id was given.
        int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        List<Integer> idList = new ArrayList<>();
        // 如果没传id
        if (appWidgetId == -1) {
            Bundle extras = intent.getExtras();
            int[] customIds;
            if (null != extras) {
                customIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (customIds != null) {
                    for (int i : customIds) {
                        Logger.log("onReceive:遍历ids,id=" + i);
                        idList.add(i);
                    }
                }
            }
            // 开机广播不带id,刷新桌面上所有的widget
            if (idList.isEmpty() && Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                for (int i : getAllWidgetIds(context)) {
                    idList.add(i);
                }
            }
        } else {
            idList.add(appWidgetId);
        }
        // With an empty list nothing below runs for this broadcast.
        for (Integer id : idList) {
            Logger.log("onReceive:appWidgetId:" + id);
            switch (action) {
                // Renders the text passed in the "hitokoto" extra; updateWidget replaces a missing
                // one with the stored current hitokoto.
                case "com.ixvonix.widget":
                case "com.ixvonix.custom":
                    updateWidget(context, hitokotoJson, id);
                    break;
                case "com.ixvonix.refresh":
                // Does not render here; asks the service to fetch for this id and passes on
                // whether a widget click triggered it.
                case Intent.ACTION_BOOT_COMPLETED: // 开机广播
                    Logger.log("HitokotoWidgetProvider 开机广播");
                    boolean isFromClickEvent = intent.getBooleanExtra("isFromClickEvent", false);
                    HitokotoService.startWithOptions(context, id, true, false, isFromClickEvent);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    Logger.log("HitokotoWidgetProvider 解锁广播");
                    break;
                // These are not rendered; super has already routed them to the matching lifecycle
                // callbacks.
                case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
                    // 删除 禁用不处理
                    break;
                default:
                    updateWidget(context, hitokotoJson, id);
            }
        }
    }

    /**
     * 根据格数换算小部件的最小宽高并通知尺寸变化
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void resizeWidget(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        int widgetSpanx = intent.getIntExtra("widgetspanx", 0);
        int widgetSpany = intent.getIntExtra("widgetspany", 0);
        // Only positive id and span values are used. Each cell counts as 74, so a 4 by 2 widget
        // gives a minimum width of 296 and a minimum height of 148.
        if ((appWidgetId > 0) && (widgetSpanx > 0) && (widgetSpany > 0)) {
            int width = 74;
            int height = 74;
            Bundle newOptions = new Bundle();
            newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height * widgetSpany);
            newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width * widgetSpanx);

            // The options go straight to this class's callback, not through AppWidgetManager.
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        }
    }

    /**
     * 更新小部件
     *
     * @param context       上下文环境
     * @param hitokotoJson  hitokoto数据
     * @param appWidgetId   widget id
     */
    public void updateWidget(Context context, String hitokotoJson, int appWidgetId) {
        Logger.log("updateWidget hitokotoJson:" + hitokotoJson + ",appWidgetId:" + appWidgetId);
        // 如果没有传递hitokoto数据则读取本地数据
        if (RefreshTool.isHitokotoEmpty(hitokotoJson)) {
            hitokotoJson = RefreshTool.getCurrentHitokoto(context).toString();
            Logger.log("HitokotoWidgetProvider hitokoto为空,取出保存的当前的hitokoto:" + hitokotoJson);
        }
        // 一言数据仍然为空 则请求刷新
        if (RefreshTool.isHitokotoEmpty(hitokotoJson)) {
            // With still no data, a refresh is requested and the widget is left as it is.
            Logger.log("HitokotoWidgetProvider 没有hitokoto数据 请求刷新");
            HitokotoService.startRefresh(context, true);
            return;
        }
        // 如果开启繁体字则转换繁体字
        if (WidgetPrefs.getInstance().isTraditionalChinese()) {
            // The conversion runs on the whole string before it is parsed.
            hitokotoJson = TextFormatter.convertText(hitokotoJson);
        }
        SimpleHitokoto simpleHitokoto = new SimpleHitokoto(hitokotoJson, context);
        String content = simpleHitokoto.getText();
        String sourceText = simpleHitokoto.getSource();
        if (WidgetPrefs.getInstance().isShakeEnabled()) {
            AppInfo.vibrate(context);
        }
        // 把展示的一言记下来
        RefreshTool.cacheHitokoto(simpleHitokoto.toString());
        int layoutResource = WidgetPrefs.getInstance().getLayoutResource();
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResource);
        // The source line is shown only when it is non-empty and the preference allows it.
        if (!TextUtils.isEmpty(sourceText) && WidgetPrefs.getInstance().isSourceShown()) {
            remoteViews.setViewVisibility(R.id.widget_source, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_source, View.GONE);
        }
        // The stored minimum height feeds text formatting for both the content and the source.
        int widgetSize = WidgetPrefs.getInstance().getWidgetMinHeight(appWidgetId);
        String resultText = TextFormatter.formatText(context, content, false, widgetSize);
        String sourceName = TextFormatter.formatText(context, sourceText, true, widgetSize); // 更新来源

        Logger.log("widget hitokoto text:\n" + resultText);
        if (WidgetPrefs.getInstance().isVerticalGravity()) {
            String[] textArr = resultText.split("\n");
            // A column count c allows a first line of 2c-1 characters, so 3 columns allow 5. When
            // the text has more than one line and its first line is longer, the id is handed to
            // HitokotoService and this call returns without updating the widget.
            int maxLength = WidgetPrefs.getInstance().getVerticalColumnCount() * 2 - 1;
            if (textArr.length > 1 && textArr[0].length() > maxLength) {
                HitokotoService.startWithOptions(context, appWidgetId, true, false, false);
                return;
            }
        }

        // 是否开启文字加粗
        if (WidgetPrefs.getInstance().isTextBold()) {
            SpannableString ss = new SpannableString(resultText);
            StyleSpan span = new StyleSpan(Typeface.BOLD);
            // The bold span covers the whole text.
            ss.setSpan(span, 0, resultText.length(), 0);// 设置粗体
            remoteViews.setTextViewText(R.id.widget_content, ss);
            if (!TextUtils.isEmpty(sourceName)) {
                SpannableString sourceSpan = new SpannableString(sourceName);
                StyleSpan sourceNameSpan = new StyleSpan(Typeface.BOLD);
                sourceSpan.setSpan(sourceNameSpan, 0, sourceSpan.length(), 0);// 设置粗体
                remoteViews.setTextViewText(R.id.widget_source, sourceSpan);
            }
        } else {
            remoteViews.setTextViewText(R.id.widget_content, resultText);
            if (!TextUtils.isEmpty(sourceName)) {
                remoteViews.setTextViewText(R.id.widget_source, sourceName);
            }
        }
        // 更新字体颜色
        int textColor = WidgetPrefs.getInstance().getCustomFontColor();
        float textSize = WidgetPrefs.getInstance().getHitokotoTextSize();
        float sourceTextSize = WidgetPrefs.getInstance().getSourceTextSize();
        remoteViews.setTextColor(R.id.widget_content, textColor);
        remoteViews.setTextColor(R.id.widget_source, textColor);
        remoteViews.setTextViewTextSize(R.id.widget_content, TypedValue.COMPLEX_UNIT_SP, textSize);
        remoteViews.setTextViewTextSize(R.id.widget_source, TypedValue.COMPLEX_UNIT_SP, sourceTextSize);
        // 给widget设置点击服务
        Intent refreshIntent = new Intent(context, WidgetClickEventService.class);
        refreshIntent.putExtra("appWidgetId", appWidgetId);
        refreshIntent.putExtra("Random", Math.random() * 1000);
        // The request code is the widget id, so each widget gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with these.
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_root_layout, pendingIntent);
        // 获取widget管理
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // An id of -1 applies the views to every instance of this provider.
        if (appWidgetId == -1) { // 整个widget都设置text
            ComponentName widget = new ComponentName(context.getPackageName(), HitokotoWidgetProvider.class.getName());
            appWidgetManager.updateAppWidget(widget, remoteViews);
        } else { // 仅在当前widget上
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * 获取桌面上所有的widget的id
     *
     * @param context 上下文环境
     * @return 桌面上所有的widget的id
     */
    public static int[] getAllWidgetIds(Context context) {
        // Lists the ids of every instance of this provider; the array is empty when none is
        // placed.
        ComponentName componentName = new ComponentName(context, HitokotoWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        Logger.log("getAllWidgetIds size:" + appWidgetIds.length);
        for (int i : appWidgetIds) {
            Logger.log("getAllWidgetIds :" + i);
        }
        return appWidgetIds;
    }
}
