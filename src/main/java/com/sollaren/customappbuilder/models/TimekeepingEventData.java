package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.List;

/**
 * Body of a timekeeping start or end submission. An end carries the start time of the status it
 * ends.
 */
public class TimekeepingEventData extends BaseModel {
    private long CompanyModuleId;
    private String ModuleVersion;
    private long RootSubmittedStatusId;
    private long SubmittedStatusId;
    private int StatusId;
    private boolean IsStart;
    private DateTime SubmittedStartUTCDateTime;
    private DateTime SubmittedEndUTCDateTime;
    private Position Location;
    private List<FormFieldData> FieldValues;

    /**
     * lastEvent is the start event of the status when event is an end; it is not used for a start.
     */
    public static TimekeepingEventData fromTimekeepingEvent(TimekeepingEvent event, TimekeepingEvent lastEvent) {
        TimekeepingEventData data = new TimekeepingEventData();
        data.CompanyModuleId = event.getCompanyModuleId();
        data.ModuleVersion = event.getModuleVersion();
        data.RootSubmittedStatusId = event.getSessionId();
        data.SubmittedStatusId = event.getSubmittedStatusId();
        data.StatusId = event.getStatusId();
        data.IsStart = event.isStart();
        DateTime eventTime = event.getTimestamp().withZone(DateTimeZone.UTC);
        if (event.isStart()) {
            data.SubmittedStartUTCDateTime = eventTime;
        } else {
            data.SubmittedStartUTCDateTime = lastEvent.getTimestamp().withZone(DateTimeZone.UTC);
            data.SubmittedEndUTCDateTime = eventTime;
        }
        data.Location = event.getLocation();
        if (event.getFormData() != null) {
            data.FieldValues = event.getFormData().getFieldValues();
        }
        return data;
    }
}
