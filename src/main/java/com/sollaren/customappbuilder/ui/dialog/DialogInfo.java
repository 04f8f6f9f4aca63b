package com.sollaren.customappbuilder.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

/**
 * Full-screen help overlay; a tap anywhere closes it. The type picks the help text: 0 module form,
 * 1 form options (placed at the anchor's screen location, the New button), 2 main menu, 3 order
 * and transfer lists, 4 timekeeping form. Closing re-enables the push processing that callers
 * turn off before showing it.
 */
public class DialogInfo extends Dialog {

    private static final int[] HELP_TEXTS = {R.string.info_form, R.string.info_form_options,
            R.string.info_main_menu, R.string.info_list, R.string.info_timekeeping_form};
    private static final int PADDING_DP = 24;

    /**
     * @param unused callers pass null
     * @param anchor on-screen location of the element the help points at, or null
     */
    public DialogInfo(final Activity activity, int type, Object unused, int[] anchor) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        int padding = Utilities.convertDpToPixels(PADDING_DP, activity);

        TextView text = new TextViewRobotoLight(activity);
        text.setText(HELP_TEXTS[type]);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.medium_text_size));
        text.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, anchor == null ? Gravity.CENTER : Gravity.TOP);
        if (anchor != null) {
            params.topMargin = anchor[1];
        }

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        overlay.addView(text, params);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(overlay);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(activity);
            }
        });
    }
}
