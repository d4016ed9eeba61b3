/*
 * Drives the refresh-now row of the settings screen against the local API, then checks that the
 * widget, the toast, the history and the current hitokoto all show the new answer. It first waits
 * for the fetch caused by placing the widget, so the later wait can only be met by the second
 * fetch.
 */
package com.ixvonix;

import com.ixvonix.refresh.HistoryStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.ui.PrefsFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Job 3: refresh now from the settings screen */
public class RefreshNowTest extends AppTestBase {

    @Test
    public void refreshNowShowsFetchedTextInWidgetAndRecordsIt() throws Exception {
        useLocalApi("hitokoto", "source", "json");
        final int id = placeWidget();
        PrefsFragment settings = openSettings();
        runStartedServices();
        // placing the widget already fetched once
        waitFor(() -> widgetText(id, R.id.widget_content).equals("本机一言"));
        // The body changes before the click, so the text 新的一言 proves that a second fetch happened.
        serverBody = "{\"hitokoto\":\"新的一言\",\"source\":\"本机\"}";
        clickPreference(settings, "refresh_hitokoto");
        runStartedServices();
        waitFor(() -> widgetText(id, R.id.widget_content).equals("新的一言"));
        assertEquals("——本机", widgetText(id, R.id.widget_source));
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        // The newest record is last in the array, and its "from" field holds the API's name rather
        // than the answer's source field.
        JSONArray history = HistoryStore.loadHistory();
        assertEquals("新的一言", history.getJSONObject(history.length() - 1).getString("hitokoto"));
        assertEquals("本机源", history.getJSONObject(history.length() - 1).getString("from"));
        assertEquals("新的一言", RefreshTool.getCurrentHitokoto(app).getText());
    }
}
