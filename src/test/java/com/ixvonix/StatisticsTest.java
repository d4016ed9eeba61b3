/*
 * Drives WidgetClickEventService directly with five taps on one placed widget, then checks the
 * totals StatisticsActivity prints. The main looper's clock decides which taps group into a double
 * click, while the test waits on the wall clock to make its two double clicks at different speeds,
 * so that only the faster interval is expected.
 */
package com.ixvonix;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvonix.refresh.StatisticsStore;
import com.ixvonix.service.WidgetClickEventService;
import com.ixvonix.ui.StatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: statistics of refreshes and widget clicks counted by the app */
public class StatisticsTest extends AppTestBase {

    @Test
    public void showsCountedRefreshesClicksAndFastestDoubleClick() throws Exception {
        useLocalApi("hitokoto", "source", "json");
        final int id = placeWidget();
        // The start records are drained without running them, so the refresh count expected at the
        // end covers only the refresh run after the first tap.
        while (shadowOf(app).getNextStartedService() != null) {
            // placing the widget starts its own refresh, not run here
        }
        app.getSharedPreferences("com.ixvonix_preferences", 0).edit().putBoolean("checkbox_double_click", true).commit();
        ServiceController<WidgetClickEventService> tap = Robolectric.buildService(WidgetClickEventService.class,
                new Intent().putExtra("appWidgetId", id)).create();
        tap.startCommand(0, 1);
        settle();
        runStartedServices(); // the single click refreshes (default action)
        waitFor(() -> widgetText(id, R.id.widget_content).equals("本机一言"));

        tap.startCommand(0, 2);
        tap.startCommand(0, 3);
        settle();
        final int fastest = StatisticsStore.getInstance().getDoubleClickInterval();
        tap.startCommand(0, 4);
        final long first = System.currentTimeMillis();
        // The looper's clock does not move during this wall-clock wait, so the fifth tap still
        // joins the fourth as the second double click, which is more than 100 ms slower, and the
        // fastest stays the first.
        waitFor(() -> System.currentTimeMillis() - first > fastest + 100);
        tap.startCommand(0, 5);
        settle();

        StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertEquals("刷新次数:1\n单击次数:1\n双击次数:2\n双击最快手速:两次点击间隔(" + fastest + "ms)\n",
                ((TextView) a.findViewById(R.id.tv_statistics)).getText().toString());
    }

    /** Lets the 300 ms double-click window pass */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
