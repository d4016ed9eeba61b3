/*
 * Wraps the widget's shared preferences behind a lazily created singleton and offers typed getters
 * with defaults for refresh, click, text and layout options. Each accessor calls SpUtils with the
 * application instance and the same preferences name, so values are read fresh on every call and
 * nothing is cached here. getRefreshIntervalMillis checks the stored minute string and resets it
 * to 10 minutes on bad input. getLayoutResource combines the gravity, shadow and source-position
 * settings into one widget layout id.
 */
package com.ixvonix.refresh;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvonix.HitokotoApplication;
import com.ixvonix.R;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;
import com.ixvonix.utils.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * 聚合 widget 偏好设置的读取。
 */
public class WidgetPrefs {

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile WidgetPrefs instance;

    private WidgetPrefs() {
    }

    public static WidgetPrefs getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (WidgetPrefs.class) {// 线程安全的单例模式(双检锁的方式)
                if (instance == null) {
                    instance = new WidgetPrefs();
                }
            }
        }
        return instance;
    }

    /**
     * 所勾选的hitokoto句子的来源
     *
     * @return 包含所勾选句子来源的set
     */
    public Set<String> getHitokotoFromSources() {
        // The empty set passed in is the default returned when nothing is stored.
        return SpUtils.getStringSet(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "set_hitokoto_from", new HashSet<>());
    }

    /**
     * Replaces the whole stored set under the same key that the two readers use.
     */
    public void setHitokotoFromSources(HashSet<String> values) {
        SpUtils.putStringSet(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "set_hitokoto_from", values);
    }

    /**
     * 获取组件最小高度
     *
     * @param appWidgetId 组件id
     * @return 组件最小高度
     */
    public int getWidgetMinHeight(int appWidgetId) {
        // Reads the minimum height from the widget's options bundle. Bundle.getInt yields 0 if the
        // key is absent.
        return AppWidgetManager.getInstance(HitokotoApplication.getInstance()).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    /**
     * 设置hitokoto刷新时间间隔
     *
     * @param value 刷新时间间隔(min)
     */
    public void setListTimeInterval(String value) {
        // The interval is stored as a string, and getRefreshIntervalMillis parses it.
        SpUtils.putString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_time_interval", value);
    }

    /**
     * 获取hitokoto自动刷新间隔时间
     *
     * @return 自动刷新时间间隔(ms)
     */
    public long getRefreshIntervalMillis() {
        long milliSeconds;
        float minutes;
        try {
            String minutesString = WidgetPrefs.getInstance().getListTimeInterval();
            // INTERVAL_SPECIAL ("1994") gives a 1.8-second interval, which bypasses the 1 to 1440
            // minute range check.
            if (Constants.INTERVAL_SPECIAL.equals(minutesString)) {
                minutes = 1.8f / 60;
            } else {
                // Fractions are accepted: "2.5" gives 2.5 minutes, which is 150000 ms. Text that
                // is not a number makes parseFloat throw and takes the reset path.
                minutes = Float.parseFloat(minutesString);
                if (minutes > Constants.INTERVAL_MAX || minutes < Constants.INTERVAL_MIN) {
                    // An out-of-range value is sent to the same reset path as text that cannot be
                    // parsed.
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            Toast.makeText(HitokotoApplication.getInstance(), "刷新间隔参数异常,已重置为默认值(10分钟)", Toast.LENGTH_SHORT).show();
            // After the reset the stored value is "10", so the recursive call returns 10 × 60 ×
            // 1000 = 600000 ms. The recursion ends once "10" passes the range check.
            WidgetPrefs.getInstance().resetListTimeInterval();
            // 重置后重新读取,结果已是毫秒
            return getRefreshIntervalMillis();
        }
        // The cast truncates, so any fractional milliseconds are dropped.
        milliSeconds = (long) (minutes * 60 * 1000);
        return milliSeconds;
    }

    public void resetListTimeInterval() {
        setListTimeInterval("10");
    }

    /**
     * 获取hitokoto刷新时间间隔
     *
     * @return 刷新时间间隔(min)
     */
    public String getListTimeInterval() {
        // "10" is returned only when the key was never stored; a stored empty string comes back as
        // it is.
        return SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_time_interval", "10");
    }

    /**
     * 获取
     * 仅wifi状态下刷新hitokoto
     *
     * @return true 勾选 / false 未勾选
     */
    public boolean isOnlyWifi() {
        // Defaults to true when the key has never been written.
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_only_wifi", true);
    }

    /**
     * 获取自动刷新开关设置
     *
     * @return true表示自动刷新,false表示不
     */
    public boolean isAutoRefresh() {
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_auto_refresh", true);
    }

    /**
     * 返回hitokoto的来源选项中是否勾选了“1”
     *
     * @return true表示有
     */
    public boolean hasSourceOneSelected() {
        Set<String> set = new HashSet<>();
        // The empty set is used only when the key is missing. Each stored source is logged before
        // it is compared with "1", and the loop stops at the first match.
        for (String i : SpUtils.getStringSet(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "set_hitokoto_from", set)) {
            Logger.log("刷新列表：" + i);
            if (i.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取点击句子后的操作
     *
     * @return 操作选项值
     */
    public String getClickOption() {
        // Both click options default to "0" when unset.
        return SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_click_option", "0");
    }

    /**
     * 获取双击句子后的操作
     *
     * @return 操作选项值
     */
    public String getDoubleClickOption() {
        return SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_double_click_option", "0");
    }

    /**
     * 是否勾选了双击句子的功能
     *
     * @return true表示勾选
     */
    public boolean isDoubleClickEnabled() {
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_double_click", false);
    }

    /**
     * 获取摇一摇开关设置
     *
     * @return true表示摇一摇,false表示不
     */
    public boolean isShakeEnabled() {
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_interesting_shake", false);
    }

    /**
     * 字体是否加粗
     */
    public boolean isTextBold() {
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_text_bold", true);
    }

    /**
     * 自定义字体颜色
     */
    public int getCustomFontColor() {
        return SpUtils.getInt(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "tv_custom_font_color", Color.WHITE);
    }

    /**
     * 获取 hitokoto 大小(默认字号18.0f)
     *
     * @return {@code Float} 字号
     */
    public float getHitokotoTextSize() {
        String value = SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "edt_hitokoto_text_size", "18");
        value = TextUtils.isEmpty(value) ? "18" : value;
        // An empty stored string falls back to 18. Any other non-numeric text makes parseFloat
        // throw NumberFormatException to the caller.
        return Float.parseFloat(value);
    }

    /**
     * 获取竖排某行放置多少字符后自动适配,默认是9个字符
     *
     * @return 字符个数
     */
    @SuppressWarnings("UnusedDeclaration")
    public int getVerticalColumnCount() {
        String value = SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "edt_vertical_column_adapter", "9");
        value = TextUtils.isEmpty(value) ? "9" : value;
        // An empty value falls back to 9. A decimal such as "9.5" throws, because parseInt accepts
        // whole numbers only.
        return Integer.parseInt(value);
    }

    /**
     * 获取出处文字大小(默认字号18)
     *
     * @return {@code Float} 字号
     */
    @SuppressWarnings("UnusedDeclaration")
    public float getSourceTextSize() {
        String value = SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "edt_source_text_size", "18");
        value = TextUtils.isEmpty(value) ? "18" : value;
        // Same fallback and failure rules as getHitokotoTextSize.
        return Float.parseFloat(value);
    }

    /**
     * 是否决定显示出处(默认为显示)
     *
     * @return true 显示出处, false 不显示出处
     */
    public boolean isSourceShown() {
        // The setting is stored as an opt-out flag, so the result is inverted: an unchecked or
        // absent checkbox means the source is shown.
        return !SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_not_show_source", false);
    }

    /**
     * 获取对齐方向设置值
     *
     * @return “0”表示居中,“1”表示左对齐,“2”表示右对齐,“3”表示竖排
     */
    public String getGravityOption() {
        return SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_gravity_option", "0");
    }


    /**
     * 是否是竖排排列方式
     *
     * @return true表示竖排
     */
    public boolean isVerticalGravity() {
        // Compared with the constant first, so this is false for any other value.
        return "3".equals(getGravityOption());
    }

    /**
     * 获取阴影对齐方向设置值
     *
     * @return “0”表示无阴影,“1”表示普通阴影,“2”表示加粗阴影,“3”表示淡化加粗阴影
     */
    public String getShadowOption() {
        return SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_shadow_option", "0");
    }

    /**
     * 获取业务所需要的组件布局资源
     *
     * @return 组件布局资源的ID
     */
    public int getLayoutResource() {
        // This starting value covers unknown shadow options under gravity "0" and the default
        // branch, which have no default case of their own.
        int result = R.layout.widget_horizontal_center_shadow_none;
        String gravity = getGravityOption();
        String shadow = getShadowOption();
        // A source-position value of "0", including when nothing is stored, selects the _to_right
        // vertical layouts. Any other value keeps _to_left.
        boolean isLeft = "0".equals(SpUtils.getString(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "list_source_position_option", "0"));
        Logger.log("对齐方向：" + gravity);
        // Gravity picks a layout family and shadow picks the variant within it. For example,
        // gravity "2" with shadow "1" gives widget_horizontal_right_shadow_normal, and an unknown
        // shadow falls back to the family's no-shadow layout.
        switch (gravity) {
            case "0":
                switch (shadow) {
                    case "0":
                        result = R.layout.widget_horizontal_center_shadow_none;
                        break;
                    case "1":
                        result = R.layout.widget_horizontal_center_shadow_normal;
                        break;
                    case "2":
                        result = R.layout.widget_horizontal_center_shadow_bold;
                        break;
                    case "3":
                        result = R.layout.widget_horizontal_center_shadow_bold_light;
                        break;
                }
                break;
            case "1":
                switch (shadow) {
                    case "0":
                        result = R.layout.widget_horizontal_left_shadow_none;
                        break;
                    case "1":
                        result = R.layout.widget_horizontal_left_shadow_normal;
                        break;
                    case "2":
                        result = R.layout.widget_horizontal_left_shadow_bold;
                        break;
                    case "3":
                        result = R.layout.widget_horizontal_left_shadow_bold_light;
                        break;
                    default:
                        result = R.layout.widget_horizontal_left_shadow_none;
                        break;
                }
                break;
            case "2":
                switch (shadow) {
                    case "0":
                        result = R.layout.widget_horizontal_right_shadow_none;
                        break;
                    case "1":
                        result = R.layout.widget_horizontal_right_shadow_normal;
                        break;
                    case "2":
                        result = R.layout.widget_horizontal_right_shadow_bold;
                        break;
                    case "3":
                        result = R.layout.widget_horizontal_right_shadow_bold_light;
                        break;
                    default:
                        result = R.layout.widget_horizontal_right_shadow_none;
                        break;
                }
                break;
            case "3":
                // Only the vertical family uses the source-position flag.
                switch (shadow) {
                    case "0":
                        result = R.layout.widget_vertical_shadow_none_to_left;
                        if (isLeft) {
                            result = R.layout.widget_vertical_shadow_none_to_right;
                        }
                        break;
                    case "1":
                        result = R.layout.widget_vertical_shadow_normal_to_left;
                        if (isLeft) {
                            result = R.layout.widget_vertical_shadow_normal_to_right;
                        }
                        break;
                    case "2":
                        result = R.layout.widget_vertical_shadow_bold_to_left;
                        if (isLeft) {
                            result = R.layout.widget_vertical_shadow_bold_to_right;
                        }
                        break;
                    case "3":
                        result = R.layout.widget_vertical_shadow_bold_light_to_left;
                        if (isLeft) {
                            result = R.layout.widget_vertical_shadow_bold_light_to_right;
                        }
                        break;
                    default:
                        result = R.layout.widget_vertical_shadow_none_to_left;
                        if (isLeft) {
                            result = R.layout.widget_vertical_shadow_none_to_right;
                        }
                        break;
                }
                break;
            // Unrecognised gravity values get the same layouts as gravity "0".
            default:
                switch (shadow) {
                    case "0":
                        result = R.layout.widget_horizontal_center_shadow_none;
                        break;
                    case "1":
                        result = R.layout.widget_horizontal_center_shadow_normal;
                        break;
                    case "2":
                        result = R.layout.widget_horizontal_center_shadow_bold;
                        break;
                    case "3":
                        result = R.layout.widget_horizontal_center_shadow_bold_light;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * 是否采取繁体模式
     *
     * @return true表示是
     */
    public boolean isTraditionalChinese() {
        // Defaults to false when the key has never been written.
        return SpUtils.getBoolean(HitokotoApplication.getInstance(), "com.ixvonix_preferences", "checkbox_convert_traditional", false);
    }
}
