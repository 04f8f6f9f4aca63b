/*
 * Carries how many transfer forms one download added and removed, and the form header they belong
 * to, as a serializable value.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.Locale;

/**
 * Counts of the transfer forms added and removed by one download, shown in the push dialog.
 */
public class TransferFormInfo extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int NewCount;
    private int RemovedCount;
    private long FormHeaderId;

    public int getNewCount() {
        return NewCount;
    }

    public void setNewCount(int newCount) {
        NewCount = newCount;
    }

    public int getRemovedCount() {
        return RemovedCount;
    }

    public void setRemovedCount(int removedCount) {
        RemovedCount = removedCount;
    }

    public long getFormHeaderId() {
        return FormHeaderId;
    }

    public void setFormHeaderId(long formHeaderId) {
        FormHeaderId = formHeaderId;
    }

    /**
     * True only when the download neither added nor removed a form: 0 new and 0 removed gives
     * true, while 2 new and 0 removed gives false.
     */
    public boolean allCountsZero() {
        return NewCount == 0 && RemovedCount == 0;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale, so the text reads the same
        // everywhere.
        return String.format(Locale.US, "new: %d removed: %d formHeaderId: %d", NewCount, RemovedCount, FormHeaderId);
    }
}
