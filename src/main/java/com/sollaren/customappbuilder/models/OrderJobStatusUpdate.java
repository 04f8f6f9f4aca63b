/*
 * Records an order job's latest status change: status id, status number and start time. Equality
 * over all three fields lets callers detect whether the status really changed.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * The last status change of an order job.
 */
public class OrderJobStatusUpdate extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long OrderJobStatusId;
    private int Status;
    private DateTime StartTime;

    public long getOrderJobStatusId() {
        return OrderJobStatusId;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public DateTime getStartTime() {
        return StartTime;
    }

    public void setStartTime(DateTime startTime) {
        StartTime = startTime;
    }

    /**
     * Any non-OrderJobStatusUpdate, including null, is unequal because instanceof fails.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrderJobStatusUpdate)) {
            return false;
        }
        OrderJobStatusUpdate that = (OrderJobStatusUpdate) other;
        // Ids and status numbers are compared directly; the start time goes through
        // Utilities.areObjectsEqual.
        return OrderJobStatusId == that.OrderJobStatusId
                && Status == that.Status
                && Utilities.areObjectsEqual(StartTime, that.StartTime);
    }
}
