/*
 * Checks two sets of rules: which layout resource WidgetPrefs picks for each gravity, shadow and
 * source-position preference, and how ApiConfigStore looks up, saves and parses API sources.
 * Layouts are compared by resource entry name, so a failure shows the name that was expected.
 */
package com.ixvonix;

import com.ixvonix.model.ApiSource;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.refresh.WidgetPrefs;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

/** Rules the widget look and the sources rest on */
public class WidgetPrefsRulesTest extends AppTestBase {

    private void set(String key, String value) {
        app.getSharedPreferences("com.ixvonix_preferences", 0).edit().putString(key, value).commit();
    }

    @Test
    public void layoutIsNamedForGravityShadowAndSourcePosition() {
        // An unknown gravity such as 9 falls back to the centred layout. Source position matters
        // only to the vertical layout, which gravity 3 chooses.
        String[] gravities = {"0", "1", "2", "9"};
        String[] names = {"horizontal_center", "horizontal_left", "horizontal_right", "horizontal_center"};
        String[] shadows = {"none", "normal", "bold", "bold_light"};
        for (int s = 0; s < 4; s++) {
            set("list_shadow_option", "" + s);
            for (String position : new String[]{"0", "1"}) {
                set("list_source_position_option", position);
                for (int g = 0; g < 4; g++) {
                    set("list_gravity_option", gravities[g]);
                    assertLayout("widget_" + names[g] + "_shadow_" + shadows[s]);
                }
                set("list_gravity_option", "3");
                assertLayout("widget_vertical_shadow_" + shadows[s] + ("0".equals(position) ? "_to_right" : "_to_left"));
            }
        }
    }

    private void assertLayout(String name) {
        assertEquals(name, app.getResources().getResourceEntryName(WidgetPrefs.getInstance().getLayoutResource()));
    }

    @Test
    public void apiConfigRules() throws Exception {
        assertEquals("LWL12源", ApiConfigStore.findApi(app, "0").getName());

        ApiConfigStore.saveApi(app, new ApiSource("9", "甲", "http://a/", "hitokoto", "source"), false);
        ApiConfigStore.saveApi(app, new ApiSource("9", "乙", "http://b/", "text", "from", "text"), false);
        // Saving id 9 again with the flag false replaces the entry, so the stored array holds one
        // item and the default source 0 is no longer found.
        assertEquals(1, ApiConfigStore.loadApiArray(app).length());
        ApiSource found = ApiConfigStore.findApi(app, "9");
        assertEquals("乙", found.getName());
        assertEquals("http://b/", found.getAddress());
        assertEquals("text", found.getResultType());
        assertNull(ApiConfigStore.findApi(app, "0"));

        // With the flag true, a duplicate id is refused: the call returns false, shows a toast and
        // leaves the stored entry unchanged.
        assertFalse(ApiConfigStore.saveApi(app, new ApiSource("9", "丙", "http://c/", "hitokoto", "source"), true));
        assertEquals("该api已存在", ShadowToast.getTextOfLatestToast());
        assertEquals("乙", ApiConfigStore.findApi(app, "9").getName());

        List<ApiSource> apis = ApiConfigStore.parseApis(new JSONArray("[{\"apiName\":\"a\",\"apiAddress\":\"x\"},"
                + "{\"apiId\":\"1\",\"apiAddress\":\"x\"},{\"apiId\":\"2\",\"apiName\":\"b\"},"
                + "{\"apiId\":\"3\",\"apiName\":\"c\",\"apiAddress\":\"x\"}]"));
        // Entries lacking apiId, apiName or apiAddress are dropped; the one complete entry gets
        // the default keys hitokoto and source and the result type json.
        assertEquals(1, apis.size());
        ApiSource parsed = apis.get(0);
        assertEquals("3", parsed.getId());
        assertEquals("hitokoto", parsed.getHitokotoKey());
        assertEquals("source", parsed.getSourceKey());
        assertEquals("json", parsed.getResultType());
    }
}
