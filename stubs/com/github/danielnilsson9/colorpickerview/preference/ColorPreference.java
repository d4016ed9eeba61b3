// Stand-in for the colour picker library com.github.danielnilsson9:colorpickerview (its
// ColorPreference), which no registry here serves; only the members this app calls.
package com.github.danielnilsson9.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference holding an int colour under its key. A click asks the listener to show a picker;
 * the picked colour comes back through {@link #saveValue(int)}.
 */
public class ColorPreference extends Preference {

    public interface OnShowDialogListener {
        void onShowColorPickerDialog(String title, int currentColor);
    }

    private OnShowDialogListener listener;
    private int value = Color.WHITE;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        this.listener = listener;
    }

    /** Stores the colour, which fires the SharedPreferences change listeners. */
    public void saveValue(int color) {
        value = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (listener != null) {
            CharSequence title = getTitle();
            listener.onShowColorPickerDialog(title == null ? null : title.toString(),
                    getPersistedInt(value));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // android:defaultValue="#FFFFFFFF"
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedInt(value);
        } else if (defaultValue instanceof Integer) {
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }
}
