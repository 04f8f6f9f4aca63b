/*
 * Builds a dialog without a title entirely in code: a ColorPickerView seeded with the current
 * colour, a SeekBar for the stroke size in pixels, and an OK button that dismisses. The listener
 * gets onSizeChanged on every change of the bar. However the dialog closes, it then gets
 * onColorChanged only if the picked colour differs from the starting one, followed by
 * onBrushDialogDismissed in every case. getDefaultSize gives callers a starting size in the same
 * pixel units.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.sollaren.customappbuilder.ui.view.ColorPickerView;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

/**
 * Brush options for image editing: a colour wheel and a stroke size bar. Size changes are
 * reported as the bar moves; the colour, if changed, when the dialog closes.
 */
public class DialogBrush extends Dialog {
    /**
     * Both sizes are given in dp so the stroke looks alike across screen densities; they are
     * converted to pixels where used.
     */
    private static final float DEFAULT_SIZE_DP = 5f;
    private static final float MAX_SIZE_DP = 30f;

    public interface OnBrushOptionsChangedListener {
        void onColorChanged(int newColor);

        void onSizeChanged(int newSize);

        void onBrushDialogDismissed();
    }

    public DialogBrush(Context context, final int color, int size, final OnBrushOptionsChangedListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ColorPickerView colorPicker = new ColorPickerView(context, color);

        SeekBar sizeBar = new SeekBar(context);
        // The maximum is in pixels; at a density of 2, 30 dp gives 60 px, so progress runs 0 to
        // 60.
        sizeBar.setMax(Utilities.convertDpToPixels(MAX_SIZE_DP, context));
        sizeBar.setProgress(size);
        // The listener is attached after setProgress, so seeding the bar with the starting size
        // reports nothing.
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A zero-width stroke would still draw a hairline, so the smallest size is 1.
                listener.onSizeChanged(Math.max(progress, 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button okButton = new Button(context);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.convertDpToPixels(16f, context);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(colorPicker);
        layout.addView(sizeBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(okButton);
        setContentView(layout);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Comparing with the colour passed in means callers hear of a colour only when it
                // actually changed.
                if (colorPicker.getColor() != color) {
                    listener.onColorChanged(colorPicker.getColor());
                }
                listener.onBrushDialogDismissed();
            }
        });
    }

    /**
     * Converts 5 dp to pixels for the current density, matching the units the size bar reports.
     */
    public static int getDefaultSize(Context context) {
        return Utilities.convertDpToPixels(DEFAULT_SIZE_DP, context);
    }
}
