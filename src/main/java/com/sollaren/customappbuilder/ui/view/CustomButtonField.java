/*
 * Builds a vertical form row: a tappable horizontal button with an icon for the control type and
 * the field caption, and optionally a banner below it. The field constructor runs init, which
 * always adds the button and adds the banner only when a banner listener is given. The banner
 * starts hidden and is shown or hidden later through setBannerMessage. For single-entry Scan
 * fields the banner also holds a hidden trash can, which hideTrashCan toggles. Each clickable part
 * is tagged with the field index so that listeners shared across rows can tell which field was
 * tapped.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

public class CustomButtonField extends LinearLayout {

    /**
     * Created only for a Scan field with an entry limit of 1 that has a banner; it stays null
     * otherwise, and then hideTrashCan does nothing.
     */
    private ImageView trashCan;
    /**
     * The banner's left caption, which setBannerMessage fills; the right-hand caption of the
     * non-Scan banner is a separate local view.
     */
    private TextView bannerCaption;
    /**
     * Stays null when no banner listener is given, which turns setBannerMessage into a no-op.
     */
    private ViewGroup banner;

    /**
     * Builds an empty layout without running init, so no button or banner exists and every view
     * field stays null.
     */
    public CustomButtonField(Context context) {
        super(context);
    }

    public CustomButtonField(Context context, FormField section, OnClickListener btnListener, OnLongClickListener btnLongClickListener, OnClickListener bannerListener, OnClickListener trashCanListener) {
        super(context);

        init(context, section, btnListener, btnLongClickListener, bannerListener, trashCanListener);
    }

    private void init(final Context context, FormField field, OnClickListener btnListener, OnLongClickListener btnLongClickListener, OnClickListener bannerListener, OnClickListener trashCanListener) {
        setOrientation(LinearLayout.VERTICAL);

        // The button is added first so that the banner, when present, sits below it in this
        // vertical layout.
        addButton(context, this, field, btnListener, btnLongClickListener);

        // The banner is only shown when there is a listener for it
        if (bannerListener != null) {
            addBanner(context, this, field, bannerListener, trashCanListener);
        }
    }

    private void addBanner(final Context context, LinearLayout layout, FormField field, OnClickListener listener, OnClickListener trashCanListener) {
        Resources resources = context.getResources();

        // Reusable params for the captions and the trash can.
        RelativeLayout.LayoutParams m;

        banner = new RelativeLayout(context);
        // The banner is 48dp of content plus a 6dp margin on each side, e.g. 48 + 12 = 60dp high.
        // It sits 6dp below the button and has 18dp of horizontal padding.
        int margins = Utilities.convertDpToPixels(6, context);
        int b = Utilities.convertDpToPixels(48, context) + (margins * 2);
        LinearLayout.LayoutParams mm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b);
        mm.setMargins(0, margins, 0, 0);
        banner.setLayoutParams(mm);
        banner.setPadding(margins * 3, 0, margins * 3, 0);
        banner.setBackgroundResource(R.drawable.button_banner_background);

        // getDimension returns pixels, so on small screens 3 pixels are taken off below.
        float left_caption_text_size = this.getResources().getDimension(R.dimen.form_text_size_captions);

        Configuration configuration = this.getResources().getConfiguration();
        int screenLayout = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Smaller captions on small screens
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            left_caption_text_size -= 3;
        }

        // Dividing the pixel size by the display density turns it back into dp for setTextSize
        // with DIP, e.g. 36px at density 2.0 gives 18dp, which renders as 36px again.
        float scaledDensity = this.getResources().getDisplayMetrics().density;

        // Caption - left side
        bannerCaption = new TextViewRobotoLight(context);
        m = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        m.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        m.addRule(RelativeLayout.CENTER_VERTICAL);
        bannerCaption.setLayoutParams(m);
        // All section divider captions are shown the same
        bannerCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, left_caption_text_size / scaledDensity);
        bannerCaption.setTextColor(context.getResources().getColor(R.color.section_button_banner_left_text_color));
        banner.addView(bannerCaption);

        m = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        m.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        m.addRule(RelativeLayout.CENTER_VERTICAL);

        // Single-entry Scan fields get a hidden trash can on the right instead of the right-hand
        // caption.
        if (field.getControlType() == FieldControlType.Scan && field.getEntryLimit() == 1) {
            trashCan = new ImageView(context);
            trashCan.setId(Utilities.generateViewId());
            trashCan.setLayoutParams(m);
            trashCan.setImageResource(R.drawable.ic_trashcan);
            trashCan.setClickable(true);
            // The field index tag tells the trash-can listener which field the tap belongs to.
            trashCan.setTag(field.getIndex());
            trashCan.setOnClickListener(trashCanListener);

            // The left caption's params gain a LEFT_OF rule so a long message ends before the
            // trash can instead of running under it; the rule needs the id generated above.
            RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) bannerCaption.getLayoutParams();
            a.addRule(RelativeLayout.LEFT_OF, trashCan.getId());

            // Stays hidden until hideTrashCan(false) is called.
            trashCan.setVisibility(GONE);
            banner.addView(trashCan);
        } else {
            // Caption - right side
            TextView bannerCaption = new TextViewRobotoLight(context);
            bannerCaption.setLayoutParams(m);
            // All section divider captions are shown the same
            bannerCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, left_caption_text_size / scaledDensity);
            bannerCaption.setTextColor(context.getResources().getColor(R.color.section_button_banner_right_text_color));
            bannerCaption.setText(resources.getString(R.string.tap_for_details));
            banner.addView(bannerCaption);
        }

        banner.setClickable(true);
        banner.setOnClickListener(listener);
        banner.setTag(field.getIndex());
        // The banner stays hidden until setBannerMessage receives a non-empty message.
        banner.setVisibility(GONE);
        layout.addView(banner);
    }

    /**
     * Builds the tappable row: a 48dp square icon with a 6dp gap, then the caption, inside 6dp of
     * padding.
     */
    private void addButton(final Context context, LinearLayout layout, FormField field, OnClickListener btnListener, OnLongClickListener btnLongClickListener) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        int padding = Utilities.convertDpToPixels(6, context);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundResource(R.drawable.edit_text_box);

        // Button image
        ImageView image = new ImageView(context);
        int f = Utilities.convertDpToPixels(48, context);
        LinearLayout.LayoutParams aa = new LinearLayout.LayoutParams(f, f);
        aa.setMargins(0, 0, padding, 0);
        image.setLayoutParams(aa);

        // Control types not listed here leave the icon view empty, but it still takes its 48dp of
        // space.
        switch (field.getControlType()) {
            case Signature:
                image.setImageResource(R.drawable.signature);
                break;
            case Camera:
                image.setImageResource(R.drawable.camera);
                break;
            case Repeatable:
                image.setImageResource(R.drawable.ic_repeatable_blue_48w);
                break;
            case Table:
                image.setImageResource(R.drawable.ic_table_blue_48w);
                break;
            case Audio:
                image.setImageResource(R.drawable.ic_audio_handset_blue_33w);
                break;
            case Scan:
                image.setImageResource(R.drawable.ic_scan);
                break;
        }

        button.addView(image);

        float captionTextSize = this.getResources().getDimension(R.dimen.form_text_size_captions);
        float scaledDensity = this.getResources().getDisplayMetrics().density;

        // Button caption
        TextView captionView = new TextViewRobotoLight(context);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        captionParams.gravity = Gravity.CENTER_VERTICAL;
        captionView.setLayoutParams(captionParams);
        // All buttons are shown the same
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionTextSize / scaledDensity);
        captionView.setTextColor(context.getResources().getColor(R.color.black_90));
        captionView.setText(field.getCaption());

        // An asterisk is drawn left of the caption when either the field or its section field is
        // required.
        if (field.isRequired() || field.isSectionFieldRequired()) {
            captionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asterisk, 0, 0, 0);
        }

        button.addView(captionView);

        button.setClickable(true);

        // The row is clickable even with no listeners; each listener is attached only when one is
        // supplied.
        if (btnListener != null) {
            button.setOnClickListener(btnListener);
        }

        if (btnLongClickListener != null) {
            button.setOnLongClickListener(btnLongClickListener);
        }

        // This is the same index tag that the banner and trash can carry, so shared listeners can
        // map any of them back to the field.
        button.setTag(field.getIndex());
        layout.addView(button);
    }

    /**
     * Does nothing when no banner was built. A non-empty message is shown on one line, cut with an
     * ellipsis at the end, and makes the banner visible; a null or empty message hides the banner
     * again.
     */
    public void setBannerMessage(String message) {
        if (banner != null && bannerCaption != null) {
            if (!TextUtils.isEmpty(message)) {
                bannerCaption.setText(message);
                bannerCaption.setSingleLine();
                bannerCaption.setEllipsize(TextUtils.TruncateAt.END);
                banner.setVisibility(VISIBLE);
            } else {
                banner.setVisibility(GONE);
            }
        }
    }

    /**
     * Affects only single-entry Scan rows that have a banner; for other rows trashCan is null and
     * the call is ignored.
     */
    public void hideTrashCan(boolean hide) {
        if (trashCan != null) {
            if (hide) {
                trashCan.setVisibility(GONE);
            } else {
                trashCan.setVisibility(VISIBLE);
            }
        }
    }
}
