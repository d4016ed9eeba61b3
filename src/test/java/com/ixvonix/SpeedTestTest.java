/*
 * Tests the speed-test screen against a config of two local entries: one served by the test
 * server, and one on a port that was just closed, so it fails. run clicks the test button and
 * waits until neither row shows its progress bar. One test checks each row's time text and its
 * colour band, and that an entry saved while the screen is paused is listed on resume. The other
 * checks that a click during a run is refused and that at most ten runs fit in five minutes.
 */
package com.ixvonix;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.model.ApiSource;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.ui.TestSpeedActivity;
import com.ixvonix.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.*;

/** Job 9: API speed test */
public class SpeedTestTest extends AppTestBase {
    private TestSpeedActivity a;
    private ActivityController<TestSpeedActivity> c;

    /** The config holds only local entries: one answering, one on a closed port */
    private void open() throws Exception {
        // Only created, not started, so the config can be rewritten before the screen is started
        // and resumed.
        c = Robolectric.buildActivity(TestSpeedActivity.class).create();
        // Deleting the file first leaves only the two entries saved below in it.
        new File(ApiConfigStore.getConfigPath(app)).delete();
        useLocalApi("hitokoto", "source", "json");
        // Binding port 0 gets a free port, and closing it leaves a port that refuses connections,
        // so the second row always fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ApiConfigStore.saveApi(app, new ApiSource("8", "关闭源", "http://127.0.0.1:" + closed.getLocalPort() + "/",
                "hitokoto", "source", "json"), false);
        a = c.start().resume().visible().get();
    }

    private View row(int i) {
        ListView list = (ListView) a.findViewById(R.id.act_test_list);
        // Builds a fresh row view from the adapter, so the row can be read whether or not it is
        // laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private TextView speed(int i) {
        return (TextView) row(i).findViewById(R.id.tv_api_speed);
    }

    private boolean pending(int i) {
        return row(i).findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE;
    }

    private void run() throws Exception {
        a.findViewById(R.id.act_test_btn).performClick();
        // A run is over once both rows hide their progress bars.
        waitFor(() -> !pending(0) && !pending(1));
    }

    @Test
    public void showsTimeOrErrorOfEachApi() throws Exception {
        open();
        assertEquals(2, ((ListView) a.findViewById(R.id.act_test_list)).getAdapter().getCount());
        assertEquals("本机源", ((TextView) row(0).findViewById(R.id.tv_api_name)).getText().toString());
        run();
        String time = speed(0).getText().toString();
        assertTrue(time, time.matches("\\d+ms"));
        long ms = Long.parseLong(time.replace("ms", ""));
        // Colour bands: under 100 ms is green, under 1000 ms is orange, and anything else is red,
        // so 250ms would be orange.
        assertEquals(ms < 100 ? Constants.colorGreen : ms < 1000 ? Constants.colorOrange : Constants.colorRed,
                speed(0).getCurrentTextColor());
        assertEquals("关闭源", ((TextView) row(1).findViewById(R.id.tv_api_name)).getText().toString());
        assertEquals("error", speed(1).getText().toString());
        assertEquals(Constants.colorRed, speed(1).getCurrentTextColor());

        c.pause();
        ApiConfigStore.saveApi(app, new ApiSource("7", "新源", "http://127.0.0.1:1/", "hitokoto", "source", "json"), false);
        c.resume(); // an API added to the file meanwhile is listed on return
        idle();
        // The child count counts rows laid out after resume and idle, and all three entries are
        // shown.
        assertEquals(3, ((ListView) a.findViewById(R.id.act_test_list)).getChildCount());
    }

    @Test
    public void atMostTenRunsInFiveMinutes() throws Exception {
        open();
        a.findViewById(R.id.act_test_btn).performClick();
        // The first click starts run one; the click inside run lands while that run is pending and
        // is refused, and run then waits for the first run to end, so the loop brings the total to
        // ten.
        run(); // a click while the first run is pending is refused; the first run ends
        assertEquals("正在测试中,请耐心等待测速完成!", ShadowToast.getTextOfLatestToast());
        for (int i = 2; i <= 10; i++) {
            run();
        }
        SharedPreferences share = app.getSharedPreferences("share", 0);
        // 300 s minus 100.5 s leaves 199.5 s, shown as 200 seconds, so the eleventh click is
        // refused and no run starts.
        share.edit().putLong("test_speed_timestamps", System.currentTimeMillis() - 100500).commit();
        a.findViewById(R.id.act_test_btn).performClick();
        assertEquals("5分钟内最多测速10次,还有200秒冷却完毕", ShadowToast.getTextOfLatestToast());
        assertFalse(pending(0));
        // 301 s ago lies outside the 300 s window, so this click starts a run.
        share.edit().putLong("test_speed_timestamps", System.currentTimeMillis() - 301000).commit();
        a.findViewById(R.id.act_test_btn).performClick();
        assertTrue(pending(0)); // the window has passed
        waitFor(() -> !pending(0) && !pending(1));
    }
}
