package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

import java.util.List;

/**
 * One status of the server's timekeeping state, with the form values entered at its start and end.
 */
public class TimekeepingStateStatus extends BaseModel {
    private int StatusId;
    private long SubmittedStatusId;
    private DateTime Start;
    private DateTime End;
    private List<FormFieldData> StartFieldValues;
    private List<FormFieldData> EndFieldValues;

    /**
     * 1 is the root (clocked in) status.
     */
    public int getStatusId() {
        return StatusId;
    }

    public long getSubmittedStatusId() {
        return SubmittedStatusId;
    }

    public DateTime getStart() {
        return Start;
    }

    public DateTime getEnd() {
        return End;
    }

    public List<FormFieldData> getStartFieldValues() {
        return StartFieldValues;
    }

    public List<FormFieldData> getEndFieldValues() {
        return EndFieldValues;
    }
}
