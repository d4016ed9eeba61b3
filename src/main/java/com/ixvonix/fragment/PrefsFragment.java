/*
 * A settings screen built from the preferences XML that turns clicks and saved changes into
 * actions on the refresh service and the widget. Clicks on some entries start activities, start or
 * stop HitokotoService, or open dialogs. Once resumed, the fragment listens for saved preference
 * changes; each change restarts the service first, then checks the text size and interval,
 * resetting bad values, and sends the widget broadcast for display keys. Colors arrive either from
 * the picker dialog through onColorSelected or from typed hex in a custom dialog, and both end in
 * ColorPreference.saveValue.
 */
package com.ixvonix.fragment;

import android.app.AlertDialog;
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
import com.ixvonix.activity.CustomHitokotoActivity;
import com.ixvonix.activity.ShareActivity;
import com.ixvonix.activity.TestSpeedActivity;
import com.ixvonix.activity.ThanksActivity;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.utils.Logx;
import com.ixvonix.utils.SPUtils;

import java.util.HashSet;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, ColorPickerDialogFragment.ColorPickerDialogListener {

	/**
	 * Id passed to the picker dialog in initPreferences and matched again in onColorSelected; the
	 * two must stay equal or picked colors are dropped.
	 */
	private static final int PREFERENCE_DIALOG_ID = 1;
	private ColorPreference colorPreference;
	/**
	 * Reassigned each time the hex dialog opens, so the confirm listener reads the field of the
	 * dialog currently showing.
	 */
	private EditText edt_custom_color;
	private EditTextPreference edtFontSizePreference;
	private EditTextPreference edtIntervalPreference;
	/**
	 * Key shared by the interval preference lookup and the change handler's read of the interval.
	 */
	private final static String REFRESH_INTERVAL_STR = "list_time_interval";
	private CheckBoxPreference checkBoxAutoRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过inflate xml文件完成preference的设置
		addPreferencesFromResource(R.xml.preferences);
		// Must follow addPreferencesFromResource, since findPreference only finds keys that have
		// already been inflated.
		initPreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logx.d("PrefsFragment onResume");
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logx.d("PrefsFragment onDestroy");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void initPreferences() {
		edtFontSizePreference = (EditTextPreference) findPreference("edt_text_size");
		edtIntervalPreference = (EditTextPreference) findPreference(REFRESH_INTERVAL_STR);
		checkBoxAutoRefresh = (CheckBoxPreference) findPreference("checkbox_auto_refresh");
		colorPreference = (ColorPreference) findPreference("tv_custom_font_color");
		// Replaces the preference's own dialog with a ColorPickerDialogFragment, so the chosen
		// color comes back through onColorSelected and not through the preference.
		colorPreference.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
			@Override
			public void onShowColorPickerDialog(String title, int currentColor) {
				final ColorPickerDialogFragment dialog = ColorPickerDialogFragment
						.newInstance(PREFERENCE_DIALOG_ID, "设置文字颜色", null, currentColor, false);
				dialog.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.LightPickerDialogTheme);
				dialog.show(getFragmentManager(), "pre_dialog");
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The result goes back to the framework: true for unmatched keys and for the auto-refresh
		// box once refresh is off, false for every other handled key.
		boolean flag = false;
		// 根据key判断点击事件对应的preference
		Logx.d("onPreferenceTreeClick");
		Intent action = new Intent();
		switch (preference.getKey()) {
			/* 使用更多API */
			case "API1":
			case "API2":
			case "API3":
			case "API4":
			case "API5":
				break;

			case "tv_refresh_hitokoto":// 手动更新
				// Both extras ask the service for an immediate refresh; showSuccessInfo is set
				// only on this manual path.
				Intent in = new Intent(getActivity(), HitokotoService.class);
				in.putExtra("startRefreshFlag", true);
				in.putExtra("showSuccessInfo", true);
				HitokotoService.startService(getActivity(), in);
				break;
			case "tv_custom_hitokoto":// 自定义一言部分
				action.setComponent(new ComponentName(getActivity(), CustomHitokotoActivity.class));
				getActivity().startActivity(action);
				break;
			case "tv_share":// 分享功能
				action.setComponent(new ComponentName(getActivity(), ShareActivity.class));
				getActivity().startActivity(action);
				break;

			case "tv_thanks_list":// 致谢
				action.setComponent(new ComponentName(getActivity(), ThanksActivity.class));
				getActivity().startActivity(action);
				break;
			case "tv_test_speed":// 网速测试
				action.setComponent(new ComponentName(getActivity(), TestSpeedActivity.class));
				getActivity().startActivity(action);
				break;

			case "edt_custom_font_color":// 颜色
				showColorEdtDialog();
				break;

			case "tv_question":// 疑难杂症、常见问题
				showMessage();
				break;
			case "tv_custom_font_color":
				break;

			case "checkbox_not_show_source":
				// The "com.ixvonix.widget" broadcast asks the widget to redraw with the new
				// display settings.
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;
			case "checkbox_text_bold":// 是否加粗
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;

			case "checkbox_auto_refresh":
				// The preference already holds its new state here, so a false value means the box
				// was just cleared and the running service is stopped.
				if (!isAutoRefresh()) {
					HitokotoService.stopService(getActivity());
					flag = true;
				}
				break;
			default:
				flag = true;
				break;
		}
		return flag;
	}

	private void showColorEdtDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = null;
		// API 21 and up uses the design layout; older versions use the plain layout. Both are
		// expected to hold the same view ids that are looked up below.
		if (Build.VERSION.SDK_INT >= 21) {
			dialog.setView(LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_custom_color_design, new LinearLayout(getActivity()), false));
			layout = inflater.inflate(R.layout.dialog_custom_color_design,
					new LinearLayout(getActivity()), false);
		} else {
			dialog.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_color,
					new LinearLayout(getActivity()), false));
			layout = inflater.inflate(R.layout.dialog_custom_color,
					new LinearLayout(getActivity()), false);
		}
		// The content view is swapped after show(), so the window ends up showing the inflated
		// layout, whose buttons are wired below.
		dialog.show();
		dialog.setCancelable(true);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			dialog.setContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_title);
		tvTitle.setText("设置文字颜色");
		edt_custom_color = (EditText) layout.findViewById(R.id.dialog_edt);
		// The stored color turns into hex text for editing; with no value saved, the default
		// 0xFFFFFF shows as "#ffffff".
		String strC1 = getColor(SPUtils.getInt(getActivity(), "com.ixvonix_preferences", "tv_custom_font_color",
				0xFFFFFF));
		edt_custom_color.setText(strC1);
		layout.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before parsing, so a bad value is reported by the toast after the
				// dialog has already closed.
				dialog.dismiss();
				try {
					String colorStr = edt_custom_color.getText().toString();
					// 三位简写色值（#RGB）展开为六位
					if (!TextUtils.isEmpty(colorStr) && colorStr.length() == 4) {
						if (colorStr.charAt(0) == '#') {
							String R = colorStr.substring(1, 2);
							R += R;
							String G = colorStr.substring(2, 3);
							G += G;
							String B = colorStr.substring(3, 4);
							B += B;
							colorStr = "#" + R + G + B;
						}
					}
					Logx.d("PrefsFragment colorStr:" + colorStr);
					colorPreference.saveValue(Color.parseColor(colorStr));
				} catch (Exception e) {
					// Any parse failure, such as "xyz" throwing IllegalArgumentException, saves
					// white instead of keeping the old color.
					colorPreference.saveValue(Color.parseColor("#FFFFFF"));
					Toast.makeText(getActivity(), "色值格式不正确!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		layout.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showMessage() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle(Html.fromHtml("<b>出现问题</b>"));

		String info = "<b>小部件列表中不存在该小部件?</b><br>为什么不重启一下手机试试呢..." +
				"<br><br><b>小部件点击不刷新了？</b><br>你是不是设置了仅wifi刷新？或者网速很糟糕？移除小部件后重新放置试试" +
				"<br><br><b>小部件不自动刷新了?</b><br>你是不是设置了仅wifi刷新？在一言中重启后台服务试试" +
				"<br><br><b>还没解决？作者已跑路...→_→</b>";
		builder.setMessage(Html.fromHtml(info));
		// Only the button closes this dialog; its empty listener still dismisses, because
		// AlertDialog buttons close the dialog by default.
		builder.setCancelable(false);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean isAutoRefresh() {
		// Defaults to true when the key has never been saved. The change handler reads the same
		// key with a default of false.
		return SPUtils.getBoolean(getActivity(), "com.ixvonix_preferences", "checkbox_auto_refresh", true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logx.d("sharedPreferenceChanged");
		// 设置变化后重启服务
		HitokotoService.restartService(getActivity());

		switch (key) {
			case "edt_text_size":
				try {
					String sizeStr = sharedPreferences.getString("edt_text_size", "18");
					// Sizes from 12 to 25 pass. Empty text, out-of-range numbers like "30" and
					// non-numbers like "abc", whose parse throws, all fall into the catch.
					if (TextUtils.isEmpty(sizeStr) || Float.parseFloat(sizeStr) > 25 || Float.parseFloat(sizeStr) < 12) {
						throw new Exception();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "字体大小超出范围", Toast.LENGTH_SHORT).show();
					// setText saves "18", which fires this handler again with a valid value, so
					// the reset is itself broadcast to the widget.
					edtFontSizePreference.setText("18");
				}
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;

			case "checkbox_auto_refresh":
				Boolean isAutoRefresh = sharedPreferences.getBoolean("checkbox_auto_refresh", false);
				// Keeps the checkbox in step with the stored value when the change did not come
				// from a click on it.
				checkBoxAutoRefresh.setChecked(isAutoRefresh);
				break;
			case "list_time_interval":// 刷新时间间隔
				try {
					String intervalStr = sharedPreferences.getString(REFRESH_INTERVAL_STR, "1");
					// Accepts 1 to 1440 (24 * 60), plus the literal "1994" whatever the range;
					// e.g. "0.5" or "2000" is reset to "1".
					if ((TextUtils.isEmpty(intervalStr) || Float.parseFloat(intervalStr) > 24 * 60
							|| Float.parseFloat(intervalStr) < 1) && !"1994".equals(intervalStr)) {
						Toast.makeText(getActivity(), "intervalStr:" + intervalStr + ",special:1994", Toast.LENGTH_SHORT).show();
						throw new Exception();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
					edtIntervalPreference.setText("1");
				}
				break;
			case "list_gravity_option":// 对齐方式
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;
			case "checkbox_right_top_click":// 右上角手势
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;
			case "tv_custom_font_color":// 拖动选择颜色
				Logx.d("拖动选择颜色 色值变了");
				getActivity().sendBroadcast(new Intent("com.ixvonix.widget"));
				break;
			case "set_hitokoto_from":// 更改了选择源
				Intent in = new Intent(getActivity(), HitokotoService.class);
				in.putExtra("startRefreshFlag", true);
				// An empty set is the logged fallback when no sources are stored; the service is
				// then started with a refresh request.
				Logx.d("选择源：" + sharedPreferences.getStringSet("set_hitokoto_from", new HashSet<String>()));
				HitokotoService.startService(getActivity(), in);
				break;
		}
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Other ids are ignored, so only the dialog opened by the color preference writes a value.
		switch (dialogId) {

			case PREFERENCE_DIALOG_ID:
				// update preference with selected color
				colorPreference.saveValue(color);
				break;

		}
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	/**
	 * Masks off alpha and pads each channel to two lowercase hex digits: 0xFF0800 gives red "ff",
	 * green "08", blue "00", so "#ff0800".
	 */
	public String getColor(int color) {
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0x00ff00) >> 8;
		int blue = (color & 0x0000ff);
		String R = Integer.toHexString(red);
		if (R.length() == 1) {
			R = "0" + R;
		}
		String G = Integer.toHexString(green);
		if (G.length() == 1) {
			G = "0" + G;
		}
		String B = Integer.toHexString(blue);
		if (B.length() == 1) {
			B = "0" + B;
		}
		return "#" + R + G + B;
	}
}
