/*
 * Turns widget tap intents into one configured action. Each start records a tap on the shared
 * ClickCounter. With double tap enabled, the first tap of a window posts the counter on the
 * handler for 300 ms so later taps can join the count. Otherwise the counter thread runs at once
 * and reports a single tap. The counter's message reaches ClickEventHandler, which reads the
 * matching option from WidgetPrefs and calls handleWidgetAction to perform it and stop the
 * service.
 */
package com.ixvonix.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.util.Logger;
import com.ixvonix.ui.MainActivity;
import com.ixvonix.ui.ShareActivity;

import java.lang.ref.WeakReference;

/**
 * 检测小部件单击/双击
 */
public class WidgetClickEventService extends Service {

    private ClickEventHandler handler = new ClickEventHandler(this);
    /**
     * Overwritten by each start intent, so the action uses the id from the latest tap.
     */
    private int appWidgetId = -1;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("WidgetClickEventService onStartCommand");
        this.appWidgetId = intent.getIntExtra("appWidgetId", -1);
        ClickCounter counter = ClickCounter.getInstance(handler);
        counter.recordClick();
        if (WidgetPrefs.getInstance().isDoubleClickEnabled()) {
            // Only the first tap posts the check; later taps within 300 ms just raise clickCount.
            // For example, two taps 200 ms apart reach run with a count of 2 and give message 1.
            if (1 == counter.clickCount) {//启动检测线程
                handler.postDelayed(counter, 300);
            }
        } else {
            // start() runs the counter on its own thread right away with a count of 1, so the
            // single-tap message is sent.
            counter.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public int getAppWidgetId() {
        return this.appWidgetId;
    }

    /**
     * 处理小部件事件
     *
     * @param appWidgetId 小部件ID
     * @param choice      小部件事件 0:刷新/1:分享/2:打开APP/3:复制
     */
    private void handleWidgetAction(int appWidgetId, String choice) {
        Intent intent = new Intent();
        // An option outside 0 to 3 matches no case, and the service is still stopped below.
        switch (choice) {
            case "0":
                RefreshTool.sendRefreshBroadcast(appWidgetId, true);
                break;
            case "1":
                intent.setComponent(new ComponentName(this, ShareActivity.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                break;
            case "2":
                intent.setComponent(new ComponentName(this, MainActivity.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                break;
            case "3":
                // 获取系统剪贴板
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    // Returning here skips the stopSelf call below.
                    return;
                }
                String copyText;
                SimpleHitokoto hitokoto = RefreshTool.getCurrentHitokoto(this);
                String hitokotoText = hitokoto.getText();
                String hitokotoSource = hitokoto.getSource();
                // With text T and source S, the copied text reads T——S.
                copyText = hitokotoText + (TextUtils.isEmpty(hitokotoSource) ? hitokotoSource : "——" + hitokotoSource);
                // 用ClipData创建剪贴板内容
                ClipData clip = ClipData.newPlainText(null, copyText);
                // 将内容设置到系统剪贴板
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Hitokoto已复制", Toast.LENGTH_SHORT).show();
                break;
        }
        stopSelf();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the service object from being
     * collected; once it has been collected, the message is dropped.
     */
    private static class ClickEventHandler extends Handler {
        private WeakReference<Context> serviceRef;

        ClickEventHandler(Context context) {
            this.serviceRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message message) {
            // The cast holds because the only Context passed in is the service itself.
            WidgetClickEventService service = (WidgetClickEventService) serviceRef.get();
            if (null != service) {
                switch (message.what) {
                    case 0:
                        Logger.log("WidgetClickEventService ClickCountThread-----RESULT:响应单击事件");
                        service.handleWidgetAction(service.getAppWidgetId(), WidgetPrefs.getInstance().getClickOption());
                        break;
                    case 1:  //响应双击事件
                        Logger.log("WidgetClickEventService ClickCountThread-----RESULT:响应双击事件");
                        service.handleWidgetAction(service.getAppWidgetId(), WidgetPrefs.getInstance().getDoubleClickOption());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
