/*
 * Checks how a refresh maps an API answer onto the widget, and how vertical text is set in
 * columns. The first test replaces the local API entry before each refresh and covers joined keys,
 * a source key of ##NONE##, plain-text splitting, a body that is not JSON and a chosen source id
 * missing from the config. The second saves an entry with id "5" and checks the date query it
 * sends. The third calls TextFormatter directly with a fixed width.
 */
package com.ixvonix;

import android.view.View;

import com.ixvonix.model.ApiSource;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.refresh.HistoryStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.util.TextFormatter;

import org.junit.Test;
import org.threeten.bp.LocalDate;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of a refresh: how an API's answer is read; vertical text set in columns */
public class RefreshRulesTest extends AppTestBase {

    @Test
    public void answerIsReadByTheApiKeys() throws Exception {
        int id = placeWidget();
        shadowOf(app).clearStartedServices();
        // Key "a&&b" joins the values of both keys with a newline, and the source taken from key
        // "from" is shown with a "——" prefix.
        refresh("a&&b", "from", "json", "{\"a\":\"甲\",\"b\":\"乙\",\"from\":\"丙\"}");
        assertEquals("甲\n乙", widgetText(id, R.id.widget_content));
        assertEquals("——丙", widgetText(id, R.id.widget_source));
        // With source key ##NONE## the body's "source" field is ignored, so the current source is
        // empty and the source view is hidden.
        refresh("hitokoto", "##NONE##", "json", "{\"hitokoto\":\"丁\",\"source\":\"戊\"}");
        assertEquals("丁", widgetText(id, R.id.widget_content));
        assertEquals("", RefreshTool.getCurrentHitokoto(app).getSource());
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.widget_source).getVisibility());
        // For type "text" the key acts as a separator, so "己——庚" splits into content 己 and source
        // 庚.
        refresh("——", "", "text", "己——庚");
        assertEquals("己", widgetText(id, R.id.widget_content));
        assertEquals("——庚", widgetText(id, R.id.widget_source));
        // The history length is taken before the HTML body, so the asserts below show that this
        // answer adds no record and leaves 己 on the widget.
        int recorded = HistoryStore.loadHistory().length();
        refresh("hitokoto", "source", "json", "<html>维护中</html>");
        assertEquals("己", widgetText(id, R.id.widget_content));
        assertEquals(recorded, HistoryStore.loadHistory().length());
        chooseSources("77"); // a source no longer in the config does not block later refreshes
        // The refresh with the missing id 77 runs once on its own, so the helper call after it
        // checks that a normal fetch still goes through.
        HitokotoService.startRefreshWithFlags(app, true, true);
        runStartedServices();
        refresh("hitokoto", "source", "json", "{\"hitokoto\":\"辛\",\"source\":\"壬\"}");
        assertEquals("辛", widgetText(id, R.id.widget_content));
    }

    @Test
    public void datedSourceAsksForADaySince2012() throws Exception {
        int id = placeWidget();
        shadowOf(app).clearStartedServices();
        serverBody = "{\"content\":\"甲\",\"note\":\"乙\"}";
        ApiConfigStore.saveApi(app, new ApiSource("5", "金山词霸源", startServer(), "content&&note", "##NONE##"), false);
        chooseSources("5");
        // Clears toasts left by earlier refreshes, so the wait can only be met by this refresh's
        // success toast.
        ShadowToast.reset();
        HitokotoService.startRefreshWithFlags(app, true, true);
        runStartedServices();
        waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals("甲\n乙", widgetText(id, R.id.widget_content));
        // The whole query string must be "date=" followed by an ISO date that is on or after
        // 2012-01-01 and before today.
        LocalDate day = LocalDate.parse(serverQuery.substring("date=".length()));
        assertTrue(!day.isBefore(LocalDate.of(2012, 1, 1)) && day.isBefore(LocalDate.now()));
    }

    @Test
    public void verticalTextIsSetInFullWidthColumns() {
        // commit writes at once, so formatText reads the vertical option on the next line.
        app.getSharedPreferences("com.ixvonix_preferences", 0).edit().putString("list_gravity_option", "3").commit();
        // 54 px holds 3 characters of 18sp a column; the first column comes first in each row
        assertEquals("ａ　ｃ　ｄ\nｂ　︾　　\n︽　，　　\n", TextFormatter.formatText(app, "ab《c》:d", false, 54));
        // With the source flag true, "出处" is set as two bar rows followed by one character per
        // row.
        assertEquals("｜\n｜\n出\n处\n", TextFormatter.formatText(app, "出处", true, 54));
    }

    /** One refresh asked by the user from the local server with this API entry; waits for its answer */
    private void refresh(String key, String sourceKey, String type, String body) throws Exception {
        // Stops the previous local server before this call's body and API entry are set.
        stopServer();
        serverBody = body;
        useLocalApi(key, sourceKey, type);
        ShadowToast.reset();
        HitokotoService.startRefreshWithFlags(app, true, true);
        runStartedServices();
        waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        idle();
    }
}
