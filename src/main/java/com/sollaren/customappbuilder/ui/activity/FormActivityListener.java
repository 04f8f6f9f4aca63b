package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;

/**
 * Implemented by every activity that hosts a FormPagerFragment. The tag is the one the fragment
 * was created with (an OrderJobTag, a TimekeepingEvent, or null).
 */
public interface FormActivityListener {
    void fragmentAbort();

    void onSaveFormDraft(FormData formData, Object tag);

    void onSendForm(Form form, FormData formData, Object tag);

    void onSignatureActivityVisibilityChange(boolean signatureActivityVisible);
}
