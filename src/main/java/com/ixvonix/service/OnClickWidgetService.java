/*
 * Handles a tap on the widget. onStartCommand reads which click option the user picked, either for
 * the top-right spot or for the rest of the widget, and runClickEvent carries it out. Each run
 * ends by starting HitokotoService with flags that describe the click, then stops itself, so the
 * service lasts only for one click.
 */
package com.ixvonix.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.ui.MainActivity;
import com.ixvonix.ui.ShareActivity;
import com.ixvonix.utils.Logx;
import com.ixvonix.utils.SPUtils;

public class OnClickWidgetService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logx.d( "OnClickWidgetService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logx.d( "OnClickWidgetService onStartCommand");

        // A missing extra reads as false, so a plain click uses the list_click_option setting.
        boolean isRightTopClick = intent.getBooleanExtra("isRightTopClick",false);

        Logx.d( "OnClickWidgetService onStartCommand isRightTopClick :" + isRightTopClick);
        // Both settings default to "0", so with nothing stored case "0" runs, which adds
        // startRefreshFlag.
        String clickEvent;
        if(isRightTopClick){
            clickEvent= SPUtils.getString(this,"com.ixvonix_preferences","list_right_top_click_option","0");
        }else {
            clickEvent = SPUtils.getString(this, "com.ixvonix_preferences", "list_click_option", "0");
        }
        runClickEvent(clickEvent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The HitokotoService intent is built for every option, so that service is started even when
     * the click opens an activity or copies text.
     */
    private void runClickEvent(String clickEvent) {
        Intent in = new Intent(this,HitokotoService.class);


        if(WidgetPrefs.getInstance().isAutoRefresh()){
            in.putExtra("startRepeatFlag",true);
        }
        in.putExtra("isFromClickEvent", true);

        Intent action = new Intent();
        switch (clickEvent){
            case "0":
                in.putExtra("startRefreshFlag", true);
                break;
            case "1":
                action.setComponent(new ComponentName(this, ShareActivity.class));
                // A Service context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(action);
                break;
            case "2":
                action.setComponent(new ComponentName(this, MainActivity.class));
                action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(action);
                break;
            case "3":
                ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                SimpleHitokoto currentHitokoto = RefreshTool.getCurrentHitokoto(this);
                String hitokoto = currentHitokoto.getText();
                String source = currentHitokoto.getSource();
                // An empty or null source adds nothing; for text "abc" and source "xyz" the clip
                // is "abc——xyz".
                if(!TextUtils.isEmpty(source)){
                    source = "——" + source;
                }
                copy.setPrimaryClip(ClipData.newPlainText(null,hitokoto+source));
                Toast.makeText(this,"Hitokoto已复制",Toast.LENGTH_SHORT).show();
                break;
            // Option "4" and any unknown value add no action, but HitokotoService is still started
            // below.
            case "4":
            default:
                break;

        }
        startService(in);

        // Stops after handing off the work, so the service does not linger between clicks.
        stopSelf();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Logx.d( "OnClickWidgetService onDestroy");
    }
}
