/*
 * Exercises the local data screen against entries imported into CustomHitokotoStore: the count
 * label, search filtering, each row's delete, edit and use buttons, then the add button and a
 * reload on resume. Row positions follow from the deletes before them, so the steps must stay in
 * this order.
 */
package com.ixvonix;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.ui.CustomHitokotoActivity;
import com.ixvonix.ui.DataManageActivity;
import com.ixvonix.ui.EditHitokotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: manage the local data */
public class LocalDataTest extends AppTestBase {
    private DataManageActivity a;

    private String count() {
        return ((TextView) a.findViewById(R.id.tv_api_name)).getText().toString();
    }

    /**
     * Idles before, so the list has laid out its rows, and after, so work posted by the click has
     * run. getChildAt counts visible children, which match positions while the list is unscrolled.
     */
    private void click(int row, int id) {
        idle();
        ((ListView) a.findViewById(R.id.list_data)).getChildAt(row).findViewById(id).performClick();
        idle();
    }

    @Test
    public void listsSearchesDeletesEditsUsesAndAdds() throws Exception {
        CustomHitokotoStore.importHitokotos(app, "甲言——甲书\n乙言——乙书\n丙言——丙书", false);
        int id = placeWidget();
        ActivityController<DataManageActivity> c = Robolectric.buildActivity(DataManageActivity.class).setup();
        a = c.get();
        idle();
        assertEquals("本地数据共3条", count());
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The search filters the list and the label shows the filtered count; an empty query
        // restores all three.
        search.setQuery("乙", false);
        assertEquals("本地数据共1条", count());
        search.setQuery("", false);
        assertEquals("本地数据共3条", count());

        // Row 1 is 乙言; after its removal 丙言 moves up to row 1, which the next two clicks use.
        click(1, R.id.item_delete);
        assertEquals("本地数据共2条", count());
        assertEquals(-1, CustomHitokotoStore.indexOfHitokoto("乙言", "hitokoto", CustomHitokotoStore.loadAll(app)));

        click(1, R.id.item_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(component(EditHitokotoActivity.class), edit.getComponent());
        assertEquals("丙言", edit.getStringExtra("hitokoto"));
        assertEquals("丙书", edit.getStringExtra("source"));

        click(1, R.id.item_use);
        assertEquals("丙言", widgetText(id, R.id.widget_content));
        assertEquals("已设置到小部件", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.act_data_manage_add_fab).performClick();
        assertEquals(component(CustomHitokotoActivity.class), shadowOf(a).getNextStartedActivity().getComponent());
        // The activity is paused while entries are imported behind it, and resuming reloads the
        // list: 2 + 2 = 4.
        c.pause();
        CustomHitokotoStore.importHitokotos(app, "[{\"hitokoto\":\"丁言\"},{\"hitokoto\":\"戊言\",\"source\":\"戊书\"}]", false);
        c.resume(); // an entry imported without a source is listed too
        assertEquals("本地数据共4条", count());
    }
}
