/*
 * Extra info stored with a timekeeping submission history entry: the event id, whether it is the
 * root and a start, the root duration and preview availability.
 */
package com.sollaren.customappbuilder.models;

/**
 * Submission history extra info of a timekeeping event.
 */
public class TimekeepingExtraInfo extends BaseModel {
    private long TimekeepingEventId;
    private boolean IsRoot;
    private boolean IsStart;
    private long RootDuration;
    private boolean HasFormPreview;

    /**
     * Copies the event's fields when called. rootDuration comes from the caller, since the event
     * itself does not provide it here.
     */
    public static TimekeepingExtraInfo create(TimekeepingEvent event, long rootDuration) {
        TimekeepingExtraInfo info = new TimekeepingExtraInfo();
        info.TimekeepingEventId = event.getId();
        info.IsRoot = event.isRoot();
        info.IsStart = event.isStart();
        // In milliseconds; a value of 3600000 means one hour.
        info.RootDuration = rootDuration;
        info.HasFormPreview = event.getHasFormPreview();
        return info;
    }

    public long getTimekeepingEventId() {
        return TimekeepingEventId;
    }

    public boolean isRoot() {
        return IsRoot;
    }

    public boolean isStart() {
        return IsStart;
    }

    /**
     * Milliseconds from clock in to clock out.
     */
    public long getRootDuration() {
        return RootDuration;
    }

    public boolean getHasFormPreview() {
        return HasFormPreview;
    }
}
