package com.sollaren.customappbuilder.ui.activity;

/**
 * Callbacks from the form options, drafts, submissions and driver punch fragments. Option ids:
 * 1000 new form, 1001 drafts, 1002 submissions.
 */
public interface FormOptionsActivityListener {
    void onClose();

    void onDraftSelected(long formId);

    void onEmptyDraftList();

    void onOptionSelected(int optionId, boolean hideSaveDraft);

    void onSubmissionSelected(long submissionId);
}
