/*
 * Runs the app's settings screen: it loads preferences from an XML resource, fills the hitokoto
 * source list from the API configuration, opens helper screens and dialogs on clicks, and reacts
 * to saved changes. Change listening starts in onResume and stops in onDestroy. Every change
 * restarts HitokotoService, then per key the value is range-checked, refresh is started or
 * stopped, or the widgets are told to redraw through a broadcast that carries all their ids. The
 * font color can be set by a color picker dialog or by typing a hex string, and both paths end in
 * ColorPreference.saveValue.
 */
package com.ixvonix.ui;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.github.danielnilsson9.colorpickerview.preference.ColorPreference;
import com.ixvonix.R;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.util.AppInfo;
import com.ixvonix.util.IntentUtil;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;
import com.ixvonix.crash.CrashHandler;
import com.ixvonix.utils.Constants;
import com.ixvonix.widget.HitokotoWidgetProvider;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, ColorPickerDialogFragment.ColorPickerDialogListener {
    private EditTextPreference hitokotoSizePref;
    private EditTextPreference sourceSizePref;
    private EditTextPreference intervalPref;
    private CheckBoxPreference autoRefreshPref;
    private MultiSelectListPreference fromPref;
    private EditTextPreference columnPref;
    private ColorPreference fontColorPref;
    /**
     * Field of the typed-color dialog, read by its confirm handler; it is replaced each time
     * showColorDialog runs.
     */
    private EditText colorEdit;

    private Preference versionPref;
    /**
     * Number of quick taps on the version entry; it counts up only while taps come within 500 ms
     * of each other.
     */
    private int tapCount = 0;
    /**
     * Time in milliseconds of the last version tap; zero means no tap has happened yet.
     */
    private long lastTapTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Preferences must be added from the resource first, or every findPreference call in
        // initPreferences returns null.
        initPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("PrefsFragment onResume");
        // Registered on each resume but removed only in onDestroy, so changes made while the
        // fragment is paused still reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // The fields are looked up again in case they are null here, because they are used just
        // below.
        if(fromPref==null){
            fromPref = (MultiSelectListPreference) findPreference("set_hitokoto_from");
        }
        if(versionPref==null){
            versionPref = findPreference("tv_version");
        }
        // The config file is set up before it is read, so loadApiArray sees at least what
        // initConfigFile writes.
        ApiConfigStore.initConfigFile(getActivity());
        JSONArray jsonArray = ApiConfigStore.loadApiArray(getActivity());
        List<JSONObject> list = ApiConfigStore.toJsonObjects(jsonArray);
        // An empty list means there are no usable entries, so the four built-in API objects are
        // used instead. They are added as parsed copies of their JSON text, not as the shared
        // objects themselves.
        if (list.size() == 0) {
            //没有配置文件的情况，使用内置的接口配置
            try {
                String defaultStr = ApiConfigStore.lwl12Api.toString();
                String adStr = ApiConfigStore.adApi.toString();
                String satoriStr = ApiConfigStore.satoriApi.toString();
                String biliBiliStr = ApiConfigStore.biliApi.toString();
                list.add(new JSONObject(defaultStr));
                list.add(new JSONObject(adStr));
                list.add(new JSONObject(satoriStr));
                list.add(new JSONObject(biliBiliStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both arrays come from the same list in the same order, so the name at index i shows for
        // the id at index i.
        String[] names = ApiConfigStore.extractStrings(list, "apiName");
        String[] ids = ApiConfigStore.extractStrings(list, "apiId");

        fromPref.setEntries(names);
        fromPref.setEntryValues(ids);
        // Default selection is the entry whose apiId is "0".
        fromPref.setDefaultValue(new String[]{"0"});
        //设置版本信息
        String version = "版本:" + AppInfo.getVersion(getActivity(),2);
        versionPref.setTitle(version);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("PrefsFragment onDestroy");
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initPreferences() {
        Logger.log("PrefsFragment initPreferences");

        hitokotoSizePref = (EditTextPreference) findPreference("edt_hitokoto_text_size");
        sourceSizePref = (EditTextPreference) findPreference("edt_source_text_size");
        intervalPref = (EditTextPreference) findPreference("list_time_interval");
        columnPref = (EditTextPreference) findPreference("edt_vertical_column_adapter");
        autoRefreshPref = (CheckBoxPreference) findPreference("checkbox_auto_refresh");
        fontColorPref = (ColorPreference) findPreference("tv_custom_font_color");
        // The library dialog is replaced by one shown here, so the result comes back through
        // onColorSelected.
        fontColorPref.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
            @Override
            public void onShowColorPickerDialog(String key, int initialValue) {//用户点击颜色窗口后的回调
                //对话框id为1，在颜色回调中据此识别文字颜色
                ColorPickerDialogFragment cpd = ColorPickerDialogFragment.newInstance(1,
                        "设置文字颜色", null, initialValue, false);
                // Shown with a light theme and the tag "pre_dialog".
                cpd.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.LightPickerDialogTheme);

                cpd.show(getFragmentManager(), "pre_dialog");
            }
        });
        fromPref = (MultiSelectListPreference) findPreference("set_hitokoto_from");
        versionPref = findPreference("tv_version");
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Logger.log("onPreferenceTreeClick");
        Intent intent = new Intent();
        // Each handled key returns false; any other key falls through and returns true without
        // calling the superclass.
        switch (preference.getKey()) {
            case "share_current_hitokoto"://分享当前一言
                intent.setComponent(new ComponentName(getActivity(), ShareActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "test_speed"://一言测速
                intent.setComponent(new ComponentName(getActivity(), TestSpeedActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "show_statistics"://查看调用统计
                intent.setComponent(new ComponentName(getActivity(), StatisticsActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "history_record"://最近查看
                intent.setComponent(new ComponentName(getActivity(), HistoryActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "tv_question":
                showFaq();
                return false;
            case "tv_crash_path":
                openCrashLog();
                return false;
            case "tv_thanks_list":
                intent.setComponent(new ComponentName(getActivity(), ThanksActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "refresh_hitokoto":
                HitokotoService.startRefreshWithFlags(getActivity(), true, true);
                return false;
            case "tv_reset_api_config":
                // Reset deletes the current config file, then initConfigFile writes a new one; the
                // toast reports only the result of that second step.
                File file = new File(ApiConfigStore.getConfigPath(getActivity()));
                if(file.exists()){
                    file.delete();
                }
                boolean result = ApiConfigStore.initConfigFile(getActivity());
                if(result){
                    Toast.makeText(getActivity(),"重置成功!",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(),"重置失败!",Toast.LENGTH_SHORT).show();
                }
                return false;
            case "tv_open_api_config":
                CustomHitokotoStore.viewFile(getActivity(),ApiConfigStore.getConfigPath(getActivity()));
                return false;
            case "tv_manage_hitokoto":
                intent.setComponent(new ComponentName(getActivity(), DataManageActivity.class));
                getActivity().startActivity(intent);
                return false;
            case "edt_custom_font_color":
                showColorDialog();
                return false;
            case "tv_version":
                // Tap counting example: taps at 0, 300 and 700 ms give counts 1, 2 and 3. A tap
                // 600 ms after the previous one starts over at 1. The fifth quick tap shows one
                // toast, and the tenth shows another and sets the count to 0.
                long tapTime = System.currentTimeMillis();
                if (lastTapTime == 0) {
                    tapCount = 1;
                } else if (tapTime - lastTapTime <= 500) {
                    //连续点击
                    tapCount++;
                } else {
                    tapCount = 1;
                }
                lastTapTime = tapTime;
                if (tapCount == 5) {
                    Toast.makeText(getActivity(), "呵呵", Toast.LENGTH_SHORT).show();
                }
                if (tapCount == 10) {
                    tapCount = 0;
                    Toast.makeText(getActivity(), "佩服少侠的手速", Toast.LENGTH_SHORT).show();
                }
                return false;
            case "tv_custom_font_color":
                return false;
            case "checkbox_text_bold":
                // These three checkboxes redraw the widgets on click, in addition to the restart
                // done by the change listener.
                notifyWidgetUpdate();
                return false;
            case "checkbox_not_show_source":
                notifyWidgetUpdate();
                return false;
            case "checkbox_convert_traditional":
                notifyWidgetUpdate();
                return false;
        }
        return true;
    }

    private void openCrashLog() {
        // Only the newest crash report is offered; when there is none, or the file is gone, a
        // toast is shown.
        File file = CrashHandler.getLatestReport(getActivity());
        if (file != null && file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String type = "text/plain";
            // IntentUtil builds the data and type for the file so another app can show it as plain
            // text; the chooser lets the user pick that app.
            IntentUtil.setDataAndType(getActivity(), intent, type, file, false);
            startActivity(Intent.createChooser(intent, "选择打开方式"));
        } else {
            Toast.makeText(getActivity(), "未发现错误日志文件!", Toast.LENGTH_SHORT).show();
        }

    }

    private void showColorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the dialog would have no content, so the method stops here.
        if (inflater == null) {
            return;
        }
        View view;
        // Lollipop and newer get the design layout, older systems the plain one; both must provide
        // the title, edit text and buttons looked up below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setView(LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_custom_color_design, new LinearLayout(getActivity()), false));
            view = inflater.inflate(R.layout.dialog_custom_color_design, new LinearLayout(getActivity()), false);
        } else {
            dialog.setView(LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_custom_color, new LinearLayout(getActivity()), false));
            view = inflater.inflate(R.layout.dialog_custom_color, new LinearLayout(getActivity()), false);
        }
        // The dialog is shown before its content is set, because the view is placed through the
        // dialog window.
        dialog.show();
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            dialog.setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText("设置文字颜色");
        colorEdit = (EditText) view.findViewById(R.id.dialog_edt);
        // The saved color is read from the default preferences file, with white as the fallback.
        // It is then shown as "#rrggbb", for example 0xFFFFFF becomes "#ffffff".
        int value = SpUtils.getInt(getActivity(), "com.ixvonix_preferences", "tv_custom_font_color", 0xFFFFFF);
        String currentValue = toHexColor(value);
        colorEdit.setText(currentValue);
        View confirmButton = view.findViewById(R.id.dialog_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before parsing, so an invalid entry cannot be corrected in
                // place; white is saved instead.
                dialog.dismiss();
                try {
                    String colorStr = colorEdit.getText().toString();
                    //如果是short类型的值，就扩展为long类型的值
                    if (!TextUtils.isEmpty(colorStr) && colorStr.length() == 4 && colorStr.charAt(0) == '#') {
                        //#AB8
                        String p1 = colorStr.substring(1, 2);
                        p1 += p1;
                        String p2 = colorStr.substring(2, 3);
                        p2 += p2;
                        String p3 = colorStr.substring(3, 4);
                        p3 += p3;
                        colorStr = "#" + p1 + p2 + p3;
                    }
                    Logger.log("PrefsFragment colorStr:" + colorStr);
                    // Any other text that Color.parseColor rejects, such as an empty string,
                    // throws and is handled by the catch below.
                    fontColorPref.saveValue(Color.parseColor(colorStr));
                } catch (Exception e) {
                    // Invalid input is not left unsaved: the color falls back to white and a toast
                    // explains the error.
                    fontColorPref.saveValue(Color.parseColor("#FFFFFF"));
                    Toast.makeText(getActivity(), "色值格式不正确!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        View cancelButton = view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    private void showFaq() {
        // The dialog is not cancelable, so it closes only through its button, whose handler does
        // nothing extra.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(Html.fromHtml("<b>出现问题</b>"));
        builder.setMessage(Html.fromHtml("<b>小部件列表中不存在该小部件?</b><br>为什么不重启一下手机试试呢...<br><br>" +
                "<b>初次放置显示失去活性？</b><br>在一言中\"立即刷新\"一下试试<br><br>" +
                "<b>小部件点击不刷新了？</b><br>你是不是设置了仅wifi刷新？或者网速很糟糕？移除小部件后重新放置试试<br><br>" +
                "<b>小部件不自动刷新了?</b><br>如果安装了黑域请记得不要黑域一言，然后在一言中\"立即刷新\"一下<br><br>" +
                "<b>还没解决？作者已跑路...→_→</b>"));
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.log("sharedPreferenceChanged");
        // The service is restarted for every key, before the switch, including keys that have no
        // case below.
        HitokotoService.restart(getActivity());
        switch (key) {
            case "checkbox_auto_refresh":
                // The checkbox is synced with the stored value, then refresh is started or the
                // service is stopped to match it.
                boolean autoRefresh = sharedPreferences.getBoolean("checkbox_auto_refresh", false);
                Logger.log("自动刷新：" + autoRefresh);
                autoRefreshPref.setChecked(autoRefresh);
                if (autoRefresh) {
                    HitokotoService.startRefreshWithFlags(getActivity(), true, false);
                } else {
                    HitokotoService.stop(getActivity());
                }
                break;
            case "checkbox_right_top_click":
                notifyWidgetUpdate();
                break;
            case "tv_custom_font_color":
                Logger.log("拖动选择颜色 色值变了");
                notifyWidgetUpdate();
                break;
            case "set_hitokoto_from":
                // A new source selection starts a refresh at once so the next hitokoto comes from
                // the chosen APIs.
                HitokotoService.startRefresh(getActivity(), true);
                break;
            case "edt_hitokoto_text_size":
                try {
                    // The size is read through WidgetPrefs and accepted from 12 to 25 inclusive.
                    // An out-of-range value, or an error while reading it, resets the text to
                    // "18".
                    float size = WidgetPrefs.getInstance().getHitokotoTextSize();
                    if (size > 25 || size < 12) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "字体大小超出范围", Toast.LENGTH_SHORT).show();
                    // setText saves the value, so this method runs again for the same key, this
                    // time with a size that passes.
                    hitokotoSizePref.setText("18");
                }
                notifyWidgetUpdate();
                break;
            case "edt_vertical_column_adapter":
                try {
                    // Fewer than one column, or an error while reading the count, resets the
                    // preference to "1".
                    int col = WidgetPrefs.getInstance().getVerticalColumnCount();
                    if (col <= 0) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "竖排列数至少1列", Toast.LENGTH_SHORT).show();
                    columnPref.setText("1");
                }
                notifyWidgetUpdate();
                break;
            case "edt_source_text_size":
                try {
                    // Same 12 to 25 check as the hitokoto size, with the same reset to "18".
                    float size = WidgetPrefs.getInstance().getSourceTextSize();
                    if (size > 25 || size < 12) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "字体大小超出范围", Toast.LENGTH_SHORT).show();
                    sourceSizePref.setText("18");
                }
                notifyWidgetUpdate();
                break;
            case "list_gravity_option":
                notifyWidgetUpdate();
                break;
            case "list_source_position_option":
                notifyWidgetUpdate();
                break;
            case "list_shadow_option":
                notifyWidgetUpdate();
                break;
            case "list_time_interval":
                try {
                    // A string equal to Constants.INTERVAL_SPECIAL always passes. Any other value
                    // must be non-empty and between INTERVAL_MIN and INTERVAL_MAX. Text that is
                    // not a number makes parseFloat throw, which also leads to the reset to "1".
                    String intervalStr = sharedPreferences.getString("list_time_interval", "1");
                    if ((TextUtils.isEmpty(intervalStr) || Float.parseFloat(intervalStr) > Constants.INTERVAL_MAX
                            || Float.parseFloat(intervalStr) < Constants.INTERVAL_MIN) && !Constants.INTERVAL_SPECIAL.equals(intervalStr)) {
                        Toast.makeText(getActivity(), "intervalStr:" + intervalStr + ",special:1994", Toast.LENGTH_SHORT).show();
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "刷新间隔范围1-1440分钟", Toast.LENGTH_SHORT).show();
                    intervalPref.setText("1");
                }
                // No widget broadcast here; the interval takes effect through the service restart
                // above.
                break;
        }
    }

    private void notifyWidgetUpdate() {
        Intent intent = new Intent();
        // Widgets pick this action up to redraw with the current settings.
        intent.setAction("com.ixvonix.widget");
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
        int[] appWidgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(getActivity(), HitokotoWidgetProvider.class));
        // The ids are only logged here, in reverse order.
        for (int i = appWidgetIds.length - 1; i >= 0; i--) {
            Logger.log("改变布局发送广播:,ids[" + i + "]=" + appWidgetIds[i]);
        }
        // Sends all ids of this app's widgets in the EXTRA_APPWIDGET_IDS extra so each one redraws;
        // an empty array is still sent.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        getActivity().sendBroadcast(intent);
    }

    //颜色选择对话框选定颜色后的回调
    @Override
    public void onColorSelected(int dialogId, int color) {
        // Id 1 is the one given to the picker in initPreferences, so only that dialog's result is
        // saved as the font color.
        if (dialogId == 1) {
            fontColorPref.saveValue(color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Keeps only the low 24 bits and drops alpha. Each channel is padded to two lowercase hex
     * digits, for example 0x0A0B0C gives "#0a0b0c".
     */
    public String toHexColor(int c) {
        int r = (c & 0xff_00_00) >> 16;
        int g = (c & 0x00_ff_00) >> 8;
        int b = c & 0x00_00_ff;

        String rStr = Integer.toHexString(r);
        //不足两位时补0
        if (1 == rStr.length()) {
            rStr = "0" + rStr;
        }
        String gStr = Integer.toHexString(g);
        //不足两位时补0
        if (1 == gStr.length()) {
            gStr = "0" + gStr;
        }
        String bStr = Integer.toHexString(b);
        //不足两位时补0
        if (1 == bStr.length()) {
            bStr = "0" + bStr;
        }
        return "#" + rStr + gStr + bStr;
    }

}
