/*
 * Presents three buttons for one company module: start a new form, open drafts and view
 * submissions. The chosen button is reported to the hosting activity. Each button carries an
 * integer tag, and onClick hands that tag to FormOptionsActivityListener.onOptionSelected.
 * onCreateView sets margins by device type and orientation and gives each button its first colors.
 * onResume then recounts drafts and submissions and either enables or greys out those two buttons.
 * All coloring goes through setButtonColors, which picks the text color from the darkness of the
 * fill and then either builds a focus-aware background or recolors the existing one.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

public class FormOptionsFragment extends BaseFragment implements View.OnClickListener {

    public static final String FORM_OPTIONS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment";

    /**
     * Assigned in onCreateView, which runs before onResume, so updateButtons always finds it set.
     */
    private IDataAccess da;
    private TextView newForm, drafts, submissions;
    /**
     * The attaching activity cast in onAttach; an activity that does not implement the listener
     * fails there with a ClassCastException.
     */
    private FormOptionsActivityListener listener;
    /**
     * Module whose drafts and submissions are counted; stays 0 when the fragment has no arguments.
     */
    private long companyModuleId;
    private ImageView infoButton;
    /**
     * The info dialog currently created, or null; onStop dismisses it and clears this field.
     */
    private Dialog dialogInfo;
    /**
     * Activity saved in onAttach, used for the touch check when sizing margins and choosing
     * backgrounds.
     */
    private Context context;
    private boolean showInfoDialog;

    /**
     * Factory that stores the module id in the arguments bundle so it survives recreation;
     * onCreate reads it back with getLong.
     */
    public static FormOptionsFragment newInstance(long companyModuleId) {
        FormOptionsFragment f = new FormOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("companyModuleId", companyModuleId);
        f.setArguments(args);
        return f;
    }

    /**
     * Parses a color string such as "#3366CC" with Color.parseColor, which throws
     * IllegalArgumentException for an unrecognised format, then applies the int overload.
     */
    private void setButtonColors(TextView tv, String hexColor) {
        int color = Color.parseColor(hexColor);
        setButtonColors(tv, color);
    }

    /**
     * Enables a button only when it has something to open: a count above zero attaches the click
     * listener, makes it focusable and uses the theme button color, while zero removes the
     * listener, drops focus and paints it inactive gray. For example, 3 drafts and 0 submissions
     * leave only the drafts button active.
     */
    private void updateButtons() {
        int draftsCount = da.getSavedFormDataCount(companyModuleId, false);
        int submissionCount = da.getFormSubmissionHistoryCount(companyModuleId);
        if (draftsCount > 0) {
            drafts.setOnClickListener(this);
            drafts.setFocusable(true);
            setButtonColors(drafts, da.getButtonColor());
        } else {
            drafts.setOnClickListener(null);
            drafts.setFocusable(false);
            setButtonColors(drafts, getResources().getColor(R.color.company_gray_inactive));
        }

        if (submissionCount > 0) {
            submissions.setOnClickListener(this);
            submissions.setFocusable(true);
            setButtonColors(submissions, da.getButtonColor());
        } else {
            submissions.setOnClickListener(null);
            submissions.setFocusable(false);
            setButtonColors(submissions, getResources().getColor(R.color.company_gray_inactive));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (FormOptionsActivityListener) activity;
    }

    @Override
    public void onClick(View v) {
        // The tag set in onCreateView identifies the button (1000 new form, 1001 drafts, 1002
        // submissions); a clicked view without an Integer tag would fail this unboxing.
        int id = (Integer) v.getTag();
        listener.onOptionSelected(id, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, across configuration changes, while the views
        // are still rebuilt through onCreateView.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            companyModuleId = args.getLong("companyModuleId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_form_options, container, false);

        // Obtain references
        newForm = (TextView) v.findViewById(R.id.form_options_new_textview);
        drafts = (TextView) v.findViewById(R.id.form_options_draft_textview);
        submissions = (TextView) v.findViewById(R.id.form_options_submissions_textview);

        // Drafts and submissions get their tags here but their click listeners only in
        // updateButtons, so they stay unclickable until onResume.
        drafts.setTag(Integer.valueOf(1001));
        submissions.setTag(Integer.valueOf(1002));
        newForm.setTag(Integer.valueOf(1000));
        newForm.setOnClickListener(this);

        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        
        // Left and right margins are passed as a fraction to setLeftRightMarginAsPerc: 0.25 on
        // tablet portrait, 0.35 on tablet landscape, 0.15 on phone landscape, and on phone
        // portrait 0.05 with touch or 0.1 without.
        if (Utilities.isTablet()  ) {
            if (isPortrait) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                newForm.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.25f));

                marginParams = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                drafts.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.25f));

                marginParams = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                submissions.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.25f));
            } else {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                newForm.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.35f));

                marginParams = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                drafts.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.35f));

                marginParams = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                submissions.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.35f));
            }
        } else {
            if (isPortrait) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                newForm.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), Utilities.isTouchAvailable(context)?0.05f:0.1f));

                marginParams = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                drafts.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), Utilities.isTouchAvailable(context)?0.05f:0.1f));

                marginParams = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                submissions.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), Utilities.isTouchAvailable(context)?0.05f:0.1f));
            } else {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                newForm.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.15f));

                marginParams = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                drafts.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.15f));

                marginParams = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                submissions.setLayoutParams(Utilities.setLeftRightMarginAsPerc(marginParams, getActivity(), 0.15f));
            }
        }
        
        // Adjust the colors
        da = DataAccess.getInstance();
        // The new form button takes the accent color and the other two take the button color;
        // onResume later repaints drafts or submissions gray when their count is zero.
        String accentHex = da.getAccentColor();
        String buttonHex = da.getButtonColor();
        setButtonColors(newForm, accentHex);
        setButtonColors(drafts, buttonHex);
        setButtonColors(submissions, buttonHex);

        infoButton = (ImageView) v.findViewById(R.id.activity_form_options_info_button);

        // Opens the help dialog, which is positioned from the new form button's screen location.
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a draft or a submission picks up the current
        // counts.
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dismisses and forgets any open info dialog so it is not left attached to a stopped activity;
     * the next tap creates a fresh one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialogInfo != null) {
            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }
            dialogInfo = null;
        }
    }


    /**
     * Reads the new form button's on-screen x and y into a two-element array and passes it to
     * DialogInfo; the button is laid out by the time the info button can be tapped.
     */
    public void showInfoDialog() {

        int[] buttonloc = new int[2];
        newForm.getLocationOnScreen(buttonloc);

        int[] rect= new int[2];
        infoButton.getLocationOnScreen(rect);

        dialogInfo = new DialogInfo(getActivity(), 1, null, buttonloc);
        dialogInfo.show();
    }
    
    /**
     * Builds a rectangle with a corner radius of 5 and a 1 pixel black_100 border filled with the
     * given color; each call returns a new drawable, so the pressed and normal states never share
     * one.
     */
    private GradientDrawable getButtonBorderDrawable(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(5);
        bg.setColor(color);
        bg.setStroke(1, getResources().getColor(R.color.black_100));
        return bg;
    } 
    
    /**
     * Chooses the text color and icon tint from the fill's darkness: a dark fill gets white text
     * and a white-tinted left icon, and a light fill gets black_70 text and a black-tinted icon.
     * The highlight color is android_blue in both cases. The view must have a left compound
     * drawable.
     */
    private void setButtonColors(TextView tv, int color) {
        Drawable[] drawables = tv.getCompoundDrawables();

        int backColor = 0;
        int txtColor;
        
        if (Utilities.isDarkColor(color)) {
            txtColor = getResources().getColor(R.color.white);
            backColor = getResources().getColor(R.color.android_blue);
            drawables[0].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            txtColor = getResources().getColor(R.color.black_70);
            backColor = getResources().getColor(R.color.android_blue);
            drawables[0].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        // Without touch input the button is reached by focus, so a state list shows the blue
        // bordered drawable when pressed or focused and the plain fill otherwise; the empty state
        // set goes last because the first matching state wins.
        if (!Utilities.isTouchAvailable(context)) {
            StateListDrawable d = new StateListDrawable();
            GradientDrawable  focusDrawable = getButtonBorderDrawable(backColor);
            GradientDrawable  normalDrawable = getButtonBorderDrawable(color);

            d.addState(new int[] { android.R.attr.state_pressed }, focusDrawable);
            d.addState(new int[] { android.R.attr.state_focused }, focusDrawable);
            d.addState(new int[] { }, normalDrawable);
            tv.setBackgroundDrawable(d);
        } else {
            // With touch, the background from the layout is reused and only its fill changes; the
            // cast requires that background to be a GradientDrawable.
            GradientDrawable bg = (GradientDrawable) tv.getBackground();
            bg.setColor(color);
        }
        tv.setTextColor(txtColor);
    }
}
