/*
 * Checks that the source list on the settings screen takes its names and ids from the API config,
 * including the local entry with id "9". It also checks that changing the chosen sources queues an
 * immediate refresh that fetches from the newly chosen API.
 */
package com.ixvonix;

import android.content.Intent;
import android.preference.MultiSelectListPreference;

import com.ixvonix.ui.PrefsFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2 (and job 6: an API added to apiConfig.json is offered and used) */
public class SettingsSourcesTest extends AppTestBase {

    @Test
    public void sourcesListConfigNamesAndChangingRefreshesAtOnce() throws Exception {
        useLocalApi("hitokoto", "source", "json");
        chooseSources("0");
        final int id = placeWidget();
        PrefsFragment settings = openSettings();
        MultiSelectListPreference from = (MultiSelectListPreference) settings.findPreference("set_hitokoto_from");
        List<CharSequence> names = Arrays.asList(from.getEntries());
        assertTrue(names.contains("LWL12源"));
        // Entries and entry values are parallel arrays, so the name's index gives its id.
        int local = names.indexOf("本机源");
        assertEquals("9", from.getEntryValues()[local]);

        // Clearing first means the services started after the edit are only the ones the change
        // caused.
        shadowOf(app).clearStartedServices();
        from.getSharedPreferences().edit()
                .putStringSet("set_hitokoto_from", Collections.singleton("9")).commit();
        // commit writes synchronously, so the listener's start is already recorded, and the last
        // one is taken in case several were queued.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent refresh = started.get(started.size() - 1);
        assertTrue(refresh.getBooleanExtra("startRefreshFlag", false));
        runService(refresh);
        waitFor(() -> widgetText(id, R.id.widget_content).equals("本机一言"));
    }
}
