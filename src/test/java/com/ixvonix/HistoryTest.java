/*
 * Tests the history screens and HistoryStore. Entries are built by h with a fixed source and from
 * field and a chosen timestamp, then added to the store before the list activity is opened.
 * Titles, row order and relative times therefore follow from those timestamps. The tests cover
 * listing newest first, search filtering, clearing through a confirmation dialog, the detail
 * screen's use and save buttons, duplicate skipping, the cap of one hundred records, and
 * formatTime.
 */
package com.ixvonix;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ixvonix.model.Hitokoto;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.refresh.HistoryStore;
import com.ixvonix.ui.HistoryActivity;
import com.ixvonix.ui.HistoryDetailActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: history list, search, clear, detail */
public class HistoryTest extends AppTestBase {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000;

    private static Hitokoto h(String text, long time) {
        Hitokoto h = new Hitokoto();
        h.setText(text);
        h.setSource("孟浩然");
        h.setFrom("本机源");
        h.setTimestamp(time);
        return h;
    }

    private HistoryActivity a;

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so this reads
     * only rows already on screen.
     */
    private String cell(int row, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.history_list_rv);
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private void open() {
        a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
    }

    @Test
    public void listsNewestFirstSearchesAndClears() {
        long now = System.currentTimeMillis();
        // 150 minutes 30 seconds ago; the extra seconds are dropped in the shown form 2小时30分钟前.
        HistoryStore.addHistory(h("春眠不觉晓", now - 150 * MIN - 30000));
        // 65.5 minutes ago, shown as 1小时5分钟前; it is newer, so it is listed first.
        HistoryStore.addHistory(h("夜来风雨声", now - 65 * MIN - 30000));
        open();
        assertEquals("历史记录(2)", a.getSupportActionBar().getTitle());
        assertEquals("夜来风雨声", cell(0, R.id.tv_hitokoto));
        assertEquals("1小时5分钟前", cell(0, R.id.tv_timestamp));
        assertEquals("2小时30分钟前", cell(1, R.id.tv_timestamp));

        Toolbar bar = (Toolbar) a.findViewById(R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("春眠", false);
        idle();
        assertEquals("历史记录(1)", a.getSupportActionBar().getTitle());
        assertEquals("春眠不觉晓", cell(0, R.id.tv_hitokoto));

        // Clear asks first; only the dialog's positive button empties the store and sets the title
        // count to 0.
        bar.getMenu().performIdentifierAction(R.id.action_clear, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("注意", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("历史记录(0)", a.getSupportActionBar().getTitle());
        assertEquals(0, HistoryStore.loadHistory().length());
    }

    @Test
    public void detailUsesItOnWidgetAndTogglesLocalSave() {
        HistoryStore.addHistory(h("春眠不觉晓", System.currentTimeMillis()));
        int id = placeWidget();
        open();
        ((RecyclerView) a.findViewById(R.id.history_list_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(component(HistoryDetailActivity.class), detail.getComponent());
        HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup().get();
        // Using the entry writes its text to the widget placed above.
        d.findViewById(R.id.btn_use).performClick();
        idle();
        assertEquals("春眠不觉晓", widgetText(id, R.id.widget_content));
        assertEquals("已设置到小部件", ShadowToast.getTextOfLatestToast());

        TextView save = (TextView) d.findViewById(R.id.btn_save);
        assertEquals("保存到本地数据", save.getText().toString());
        // The save button toggles: the first press stores the entry, with its source, in the local
        // data, and the second press removes it. The label flips each time.
        save.performClick();
        assertEquals("从本地数据移除", save.getText().toString());
        assertEquals("孟浩然", CustomHitokotoStore.loadAll(app).optJSONObject(0).optString("source"));
        save.performClick();
        assertEquals("保存到本地数据", save.getText().toString());
        assertEquals(0, CustomHitokotoStore.loadAll(app).length());
        // Opened without the intent from the list, the detail screen finishes at once.
        assertTrue(Robolectric.buildActivity(HistoryDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void historySkipsRepeatsKeepsLatestHundredAndFormatsTime() throws Exception {
        long now = System.currentTimeMillis();
        HistoryStore.addHistory(h("第0条", now));
        // The same text and the same from field count as a repeat even with a different timestamp,
        // so only one record is kept.
        HistoryStore.addHistory(h("第0条", now + 1));
        assertEquals(1, HistoryStore.loadHistory().length());
        Hitokoto otherFrom = h("第0条", now);
        otherFrom.setFrom("本地源");
        // A different from field makes a new record, two in all.
        HistoryStore.addHistory(otherFrom);
        // Adding 99 more gives 101. The cap keeps the latest 100 and drops the first 第0条 from 本机源,
        // so the oldest left is the 本地源 one and the last is 第99条.
        for (int i = 1; i < HistoryStore.MAX_RECORDS; i++) {
            HistoryStore.addHistory(h("第" + i + "条", now));
        }
        JSONArray all = HistoryStore.loadHistory();
        assertEquals(100, all.length());
        assertEquals("本地源", all.getJSONObject(0).getString("from")); // the oldest left
        assertEquals("第99条", all.getJSONObject(99).getString("hitokoto"));

        now = System.currentTimeMillis();
        // 5.5 s gives 5秒钟前 and 125.5 s gives 2分5秒前; in these cases seconds are shown, while the
        // hour form drops them.
        assertEquals("5秒钟前", h("", now - 5500).formatTime(false));
        assertEquals("2分5秒前", h("", now - 125500).formatTime(false));
        assertEquals("2小时30分钟前", h("", now - 150 * MIN - 30000).formatTime(false));
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.CHINA);
        // With true, even 5.5 s ago is shown as the absolute MM/dd HH:mm:ss time.
        assertEquals(f.format(new Date(now - 5500)), h("", now - 5500).formatTime(true));
        // Five hours and twenty-five hours ago fall back to the absolute form even with false.
        for (long t : new long[]{now - 300 * MIN, now - 25 * 60 * MIN}) {
            assertEquals(f.format(new Date(t)), h("", t).formatTime(false));
        }
    }
}
