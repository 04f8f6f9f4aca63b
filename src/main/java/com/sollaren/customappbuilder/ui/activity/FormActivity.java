/*
 * Runs one form screen. onCreate either shows the pager fragment for a stored draft at once, or
 * asks FormLoader for the module's form; the pager is then shown from formLoaded, or the screen
 * closes with a message from formLoadError. The fragment reports back through the
 * FormActivityListener methods: a saved draft is stored and the screen closes, and a sent form is
 * stamped with its time and last known location, then submitted. Back, Up and the cancel item all
 * go through onBackPressed, which asks to confirm leaving once the pager is shown.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.Date;

/**
 * Hosts the FormPagerFragment of a form module: a new form, or the draft named by FORM_HEADER_ID.
 * A new form is loaded through FormLoader and handed to the fragment before it is created, since
 * the fragment matches the deep link's API field values against it in onCreate.
 */
public class FormActivity extends BaseActionBarActivity implements FormActivityListener, FormLoaderListener,
        ConfirmDialogFragment.Listener {
    /**
     * Intent extra keys. MODULE holds a serialized Module and is used in onCreate without a null
     * check. FORM_HEADER_ID above 0 selects a stored draft; 0 or absent means a new form.
     */
    public static final String MODULE = "module";
    public static final String API_FIELD_VALUES = "api_field_values";
    public static final String FORM_HEADER_ID = "form_header_id";
    public static final String HIDE_SAVE_DRAFT = "hide_save_draft";

    /**
     * Identifies the exit confirmation; dialogPositive ignores any other id.
     */
    private static final int DIALOG_ID_FORM_EXIT = 1;

    private IDataAccess dataAccess;
    private Module module;

    private FormPagerFragment getFormPagerFragment() {
        // Null while no pager has been added, for example while FormLoader is still loading a new
        // form.
        return (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.TAG);
    }

    /**
     * A null form lets the fragment load the form itself, with the module version of the draft.
     */
    private void showFormPagerFragment(Form form) {
        // When the extras are absent, the draft id defaults to 0 (a new form) and hide-save-draft
        // defaults to false.
        FormPagerFragment fragment = FormPagerFragment.newInstance(module,
                getIntent().getLongExtra(FORM_HEADER_ID, 0),
                getIntent().getBooleanExtra(HIDE_SAVE_DRAFT, false),
                getIntent().getStringExtra(API_FIELD_VALUES));
        fragment.setForm(form);
        // replace keeps a single pager in the container under FormPagerFragment.TAG, which
        // getFormPagerFragment depends on.
        fragmentManager.beginTransaction()
                .replace(R.id.form_container, fragment, FormPagerFragment.TAG)
                .commit();
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
    }

    @Override
    public void dialogPositive(int dialogId, Object tag) {
        if (dialogId == DIALOG_ID_FORM_EXIT) {
            FormPagerFragment fragment = getFormPagerFragment();
            if (fragment != null) {
                // The fragment's cancel runs before finish. With no pager, the activity simply
                // closes.
                fragment.cancelForm();
            }
            finish();
        }
    }

    @Override
    public void formLoadError() {
        Utilities.showMessage(this, getString(R.string.form_not_found, module.getName()));
        finish();
    }

    @Override
    public void formLoaded(Module module, Form form) {
        // The module the loader passes is not used; the pager is built from the module field read
        // from the intent.
        showFormPagerFragment(form);
    }

    @Override
    public void fragmentAbort() {
        finish();
    }

    /**
     * Section lists and section forms take the back press first; leaving the form is confirmed.
     */
    @Override
    public void onBackPressed() {
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return;
        }

        if (getFormPagerFragment() != null) {
            // The answer comes back through dialogPositive or dialogNegative with
            // DIALOG_ID_FORM_EXIT.
            showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0);
        } else {
            // No pager yet (a new form still loading), so Back closes the activity without asking.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        Utilities.setTheme(this);

        dataAccess = DataAccess.getInstance();
        module = (Module) getIntent().getSerializableExtra(MODULE);
        Utilities.setTitle(this, module.getName());

        // The retained fragment is found again after recreation, so the form is added only once.
        if (getFormPagerFragment() == null) {
            // A draft is loaded by the fragment itself. A new form is requested from FormLoader,
            // which answers through formLoaded or formLoadError.
            if (getIntent().getLongExtra(FORM_HEADER_ID, 0) > 0) {
                showFormPagerFragment(null);
            } else {
                FormLoader.INSTANCE.loadForm(this, this, module);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    /**
     * The loaded form belongs to this activity's fragment, so it is not handed out again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation (isFinishing false) leaves FormLoader as it is, for the recreated activity.
        if (isFinishing()) {
            FormLoader.INSTANCE.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FormPagerFragment fragment = getFormPagerFragment();

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.form_menu_cancel:
                // Up and cancel take the same path as the Back key, including the exit
                // confirmation.
                onBackPressed();
                return true;
            case R.id.form_menu_save:
                // Ignored while the pager is absent or hidden, but still returns true so the item
                // counts as handled.
                if (fragment != null && fragment.isVisible()) {
                    fragment.saveForm();
                }
                return true;
            case R.id.form_menu_send:
                if (fragment != null && fragment.isVisible()) {
                    fragment.sendForm();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object tag) {
        Log.debug("FormActivity.onSaveFormDraft(): formHeaderId={}", formData.getFormHeaderId());
        // The draft is stored under the module's company module id, passed as a string, and then
        // the screen closes.
        dataAccess.saveFormData(String.valueOf(module.getCompanyModuleId()), formData, false);
        finish();
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object tag) {
        Log.debug("FormActivity.onSendForm(): formHeaderId={}", formData.getFormHeaderId());
        // The stamps are set before submitFormData so the submitted record carries them. The punch
        // time below reuses the same Date.
        formData.setSubmitted(new Date());
        formData.setSubmittedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(this));
        dataAccess.submitFormData(this, module, form, formData);
        if (module.usesDriverPunch()) {
            // For driver punch modules, the submission time in milliseconds becomes the punch
            // time.
            dataAccess.setDriverPunchTimeMs(formData.getSubmitted().getTime());
        }
        Toast.makeText(this, R.string.form_submitted, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean signatureActivityVisible) {
        setSignatureActivityVisible(signatureActivityVisible);
    }
}
