package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

/**
 * Entry screen of a form module: new form, drafts and submissions. Driver and helper punch
 * modules get the punch landing screen instead of the options.
 */
public class FormOptionsActivity extends BaseActionBarActivity implements FormOptionsActivityListener {
    public static final String MODULE = "module";

    private IDataAccess dataAccess;
    private Module module;
    private boolean restarted;

    /**
     * Drafts and submissions go on the back stack, so Back returns to the options.
     */
    private void showFragment(Fragment fragment, String tag) {
        fragmentManager.beginTransaction()
                .replace(R.id.form_options_container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    private void startFormActivity(long formHeaderId, boolean hideSaveDraft) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra(FormActivity.MODULE, module);
        intent.putExtra(FormActivity.FORM_HEADER_ID, formHeaderId);
        intent.putExtra(FormActivity.HIDE_SAVE_DRAFT, hideSaveDraft);
        startActivity(intent);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_options);

        Utilities.setTheme(this);

        dataAccess = DataAccess.getInstance();
        module = (Module) getIntent().getSerializableExtra(MODULE);
        Utilities.setTitle(this, module.getName());

        // After recreation the fragment manager restores the screen, so one is added only when
        // the container is empty.
        if (fragmentManager.findFragmentById(R.id.form_options_container) == null) {
            Fragment fragment;
            String tag;
            if (module.usesDriverPunch() || module.usesDriverHelperPunch()) {
                // Only driver punch modules time the punches.
                fragment = DriverPunchLandingFragment.newInstance(module.getCompanyModuleId(), module.usesDriverPunch());
                tag = DriverPunchLandingFragment.TAG;
            } else {
                fragment = FormOptionsFragment.newInstance(module.getCompanyModuleId());
                tag = FormOptionsFragment.FORM_OPTIONS_FRAGMENT_TAG;
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.form_options_container, fragment, tag)
                    .commit();
        }
    }

    @Override
    public void onDraftSelected(long formId) {
        startFormActivity(formId, false);
    }

    /**
     * Back to the options, which grey out the drafts button on resume.
     */
    @Override
    public void onEmptyDraftList() {
        safePopBackstack();
    }

    @Override
    public void onOptionSelected(int optionId, boolean hideSaveDraft) {
        switch (optionId) {
            case 1000:
                startFormActivity(0, hideSaveDraft);
                break;
            case 1001:
                showFragment(FormDraftsFragment.newInstance(module.getCompanyModuleId()), FormDraftsFragment.FORM_DRAFTS_FRAGMENT_TAG);
                break;
            case 1002:
                showFragment(FormSubmissionsFragment.newInstance(module.getCompanyModuleId()), FormSubmissionsFragment.FORM_SUBMISSIONS_FRAGMENT_TAG);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    /**
     * Back from a form, the drafts list is built again from the drafts stored now; with none
     * left, back to the options.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (restarted && fragmentManager.findFragmentByTag(FormDraftsFragment.FORM_DRAFTS_FRAGMENT_TAG) != null) {
            fragmentManager.popBackStackImmediate();
            if (dataAccess.getSavedFormDataCount(module.getCompanyModuleId(), false) > 0) {
                onOptionSelected(1001, false);
            }
        }
        restarted = false;
    }

    @Override
    public void onSubmissionSelected(long submissionId) {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", module.getName());
        intent.putExtra("id", submissionId);
        startActivity(intent);
    }

    /**
     * The options help is shown once, when the options first have focus and their buttons are
     * laid out.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !dataAccess.getFormOptionsHelpShown()) {
            FormOptionsFragment fragment = (FormOptionsFragment) fragmentManager.findFragmentByTag(FormOptionsFragment.FORM_OPTIONS_FRAGMENT_TAG);
            if (fragment != null && fragment.isVisible()) {
                pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();
                dataAccess.setFormOptionsHelpShown();
                fragment.showInfoDialog();
            }
        }
    }
}
