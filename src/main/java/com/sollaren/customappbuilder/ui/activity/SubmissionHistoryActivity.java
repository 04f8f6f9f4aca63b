/*
 * Shows the user's submission history and opens one entry in a suitable view when it is picked.
 * onCreate puts a list fragment in the container, filtered by an optional module type extra. The
 * list reports picks through onSubmissionSelected. That method either pushes a read-only or
 * timekeeping fragment on the back stack, or starts FormPreviewActivity. The list is reloaded from
 * onResume and from a local broadcast receiver that is live only between onResume and onPause.
 * Every lookup finds the list by the fragment tag that addListFragment uses, so that string must
 * stay the same in all three places.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

public class SubmissionHistoryActivity extends BaseActionBarActivity implements SubmissionHistoryActivityInterface {
    /**
     * The module the user is currently trying to complete (OPTIONAL)
     */
    public static final String MODULE_TYPE = "module_type";
    /**
     * Callback for when actions occur to update the submission history.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent whose action is not the submission-history update is ignored.
            if (!Utilities.validateIntentAction(intent,
                    "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY", null)) {
                return;
            }

            refreshList();
        }
    };

    /**
     * Null and empty strings both lead to the no-argument factory. The list is added with replace
     * and no back stack entry, so pressing back from it leaves the activity.
     */
    private void addListFragment(String moduleType) {
        SubmissionHistoryListFragment fragment;
        if (!TextUtils.isEmpty(moduleType)) {
            fragment = SubmissionHistoryListFragment.newInstance(moduleType);
        } else {
            fragment = SubmissionHistoryListFragment.newInstance();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.submission_history_container,
                fragment,
                "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");
        transaction.commit();
    }

    /**
     * Adds an instance of SubmissionHistoryReadFragment to the Activity.
     */
    private void addReadFragment(long submissionHistoryItemId) {
        SubmissionHistoryReadFragment fragment = SubmissionHistoryReadFragment.newInstance(submissionHistoryItemId);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.submission_history_container,
                fragment,
                "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment");
        // The back stack entry makes back return to the list instead of closing the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void addTimeKeepingSubmissionFragment(SubmissionHistoryItem item) {
        // The module is looked up only to pass its version along with the item and company module
        // ids.
        Module module = DataAccess.getInstance().getModule(item.getCompanyModuleId());
        TimekeepingSubmissionFragment fragment =
                TimekeepingSubmissionFragment.newInstance(item.getId(),
                        item.getCompanyModuleId(),
                        module.getVersion());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.submission_history_container,
                fragment,
                "com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Updates the list items in the list fragment.
     */
    private void refreshList() {
        SubmissionHistoryListFragment fragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");

        // Does nothing when no fragment is registered under the list tag.
        if (fragment != null) {
            fragment.updateItems();
        }
    }

    private void showFormPreviewActivity(SubmissionHistoryItem item) {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", item.getName());
        // The submission's own id is sent, whereas the timekeeping variant sends the event id
        // under the same key.
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    private void showTimekeepingEventPreviewActivity(SubmissionHistoryItem item) {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", item.getName());

        // Reached only for TimeKeeping items whose extra info is non-null, which the cast relies
        // on.
        TimekeepingExtraInfo timekeepingExtraInfo = (TimekeepingExtraInfo) item.getExtraInfo();
        intent.putExtra("id", timekeepingExtraInfo.getTimekeepingEventId());
        // This flag is what tells the preview activity that "id" holds a timekeeping event id.
        intent.putExtra("timekeeping_form", true);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_history);

        Utilities.setTheme(this);

        Utilities.setTitle(this, getResources().getString(R.string.submission_history));

        String moduleType = null;

        Intent intent = getIntent();
        if (intent.hasExtra(MODULE_TYPE)) {
            moduleType = intent.getStringExtra(MODULE_TYPE);
        }
        // After a configuration change the fragment manager restores the list, so a new one is
        // added only when none exists; this avoids stacking duplicates.
        SubmissionHistoryListFragment fragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");

        if (fragment == null) {
            addListFragment(moduleType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before going back so it does not stay open over the previous
                // screen.
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // We refresh the list in case something happened while we were in another activity.
        refreshList();

        // Registered after the explicit refresh; later updates arrive through the receiver until
        // onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
    }

    @Override
    public void onSubmissionSelected(SubmissionHistoryItem item, boolean isHistory) {
        // Logged for every pick, including module types that open nothing.
        Analytics.INSTANCE.SubmissionHistoryItemView();

        // Failed or history items always open the read fragment, whatever their type; for example
        // a failed Form item is read, not previewed.
        if (item.isFailed() || isHistory) {
            addReadFragment(item.getId());
        } else if (item.getModuleType() == ModuleType.Form
                || item.getModuleType() == ModuleType.Dispatching
                || item.getModuleType() == ModuleType.FormRouting) {
            showFormPreviewActivity(item);
        } else if (item.getModuleType() == ModuleType.TimeKeeping) {
            // Without extra info the submission fragment is shown; with it, the stored event is
            // previewed.
            if (item.getExtraInfo() == null) {
                addTimeKeepingSubmissionFragment(item);
            } else {
                showTimekeepingEventPreviewActivity(item);
            }
        }
    }
}
