/*
 * Drives the local hitokoto screens and the store behind them. The first test fills the single and
 * batch forms on the two tabs and reads the toasts, the broadcast and the view intent they
 * produce. The second edits one entry through its form. The third calls CustomHitokotoStore
 * directly for migration, import parsing, update, delete and failure cases. Each test starts from
 * the empty storage that AppTestBase prepares, so counts and indexes follow only from the steps
 * shown.
 */
package com.ixvonix;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.ui.CustomHitokotoActivity;
import com.ixvonix.ui.EditHitokotoActivity;
import com.ixvonix.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: add and edit local hitokoto */
public class CustomHitokotoTest extends AppTestBase {
    /**
     * These ids name TextInputLayout wrappers, so the text goes into their inner EditText.
     */
    private static void type(View form, int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    /**
     * Returns the latest intent sent by broadcast; the lookup throws IndexOutOfBoundsException if
     * none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void addsOneOrManyAndOpensDataFile() throws Exception {
        CustomHitokotoActivity a = Robolectric.buildActivity(CustomHitokotoActivity.class).setup().get();
        idle();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        assertEquals("添加一条", tabs.getTabAt(0).getText().toString());
        assertEquals("添加多条", tabs.getTabAt(1).getText().toString());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.vp_view)).getAdapter();

        View one = pages.getItem(0).getView();
        type(one, R.id.act_custom_edt_hitokoto, "海内存知己");
        type(one, R.id.act_custom_edt_source, "王勃");
        one.findViewById(R.id.act_custom_fab).performClick();
        assertEquals("hitokoto保存成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("com.ixvonix.custom", lastBroadcast().getAction());
        // The same text again is reported as a duplicate and not stored a second time.
        type(one, R.id.act_custom_edt_hitokoto, "海内存知己");
        one.findViewById(R.id.act_custom_fab).performClick();
        assertEquals("该hitokoto已存在", ShadowToast.getTextOfLatestToast());

        View many = pages.getItem(1).getView();
        // Lines are text——source. The first is new; the second repeats the entry saved above and
        // is skipped; the third has no source and is still taken. That makes 2 imported and 1 + 2
        // = 3 in the store.
        type(many, R.id.act_custom_edt_hitokoto, "天涯若比邻——王勃\n海内存知己——王勃\n无为在歧路");
        many.findViewById(R.id.act_custom_fab).performClick();
        assertEquals("2条数据导入成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, CustomHitokotoStore.loadAll(app).length());

        many.findViewById(R.id.act_custom_open).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void editChangesEntryBroadcastsAndFinishes() throws Exception {
        // Stores two entries; the edit screen is then opened on the second one through its
        // hitokoto and source extras.
        CustomHitokotoStore.importHitokotos(app, "甲言——甲书\n乙言——乙书", false);
        EditHitokotoActivity e = Robolectric.buildActivity(EditHitokotoActivity.class, new Intent(app, EditHitokotoActivity.class)
                .putExtra("hitokoto", "乙言").putExtra("source", "乙书")).setup().get();
        View form = e.findViewById(android.R.id.content);
        assertEquals("乙言", ((TextInputLayout) form.findViewById(R.id.act_custom_edt_hitokoto)).getEditText().getText().toString());
        // Only the source changes; the text stays 乙言.
        type(form, R.id.act_custom_edt_source, "新书");
        form.findViewById(R.id.act_custom_fab).performClick();
        assertTrue(e.isFinishing());
        // Index 1 shows the entry is changed in place and keeps its position.
        assertEquals("新书", CustomHitokotoStore.loadAll(app).getJSONObject(1).getString("source"));
        assertEquals("com.ixvonix.custom", lastBroadcast().getAction());
        // The broadcast's hitokoto extra carries the updated entry, new source included.
        assertTrue(lastBroadcast().getStringExtra("hitokoto").contains("新书"));
    }

    @Test
    public void storeImportsUpdatesDeletesAndMigratesLegacyFile() throws Exception {
        File legacy = new File(Constants.customHitokotoPath);
        legacy.getParentFile().mkdirs();
        // 500 characters of three UTF-8 bytes each make 1500 bytes, so a single-buffer read would
        // cut the text short.
        String longText = new String(new char[500]).replace("\0", "旧"); // past the first 1024 bytes
        Files.write(legacy.toPath(), ("[\"旧一\",\"" + longText + "\"]").getBytes(StandardCharsets.UTF_8));
        // Reading the store converts the legacy array of plain strings into objects with an empty
        // source, then deletes the legacy file.
        JSONObject migrated = CustomHitokotoStore.loadAll(app).getJSONObject(1);
        assertEquals(longText, migrated.getString("hitokoto"));
        assertEquals("", migrated.getString("source"));
        assertFalse(legacy.exists());

        // Trace: 甲 with source 一 is new; the empty line is skipped; 旧一 is trimmed and matches the
        // migrated entry; 乙 has no source and is new; 甲 again is a duplicate; 丙——三——多 is stored
        // with source 三. That gives 3 new entries, 5 in all.
        CustomHitokotoStore.importHitokotos(app, "甲——一\n\n 旧一 ——x\n乙\n甲——重复\n丙——三——多", true);
        assertEquals("3条数据导入成功!", ShadowToast.getTextOfLatestToast());
        // JSON input: 丁 with source 四 is new, 乙 repeats and the empty text is skipped, so 1 is
        // imported and the total reaches 6.
        CustomHitokotoStore.importHitokotos(app, "[{\"hitokoto\":\"丁\",\"source\":\"四\"},{\"hitokoto\":\"乙\"},{\"hitokoto\":\"\"}]", true);
        assertEquals("1条数据导入成功!", ShadowToast.getTextOfLatestToast());
        JSONArray all = CustomHitokotoStore.loadAll(app);
        assertEquals(6, all.length());
        // Index 4 is 丙, which shows entries are appended in input order after the two migrated
        // ones.
        assertEquals("三", all.getJSONObject(4).getString("source"));

        // Here 丁 at index 5 becomes 戊 and its source 四 becomes 五.
        assertTrue(CustomHitokotoStore.updateHitokoto(app, "丁", "戊", "四", "五"));
        assertEquals("戊", CustomHitokotoStore.loadAll(app).getJSONObject(5).getString("hitokoto"));
        // Returns false when no entry has the old text.
        assertFalse(CustomHitokotoStore.updateHitokoto(app, "无此条", "己", "", ""));
        // Returns false when the new text already belongs to another entry, here 甲.
        assertFalse(CustomHitokotoStore.updateHitokoto(app, "戊", "甲", "五", "五"));
        // Deleting 甲 leaves 5 entries, and indexOfHitokoto then reports -1 for it.
        CustomHitokotoStore.deleteHitokoto(app, "甲", false);
        all = CustomHitokotoStore.loadAll(app);
        assertEquals(5, all.length());
        assertEquals(-1, CustomHitokotoStore.indexOfHitokoto("甲", "hitokoto", all));

        // With storage unmounted the import returns false and, as the next count shows, stores
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(CustomHitokotoStore.importHitokotos(app, "庚", false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(5, CustomHitokotoStore.loadAll(app).length());
        File data = new File(Constants.customHitokotoBPath);
        // A truncated JSON array in the data file makes both add and import throw IOException, and
        // the file's bytes are left exactly as written.
        String unfinished = "[{\"hitokoto\":\"乙\"},";
        Files.write(data.toPath(), unfinished.getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> CustomHitokotoStore.addHitokoto(app, "庚", "", false));
        assertThrows(IOException.class, () -> CustomHitokotoStore.importHitokotos(app, "庚", false));
        assertEquals(unfinished, new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }
}
