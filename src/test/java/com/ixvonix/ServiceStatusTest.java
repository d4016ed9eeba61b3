/*
 * Opens the service status screen and checks its title, status and button text while
 * HitokotoService is stopped, then checks that the button starts it. It fakes a running service
 * through the ActivityManager shadow and cycles pause and resume, so the screen reads the state
 * again. After that the same button stops the service.
 */
package com.ixvonix;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.TextView;

import com.ixvonix.activity.ServiceStatusActivity;
import com.ixvonix.service.HitokotoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the service status screen starts and stops the service */
public class ServiceStatusTest extends AppTestBase {

    @Test
    public void showsStateAndStartsOrStopsService() {
        ActivityController<ServiceStatusActivity> c = Robolectric.buildActivity(ServiceStatusActivity.class).setup();
        ServiceStatusActivity a = c.get();
        TextView status = (TextView) a.findViewById(R.id.act_status);
        TextView button = (TextView) a.findViewById(R.id.btn_action);
        assertEquals("后台服务状态", a.getSupportActionBar().getTitle());
        assertEquals("状态:已停止", status.getText().toString());
        assertEquals("启动服务", button.getText().toString());
        button.performClick();
        // The click must have queued a start intent for HitokotoService.
        assertEquals(component(HitokotoService.class), shadowOf(app).getNextStartedService().getComponent());

        // Robolectric reports no running services until one is set on the ActivityManager shadow,
        // and this entry only needs a matching component.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component(HitokotoService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // The status shown changes only after this pause and resume, so the new state is read at
        // that point.
        c.pause().resume();
        assertEquals("状态:正在运行", status.getText().toString());
        assertEquals("停止服务", button.getText().toString());
        button.performClick();
        // In the running state the same button issues a stop for the service.
        assertEquals(component(HitokotoService.class), shadowOf(app).getNextStoppedService().getComponent());
    }
}
