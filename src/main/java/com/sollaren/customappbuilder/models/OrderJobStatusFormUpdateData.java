/*
 * Request body sent when an order job status form is submitted. It names the order, job and status
 * and carries the filled field values.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * Body of POST /api/v1/orders/submit/form.
 */
public class OrderJobStatusFormUpdateData extends BaseModel {
    private long OrderId;
    private long OrderJobId;
    private long OrderJobStatusId;
    /**
     * Position of the status within the order's status list.
     */
    private int StatusIndex;
    /**
     * The status start time, named as UTC.
     */
    private DateTime StatusStartUTC;
    /**
     * The field values of the submitted form.
     */
    private OrderFormData StatusFormData;

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public void setStatusIndex(int statusIndex) {
        StatusIndex = statusIndex;
    }

    public void setStatusStartUTC(DateTime statusStartUTC) {
        StatusStartUTC = statusStartUTC;
    }

    public void setStatusFormData(OrderFormData statusFormData) {
        StatusFormData = statusFormData;
    }
}
