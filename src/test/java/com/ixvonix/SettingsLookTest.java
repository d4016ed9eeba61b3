/*
 * Checks that look settings redraw the placed widget at once, that numbers out of range are reset
 * with a toast, and that the font colour can be set from a hex dialog or from a colour picker.
 * open places a widget, opens settings and broadcasts a hitokoto to that widget id, so there is
 * text to restyle. It returns the preferences that the settings screen writes. The id and settings
 * fields are set by open, or directly, and read by the helpers.
 */
package com.ixvonix;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.ixvonix.ui.PrefsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Job 4: widget look set on the settings screen */
public class SettingsLookTest extends AppTestBase {
    private int id;
    private PrefsFragment settings;

    /** A placed widget showing a simplified-Chinese hitokoto, and the settings screen */
    private SharedPreferences open() {
        id = placeWidget();
        settings = openSettings();
        // A broadcast on "com.ixvonix.widget" with the widget id and a JSON hitokoto sets the text
        // without a network fetch.
        app.sendBroadcast(new Intent("com.ixvonix.widget").putExtra("appWidgetId", id)
                .putExtra("hitokoto", "{\"hitokoto\":\"简体字\",\"source\":\"出处\"}"));
        idle();
        assertEquals("简体字", widgetText(id, R.id.widget_content));
        return settings.getPreferenceScreen().getSharedPreferences();
    }

    private TextView content() {
        return (TextView) widgetView(id).findViewById(R.id.widget_content);
    }

    @Test
    public void eachChangeRedrawsTheWidget() {
        open();
        // The click toggles the checkbox, and the redraw shows traditional characters.
        clickPreference(settings, "checkbox_convert_traditional");
        assertEquals("簡體字", widgetText(id, R.id.widget_content));
        clickPreference(settings, "checkbox_not_show_source");
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.widget_source).getVisibility());
        ((EditTextPreference) settings.findPreference("edt_hitokoto_text_size")).setText("20");
        // Idling lets the redraw run; the size is in pixels, 20 sp times scaledDensity, within
        // 0.1.
        idle();
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, content().getTextSize(), 0.1);
    }

    @Test
    public void outOfRangeValuesAreResetWithToast() {
        // Only the settings screen is needed here, with no widget.
        settings = openSettings();
        // Each case is the value entered, the expected toast and the value stored afterwards; for
        // example 30 for the content size is refused and "18" is stored.
        assertReset("edt_hitokoto_text_size", "30", "字体大小超出范围", "18");
        assertReset("edt_source_text_size", "11", "字体大小超出范围", "18");
        assertReset("edt_vertical_column_adapter", "0", "竖排列数至少1列", "1");
        // 1441 minutes is past the 1440 limit, and this screen stores "1" in its place.
        assertReset("list_time_interval", "1441", "刷新间隔范围1-1440分钟", "1");
    }

    /**
     * Sets the text as if it were entered, then reads the raw stored string to see what the change
     * listener left.
     */
    private void assertReset(String key, String bad, String toast, String reset) {
        EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
        pref.setText(bad);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(reset, pref.getSharedPreferences().getString(key, null));
    }

    @Test
    public void fontColourFromHexDialog() {
        SharedPreferences prefs = open();
        // The short form "#f00" is stored as the int 0xFFFF0000, opaque red.
        enterColour("#f00");
        assertEquals(0xFFFF0000, prefs.getInt("tv_custom_font_color", 0));
        assertEquals(Color.RED, content().getCurrentTextColor());
        // "abc" without '#' is refused with a toast, and the widget text is then white.
        enterColour("abc");
        assertEquals("色值格式不正确!", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.WHITE, content().getCurrentTextColor());
    }

    /**
     * Opens the hex dialog, types the value and confirms; idling lets the redraw run.
     */
    private void enterColour(String value) {
        clickPreference(settings, "edt_custom_font_color");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edt)).setText(value);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle();
    }

    @Test
    public void fontColourFromPicker() {
        SharedPreferences prefs = open();
        clickPreference(settings, "tv_custom_font_color");
        // The picker is found by the tag "pre_dialog" on the settings fragment's manager.
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment)
                settings.getFragmentManager().findFragmentByTag("pre_dialog");
        assertTrue(picker.getDialog().isShowing());
        // Children 1 to 3 of the picker's root are the red, green and blue rows, each with its
        // SeekBar at child 1, and child 4 confirms; the test depends on this layout order.
        ViewGroup root = (ViewGroup) picker.getView();
        int[] rgb = {0, 128, 255};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) ((ViewGroup) root.getChildAt(i + 1)).getChildAt(1)).setProgress(rgb[i]);
        }
        root.getChildAt(4).performClick();
        idle();
        assertEquals(Color.rgb(0, 128, 255), prefs.getInt("tv_custom_font_color", 0));
        assertEquals(Color.rgb(0, 128, 255), content().getCurrentTextColor());
    }
}
