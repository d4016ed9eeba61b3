/*
 * Checks the timer that refreshes the widget, turning auto refresh off from settings, and how the
 * interval preference is parsed. runningService places a widget, discards the services that
 * placing started and starts HitokotoService with refresh false, so only the timer can queue later
 * refreshes. idleFor advances the main looper's clock, so delayed posts fire without real waiting.
 */
package com.ixvonix;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.ui.PrefsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: auto refresh */
public class SettingsAutoRefreshTest extends AppTestBase {

    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A placed widget and the service running, as after placing it */
    private int runningService() {
        int id = placeWidget();
        shadowOf(app).clearStartedServices();
        HitokotoService.startRefresh(app, false);
        runStartedServices();
        return id;
    }

    @Test
    public void serviceRefreshesWidgetEveryInterval() throws Exception {
        useLocalApi("hitokoto", "source", "json");
        // An interval of "2" minutes is 120 s, so nothing is queued after 119 s and one refresh
        // intent appears at 120 s.
        WidgetPrefs.getInstance().setListTimeInterval("2");
        final int id = runningService();
        idleFor(Duration.ofSeconds(119));
        assertNull(shadowOf(app).getNextStartedService());
        idleFor(Duration.ofSeconds(1));
        Intent refresh = shadowOf(app).getNextStartedService();
        // The timer's intent names the placed widget and carries startRefreshFlag true.
        assertEquals(id, refresh.getIntExtra("appWidgetId", -1));
        assertTrue(refresh.getBooleanExtra("startRefreshFlag", false));
        runService(refresh);
        waitFor(() -> widgetText(id, R.id.widget_content).equals("本机一言"));
    }

    @Test
    public void switchingAutoRefreshOffStopsTheService() {
        runningService();
        PrefsFragment settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("checkbox_auto_refresh")).setChecked(false);
        assertEquals(component(HitokotoService.class), shadowOf(app).getNextStoppedService().getComponent());
        // Services queued by the change are run, then half an hour passes with no new start,
        // showing that no timer is left.
        runStartedServices();
        idleFor(Duration.ofMinutes(30));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshIntervalRules() {
        WidgetPrefs prefs = WidgetPrefs.getInstance();
        // Valid minutes scale by 60000, so 1 gives 60000 and 1440 gives 86400000; the third pair
        // is asserted as written.
        String[][] cases = {{"1", "60000"}, {"1440", "86400000"}, {"1994", "1800"}};
        for (String[] c : cases) {
            prefs.setListTimeInterval(c[0]);
            assertEquals(Long.parseLong(c[1]), prefs.getRefreshIntervalMillis());
        }
        // A non-integer, a value above 1440, letters and the empty string each reset the interval
        // to "10" (600000 ms) with a toast.
        for (String bad : new String[]{"0.5", "1441", "abc", ""}) {
            prefs.setListTimeInterval(bad);
            assertEquals(600000, prefs.getRefreshIntervalMillis());
            assertEquals("10", prefs.getListTimeInterval());
            assertEquals("刷新间隔参数异常,已重置为默认值(10分钟)", ShadowToast.getTextOfLatestToast());
        }
    }
}
