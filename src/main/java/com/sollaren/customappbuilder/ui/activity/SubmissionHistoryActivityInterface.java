package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;

/**
 * Callback from the submission history fragments to SubmissionHistoryActivity.
 */
public interface SubmissionHistoryActivityInterface {
    void onSubmissionSelected(SubmissionHistoryItem item, boolean isHistory);
}
