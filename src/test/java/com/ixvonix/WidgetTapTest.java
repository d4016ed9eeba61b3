/*
 * Taps a placed widget's root view and runs the services the tap starts, then checks what each
 * click option does and how taps are grouped. Taps that fall within 300 ms of the last one on the
 * main looper's clock merge into one click, counted as single or double in StatisticsStore. The
 * double-click interval is checked against wall-clock time. OnClickWidgetService is also run on
 * its own for each click option.
 */
package com.ixvonix;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvonix.refresh.StatisticsStore;
import com.ixvonix.service.ClickCounter;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.service.OnClickWidgetService;
import com.ixvonix.ui.MainActivity;
import com.ixvonix.ui.ShareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: widget tap, single and double click, OnClickWidgetService; ClickCounter's rules */
public class WidgetTapTest extends AppTestBase {
    private final StatisticsStore stats = StatisticsStore.getInstance();

    @Test
    public void tapWithCopyOptionCopiesShownHitokoto() throws Exception {
        prefs().putString("list_click_option", "3").commit();
        tap(shownWidget());
        // with double click off the counter runs on its own thread
        waitFor(() -> stats.getClickCount("单击") == 1 && counterDone());
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Click option 3 copies the shown content and source joined by a double dash.
        assertEquals("甲——乙", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Hitokoto已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapSharesAndRecordsInterval() throws Exception {
        prefs().putBoolean("checkbox_double_click", true).putString("list_double_click_option", "1").commit();
        int id = shownWidget();
        final long start = System.currentTimeMillis();
        tap(id);
        // Busy-waits at least 50 ms of wall-clock time, which sets the lower bound for the
        // recorded interval; the looper clock does not move, so the second tap still falls inside
        // the window.
        waitFor(() -> System.currentTimeMillis() - start >= 50);
        tap(id);
        long end = System.currentTimeMillis();
        later(300);
        assertEquals(component(ShareActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(1, stats.getClickCount("双击"));
        assertEquals(0, stats.getClickCount("单击"));
        int interval = stats.getDoubleClickInterval();
        // The interval must lie between the 50 ms wait and the time measured from before the first
        // tap to after the second.
        assertTrue("" + interval, interval >= 50 && interval <= end - start);
    }

    @Test
    public void tapsWithin300msAreGroupedIntoOneClick() {
        prefs().putBoolean("checkbox_double_click", true).putString("list_click_option", "2")
                .putString("list_double_click_option", "1").commit();
        int id = shownWidget();
        tap(id);
        later(300);
        assertStarted(MainActivity.class);
        tap(id);
        // Three taps 100 ms apart stay in one group, and the group counts as one double click, not
        // as a double and a single.
        later(100);
        tap(id);
        later(100);
        tap(id);
        later(300);
        assertStarted(ShareActivity.class);
        tap(id);
        // 400 ms is past the window, so this tap and the next are two single clicks, which brings
        // the totals to three singles and one double.
        later(400);
        tap(id);
        later(300);
        assertStarted(MainActivity.class);
        assertStarted(MainActivity.class);
        assertEquals(3, stats.getClickCount("单击"));
        assertEquals(1, stats.getClickCount("双击"));
    }

    @Test
    public void onClickWidgetServiceFollowsClickOption() {
        prefs().putString("list_click_option", "2").commit();
        runService(new Intent(app, OnClickWidgetService.class));
        assertStarted(MainActivity.class);
        // Option 2 opens MainActivity and still starts a service, but that service lacks the
        // refresh flag.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("startRefreshFlag", false));
        prefs().putString("list_click_option", "0").commit();
        runService(new Intent(app, OnClickWidgetService.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(component(HitokotoService.class), started.getComponent());
        assertTrue(started.getBooleanExtra("startRefreshFlag", false));
    }

    /** A widget showing 甲——乙, with no service pending */
    private int shownWidget() {
        int id = placeWidget();
        app.sendBroadcast(new Intent("com.ixvonix.widget").putExtra("appWidgetId", id)
                .putExtra("hitokoto", "{\"hitokoto\":\"甲\",\"source\":\"乙\"}"));
        idle();
        // Clears the start records left by placing and drawing the widget, so that a tap's
        // runStartedServices runs only what the tap started.
        shadowOf(app).clearStartedServices();
        return id;
    }

    private void tap(int id) {
        widgetView(id).findViewById(R.id.widget_root_layout).performClick();
        runStartedServices();
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(component(activity), shadowOf(app).getNextStartedActivity().getComponent());
    }

    private android.content.SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("com.ixvonix_preferences", 0).edit();
    }

    private static boolean counterDone() throws Exception {
        // Reads the private static instance field; the test takes null to mean that the counter
        // has finished its run.
        Field instance = ClickCounter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null) == null;
    }
}
