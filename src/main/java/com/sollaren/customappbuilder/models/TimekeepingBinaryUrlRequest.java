/*
 * Request body asking for upload URLs for a timekeeping event's form binaries, identified by the
 * session and status ids and the start time.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Asks for upload URLs for the binaries of a timekeeping event form.
 */
public class TimekeepingBinaryUrlRequest extends BaseModel {
    /**
     * Id of the root status of the session.
     */
    private long RootSubmittedStatusId;
    private long SubmittedStatusId;
    /**
     * Start time of the status, named as UTC.
     */
    private DateTime SubmittedStartUTCDateTime;
    /**
     * Ids of the binaries that need a URL.
     */
    private List<String> Ids;

    public void setRootSubmittedStatusId(long rootSubmittedStatusId) {
        RootSubmittedStatusId = rootSubmittedStatusId;
    }

    public void setSubmittedStatusId(long submittedStatusId) {
        SubmittedStatusId = submittedStatusId;
    }

    public void setSubmittedStartUTCDateTime(DateTime submittedStartUTCDateTime) {
        SubmittedStartUTCDateTime = submittedStartUTCDateTime;
    }

    public void setIds(List<String> ids) {
        Ids = ids;
    }
}
