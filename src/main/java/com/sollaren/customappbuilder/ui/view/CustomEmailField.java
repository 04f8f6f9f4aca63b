/*
 * Builds one e-mail entry row: a contacts icon on the left and an edit box laid out to its right.
 * The edit box refuses any inserted text that contains whitespace. On every change it recolours
 * its text: green when Utilities.isEmailValid accepts the text, red otherwise. Both children carry
 * the row index as their tag, and the icon runs the click listener given at construction, so a
 * listener shared by several rows can tell them apart. getEmail, isEmpty and isValid all read the
 * edit box's current text.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

public class CustomEmailField extends RelativeLayout
{
    private EditText editText;

    private ImageView imageView;

    /**
     * buildField and the text watcher need the context after construction. It stays null with the
     * one-argument constructor, which also skips buildField.
     */
    private Context context;

    private int index;

    private OnClickListener onButtonClickListener;

    private InputFilter spaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Also runs for clearField's edit. An empty box is then coloured by whatever isEmailValid
     * returns for an empty string.
     */
    private TextWatcher emailFilter = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (Utilities.isEmailValid(s.toString())) {
                editText.setTextColor(context.getResources().getColor(R.color.android_green));
            } else {
                editText.setTextColor(Color.RED);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    public CustomEmailField(Context context)
    {
        super(context);
    }

    public CustomEmailField(Context context, int index, OnClickListener onClickListener)
    {
        super(context);
        this.context = context;
        this.index = index;
        this.onButtonClickListener = onClickListener;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        buildField();
    }

    private void buildField()
    {
        // The icon is 36 dp wide and 2 dp taller than that; each part is converted to pixels
        // separately.
        int dpSize = 36;
        int size = Utilities.convertDpToPixels(dpSize, context);
        editText = new EditText(context);
        editText.setTag(this.index);
        imageView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size + Utilities.convertDpToPixels(2, context));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layoutParams.addRule(ALIGN_PARENT_LEFT);

        // Generated ids are required because the RIGHT_OF rule below refers to the icon by its id.
        imageView.setId(Utilities.generateViewId());
        imageView.setLayoutParams(layoutParams);

        imageView.setOnClickListener(onButtonClickListener);
        imageView.setImageResource(R.drawable.contacts);

        int imagePadding = Utilities.convertDpToPixels(3, context);

        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        imageView.setBackgroundResource(R.drawable.edit_text_box);
        imageView.setTag(this.index);

        // The variable is reused for the edit box; the icon keeps the params object already
        // assigned to it.
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        editText.setId(Utilities.generateViewId());
        editText.setBackgroundResource(R.drawable.edit_text_box);

        layoutParams.addRule(RIGHT_OF, imageView.getId());
        layoutParams.addRule(CENTER_VERTICAL);
        // A 10 dp left margin separates the edit box from the icon.
        layoutParams.setMargins(Utilities.convertDpToPixels(10.0F, context),0, 0, 0);

        editText.setLayoutParams(layoutParams);
        editText.addTextChangedListener(emailFilter);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setFilters replaces the whole filter array, so the whitespace filter becomes the only
        // one.
        editText.setFilters(new InputFilter[]{spaceFilter});

        addView(imageView);
        addView(editText);
    }

    public void clearField()
    {
        editText.setText("");
    }

    public EditText getEditText() {
        return editText;
    }

    public String getEmail()
    {
        return editText.getText().toString();
    }

    public boolean isEmpty()
    {
        return TextUtils.isEmpty(editText.getText().toString());
    }

    public boolean isValid()
    {
        return Utilities.isEmailValid(editText.getText().toString());
    }

    /**
     * Only swaps the reference. The box already shown, with its watcher and filter, stays on
     * screen while the getters read the new one.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }
}
