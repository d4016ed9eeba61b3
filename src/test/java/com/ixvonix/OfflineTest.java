/*
 * Checks that a refresh asked by the user with the network off (setNetwork(-1)) and source "1"
 * chosen fills the widget from the imported local entries, taking one other than the shown one. It
 * then checks that switching to source "0" while still offline leaves both the widget and the
 * current hitokoto unchanged.
 */
package com.ixvonix;

import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.service.HitokotoService;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: with no network, source "1" takes a local entry other than the one shown */
public class OfflineTest extends AppTestBase {

    @Test
    public void offlineRefreshShowsAnotherLocalEntry() throws Exception {
        setNetwork(-1);
        chooseSources("1");
        // With only two entries, a refresh that must skip the shown one has a single choice, so
        // each asserted text is fixed.
        CustomHitokotoStore.importHitokotos(app, "甲——子\n乙——丑", false);
        int id = placeWidget();
        shadowOf(app).clearStartedServices();
        // Marks 甲 as the shown entry, so the first refresh must yield 乙 and the second must go
        // back to 甲.
        RefreshTool.cacheHitokoto("{\"hitokoto\":\"甲\",\"source\":\"子\"}");
        refresh();
        assertEquals("乙", widgetText(id, R.id.widget_content));
        assertEquals("——丑", widgetText(id, R.id.widget_source));
        refresh();
        assertEquals("甲", widgetText(id, R.id.widget_content));
        chooseSources("0");
        refresh();
        assertEquals("甲", widgetText(id, R.id.widget_content));
        assertEquals("甲", RefreshTool.getCurrentHitokoto(app).getText());
    }

    /**
     * Starts a refresh asked by the user, runs the service intent it queued, then drains the main
     * looper so the widget update lands before the asserts.
     */
    private void refresh() {
        HitokotoService.startRefresh(app, true);
        runStartedServices();
        idle();
    }
}
