/*
 * Builds a horizontal chip for one e-mail address: a single-line label that is ellipsized at the
 * end, a 1 dp vertical separator, and a 32 dp remove icon. Text colour, background and icon tint
 * depend on whether the third constructor argument is a Group. The icon carries the address as its
 * plain tag and, when one is given, the user or group object under KEY_USER_OR_GROUP. Code
 * handling the icon obtained from getButton() can therefore read both values back from it.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

public class CustomEmailButton extends LinearLayout
{
    /**
     * Holds the address passed as name; no code in this class changes it afterwards.
     */
    private String email;
    private ImageView button;

    public CustomEmailButton(Context context)
    {
        super(context);
    }

    public ImageView getButton() {
        return button;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Only swaps the reference. The icon already added as a child stays in the layout.
     */
    public void setButton(ImageView button) {
        this.button = button;
    }

    /**
     * With no user-or-group object, the chip takes user colours and the icon gets no
     * KEY_USER_OR_GROUP tag.
     */
    public CustomEmailButton(Context context, String name)
    {
        this(context, name, null);
    }

    public CustomEmailButton(Context context, String name, Object userOrGroup)
    {
        super(context);
        email = name;
        int textColor;
        // instanceof is already false for null, so any object that is not a Group, or no object at
        // all, is styled as a user.
        boolean isGroup = (userOrGroup != null && userOrGroup instanceof Group);
        if (isGroup) {
            textColor = context.getResources().getColor(R.color.foreground_email_group_button);
        } else {
            textColor = context.getResources().getColor(R.color.foreground_email_user_button);
        }
        setOrientation(HORIZONTAL);

        if (isGroup) {
            setBackgroundResource(R.drawable.background_email_group_button);
        } else {
            setBackgroundResource(R.drawable.background_email_user_button);
        }

        setGravity(Gravity.CENTER);

        LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Four dp is used for the chip margin, the label padding, the separator margins and the
        // icon padding alike.
        int padding = Utilities.convertDpToPixels(4, context);
        containerLayoutParams.setMargins(padding, padding, padding, padding);

        setLayoutParams(containerLayoutParams);

        TextView textView = new TextView(context);
        textView.setText(name);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(textColor);

        FrameLayout separator = new FrameLayout(context);
        LayoutParams separatorLayoutParams = new LayoutParams(Utilities.convertDpToPixels(1, context),
                ViewGroup.LayoutParams.MATCH_PARENT);

        separatorLayoutParams.setMargins(padding, padding, padding, padding);
        separator.setLayoutParams(separatorLayoutParams);
        separator.setPadding(padding, padding, 0, padding);
        // The separator is filled with the text colour, so it follows the user or group scheme.
        separator.setBackgroundColor(textColor);

        button = new ImageView(context);
        button.setAdjustViewBounds(true);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int size = Utilities.convertDpToPixels(32, context);
        LayoutParams buttonLayoutParams = new LayoutParams(size, size);

        button.setLayoutParams(buttonLayoutParams);
        button.setPadding(padding, padding, padding, padding);
        button.setImageResource(R.drawable.button_remove);
        // Both tags are stored on the icon, not on the chip.
        button.setTag(name);

        if (userOrGroup != null) {
            button.setTag(R.id.KEY_USER_OR_GROUP, userOrGroup);
        }

        // Only group chips tint the remove icon with the text colour; user chips show the
        // drawable's own colours.
        if (isGroup) {
            button.setColorFilter(textColor);
        }

        // Children are added in display order from left to right: label, separator, icon.
        addView(textView);
        addView(separator);
        addView(button);
    }
}
