/*
 * Request body for starting an order job status: order, job, status, start time and device
 * position.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * Body of POST /api/v1/orders/submit/start.
 */
public class OrderJobStatusUpdateData extends BaseModel {
    private long OrderId;
    private long OrderJobId;
    private int Status;
    /**
     * Also has a getter, so the status id can be read back after it is assigned.
     */
    private long OrderJobStatusId;
    private DateTime StartTime;
    /**
     * Where the device was when the status was started.
     */
    private Position Position;

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public long getOrderJobStatusId() {
        return OrderJobStatusId;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public void setStartTime(DateTime startTime) {
        StartTime = startTime;
    }

    public void setPosition(Position position) {
        Position = position;
    }
}
