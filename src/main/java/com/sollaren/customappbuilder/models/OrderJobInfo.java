/*
 * Tallies how many order jobs were new, updated, silently updated or removed in one download. It
 * is Serializable so it can travel with the push dialog. The two predicates decide whether
 * anything needs to be shown.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.Locale;

/**
 * Counts of the order job changes found in one order download, shown in the push dialog.
 */
public class OrderJobInfo extends BaseModel implements Serializable {

    /**
     * Fixed version id, so serialized copies stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private int NewCount;
    private int UpdatedCount;
    private int UpdatedSilentCount;
    private int RemovedCount;
    /**
     * Id of a single affected order job.
     */
    private long OrderJobId;

    public int getNewCount() {
        return NewCount;
    }

    public void setNewCount(int newCount) {
        NewCount = newCount;
    }

    public int getUpdatedCount() {
        return UpdatedCount;
    }

    public void setUpdatedCount(int updatedCount) {
        UpdatedCount = updatedCount;
    }

    public int getUpdatedSilentCount() {
        return UpdatedSilentCount;
    }

    public void setUpdatedSilentCount(int updatedSilentCount) {
        UpdatedSilentCount = updatedSilentCount;
    }

    public int getRemovedCount() {
        return RemovedCount;
    }

    public void setRemovedCount(int removedCount) {
        RemovedCount = removedCount;
    }

    public long getOrderJobId() {
        return OrderJobId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    /**
     * True when the download changed nothing, for example all four counts are 0.
     */
    public boolean allCountsZero() {
        return NewCount == 0 && UpdatedCount == 0 && UpdatedSilentCount == 0 && RemovedCount == 0;
    }

    /**
     * Only silent updates, which the user is not told about.
     */
    public boolean onlySilentUpdatesPresent() {
        // For example, counts new 0, updated 0, silent 3, removed 0 give true. Silent 0 with
        // everything else 0 gives false, which keeps this distinct from allCountsZero.
        return UpdatedSilentCount > 0 && NewCount == 0 && UpdatedCount == 0 && RemovedCount == 0;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "new: %d updated: %d updatedSilent: %d removed: %d orderJobId: %d",
                NewCount, UpdatedCount, UpdatedSilentCount, RemovedCount, OrderJobId);
    }
}
