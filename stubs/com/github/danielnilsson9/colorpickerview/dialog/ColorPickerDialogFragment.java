// Stand-in for the colour picker library com.github.danielnilsson9:colorpickerview (its
// ColorPickerDialogFragment), which no registry here serves; only the members this app calls.
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A plain colour picker: a swatch, a 0..255 slider each for red, green and blue, and an OK button
 * that reports the opaque colour to the hosting activity. The app asks for no alpha slider.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final String ARG_ID = "id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_OK = "ok";
    private static final String ARG_COLOR = "color";

    private int dialogId;
    private int color;
    private View swatch;
    private SeekBar[] bars;

    /**
     * showAlphaSlider is never read, so no alpha slider appears even when it is true, unlike the
     * library's dialog, which shows one on request; onCreateView also forces the colour opaque.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title,
            String okButtonText, int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_OK, okButtonText);
        args.putInt(ARG_COLOR, initialColor);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt(ARG_ID);
        color = args.getInt(ARG_COLOR) | 0xFF000000;
        if (getDialog() != null && args.getString(ARG_TITLE) != null) {
            getDialog().setTitle(args.getString(ARG_TITLE));
        }

        Context context = getActivity();
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        swatch = new View(context);
        root.addView(swatch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Colours are picked with three RGB sliders, where the library's dialog shows its
        // ColorPickerView panel with a hue bar.
        String[] labels = {"R", "G", "B"};
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        bars = new SeekBar[labels.length];
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            label.setText(labels[i]);
            row.addView(label, new LinearLayout.LayoutParams(dp(24),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(onChange);
            row.addView(bars[i], new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Button ok = new Button(context);
        String okText = args.getString(ARG_OK);
        ok.setText(okText != null ? okText : "确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof ColorPickerDialogListener) {
                    ((ColorPickerDialogListener) activity).onColorSelected(dialogId, color);
                }
                dismiss();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        swatch.setBackgroundColor(color);
        return root;
    }

    private void updateColor() {
        color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
        swatch.setBackgroundColor(color);
    }

    private int dp(int value) {
        return (int) (value * getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) activity).onDialogDismissed(getArguments().getInt(ARG_ID));
        }
    }
}
