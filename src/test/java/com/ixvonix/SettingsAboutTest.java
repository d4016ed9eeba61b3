package com.ixvonix;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.crash.CrashHandler;
import com.ixvonix.model.ApiSource;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.ui.PrefsFragment;
import com.ixvonix.ui.ThanksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6 (API config file) and job 7 (about rows) */
public class SettingsAboutTest extends AppTestBase {

    /** Asserts the intent lets another app view a text file through a content:// Uri; returns the text */
    private String viewedText(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
        // Without the read-grant flag the receiving app could not open the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the app's own resolver, and the \A delimiter makes next() return the whole
        // stream as one token.
        return new Scanner(app.getContentResolver().openInputStream(view.getData()), "UTF-8")
                .useDelimiter("\\A").next();
    }

    @Test
    public void apiConfigIsResetAndOpened() throws Exception {
        File config = new File(ApiConfigStore.getConfigPath(app));
        // A cut-off JSON array; opening settings must leave it exactly as written, so only the
        // reset row rewrites it.
        String unfinished = "[{\"apiId\":\"9\",";
        Files.write(config.toPath(), unfinished.getBytes(StandardCharsets.UTF_8));
        PrefsFragment settings = openSettings();
        assertEquals(unfinished, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // Reset succeeds even on the broken file.
        clickPreference(settings, "tv_reset_api_config");
        assertEquals("重置成功!", ShadowToast.getTextOfLatestToast());
        // After an extra entry with id "9" is saved, the second reset drops it and restores the
        // built-in entry "0".
        ApiConfigStore.saveApi(app, new ApiSource("9", "本机源", "http://127.0.0.1/", "hitokoto", "source"), false);
        clickPreference(settings, "tv_reset_api_config");
        assertEquals("重置成功!", ShadowToast.getTextOfLatestToast());
        assertNull(ApiConfigStore.findApi(app, "9"));
        assertEquals("LWL12源", ApiConfigStore.findApi(app, "0").getName());

        clickPreference(settings, "tv_open_api_config");
        // Opening the config hands its text to a viewer, and the reset content carries the
        // built-in name.
        String text = viewedText(shadowOf(app).getNextStartedActivity());
        assertTrue(text.contains("LWL12源"));
    }

    @Test
    public void faqDialogAndVersionTitle() {
        PrefsFragment settings = openSettings();
        clickPreference(settings, "tv_question");
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("出现问题", title.getText().toString());
        assertEquals("版本:2.0", settings.findPreference("tv_version").getTitle());
        // Five clicks on the version row end with the asserted toast.
        for (int i = 0; i < 5; i++) {
            clickPreference(settings, "tv_version");
        }
        assertEquals("呵呵", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thanksListOpensApiPage() {
        clickPreference(openSettings(), "tv_thanks_list");
        Intent open = shadowOf(app).getNextStartedActivity();
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class, open).setup().get();
        ListView list = (ListView) thanks.findViewById(R.id.list_thanks);
        // Position 2 of the thanks list is this API's row, and clicking it (null view, position 2,
        // id 2) opens its page with ACTION_VIEW.
        assertEquals("APIConfig:BILIBIBI源", list.getItemAtPosition(2));
        list.performItemClick(null, 2, 2);
        Intent view = shadowOf(thanks).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://hitoapi.cc/sp/", view.getDataString());
    }

    @Test
    public void crashLogIsOpenedOrMissingIsToasted() throws Exception {
        PrefsFragment settings = openSettings();
        // While no crash file exists, the row only shows a toast.
        clickPreference(settings, "tv_crash_path");
        assertEquals("未发现错误日志文件!", ShadowToast.getTextOfLatestToast());
        // A file named crash-1.txt in the crash dir is enough for the row to find a log.
        try (FileOutputStream out = new FileOutputStream(new File(CrashHandler.getCrashDir(app), "crash-1.txt"))) {
            out.write("EXCEPTION=boom".getBytes());
        }
        clickPreference(settings, "tv_crash_path");
        // The log is offered through a chooser whose wrapped intent must pass viewedText.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("EXCEPTION=boom", viewedText((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
    }
}
