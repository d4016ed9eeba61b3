/*
 * Checks the widget provider's life-cycle broadcasts and how the widget broadcast is drawn.
 * Enabling and disabling start and stop HitokotoService, and refresh and boot broadcasts start a
 * refresh. A JSON hitokoto broadcast is drawn in the layout that the gravity, shadow and
 * source-position preferences pick, and the vertical layout splits the text into columns by the
 * widget's minimum height.
 */
package com.ixvonix;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvonix.service.HitokotoService;
import com.ixvonix.widget.HitokotoWidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: widget life; the widget broadcast drawn in the chosen layout */
public class WidgetLifeTest extends AppTestBase {

    @Test
    public void firstWidgetStartsServiceAndLastRemovedStopsIt() {
        placeWidget();
        // Placing the first widget starts a refresh whose appWidgetId is -1; because getIntExtra
        // defaults to 0 in that check, the -1 has to be set on the intent.
        assertRefreshStarted(-1);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(component(HitokotoWidgetProvider.class)));
        idle();
        assertEquals("长按小部件可调整尺寸!", ShadowToast.getTextOfLatestToast());
        assertRefreshStarted(-1);
        while (shadowOf(app).getNextStoppedService() != null) ;
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(component(HitokotoWidgetProvider.class)));
        idle();
        assertEquals(component(HitokotoService.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void refreshAndBootBroadcastsRefreshThatWidget() throws Exception {
        useLocalApi("hitokoto", "source", "json");
        final int id = placeWidget();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.ixvonix.refresh").putExtra("appWidgetId", id));
        idle();
        assertRefreshStarted(id);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Boot names no widget, and exactly one service is expected; running it fills the placed
        // widget's content.
        assertEquals(1, runStartedServices());
        waitFor(() -> widgetText(id, R.id.widget_content).equals("本机一言"));
    }

    @Test
    public void widgetBroadcastIsDrawnInChosenLayout() {
        int id = placeWidget();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 72); // 4 characters of 18sp
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        show(id, "甲乙丙");
        assertEquals("甲乙丙", widgetText(id, R.id.widget_content));
        assertEquals("——出处", widgetText(id, R.id.widget_source));
        int[] gravity = {Gravity.CENTER_HORIZONTAL, Gravity.LEFT, Gravity.RIGHT};
        float[] shadowRadius = {0, 2, 6, 8};
        // Tries every gravity, shadow and source-position choice. Gravity 3 is the vertical
        // layout, where only the content's place beside the source is checked: first child for 0,
        // second for 1.
        for (int g = 0; g < 4; g++) {
            for (int s = 0; s < 4; s++) {
                for (int p = 0; p < 2; p++) {
                    pref("list_gravity_option", "" + g);
                    pref("list_shadow_option", "" + s);
                    pref("list_source_position_option", "" + p);
                    show(id, "甲乙丙");
                    TextView content = (TextView) widgetView(id).findViewById(R.id.widget_content);
                    String where = g + "/" + s + "/" + p;
                    assertEquals(where, shadowRadius[s], content.getShadowRadius(), 0);
                    if (g < 3) {
                        assertEquals(where, gravity[g], content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
                    } else { // "0": source to the right of the content
                        assertEquals(where, p, ((ViewGroup) content.getParent()).indexOfChild(content));
                    }
                }
            }
        }
        // The preferences left by the loop's last pass pick the vertical layout. Six characters at
        // four per column give the columns 一二三四 and 五六, printed row by row with full-width spaces
        // between them and filling the short column.
        show(id, "一二三四五六");
        assertEquals("一　五\n二　六\n三　　\n四　　\n", widgetText(id, R.id.widget_content));
    }

    private void show(int id, String text) {
        // The text goes into the JSON unescaped, so it must hold no quote or backslash.
        app.sendBroadcast(new Intent("com.ixvonix.widget").putExtra("appWidgetId", id)
                .putExtra("hitokoto", "{\"hitokoto\":\"" + text + "\",\"source\":\"出处\"}"));
        idle();
    }

    private void pref(String key, String value) {
        app.getSharedPreferences("com.ixvonix_preferences", 0).edit().putString(key, value).commit();
    }

    private void assertRefreshStarted(int id) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(component(HitokotoService.class), started.getComponent());
        assertEquals(id, started.getIntExtra("appWidgetId", 0));
        assertTrue(started.getBooleanExtra("startRefreshFlag", false));
    }
}
