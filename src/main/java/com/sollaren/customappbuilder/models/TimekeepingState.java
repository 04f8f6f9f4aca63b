package com.sollaren.customappbuilder.models;

import java.util.Collections;
import java.util.List;

/**
 * The server's record of the user's current timekeeping session.
 */
public class TimekeepingState extends BaseModel {
    private long CompanyModuleId;
    private String ModuleVersion;
    private long RootSubmittedStatusId;
    private List<TimekeepingStateStatus> Statuses;

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public String getModuleVersion() {
        return ModuleVersion;
    }

    public long getRootSubmittedStatusId() {
        return RootSubmittedStatusId;
    }

    public List<TimekeepingStateStatus> getStatuses() {
        return Statuses;
    }

    /**
     * Puts the statuses in the order they started; statuses without a start go last.
     */
    public void sortStatuses() {
        Collections.sort(Statuses, (a, b) -> {
            if (a.getStart() == null || b.getStart() == null) {
                return Boolean.compare(a.getStart() == null, b.getStart() == null);
            }
            return a.getStart().compareTo(b.getStart());
        });
    }
}
