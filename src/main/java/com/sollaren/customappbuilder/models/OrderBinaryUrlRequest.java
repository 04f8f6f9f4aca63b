/*
 * Request body asking for upload URLs for an order job form's binaries. It identifies the order
 * and job, plus creation times.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Asks for upload URLs for the binaries of an order job status form.
 */
public class OrderBinaryUrlRequest extends BaseModel {
    private long OrderId;
    private long OrderJobId;
    /**
     * The only field with a getter, so callers can read the order's creation time back.
     */
    private DateTime OrderCreated;
    private DateTime Created;
    /**
     * Ids of the binaries that need an upload URL each.
     */
    private List<String> Ids;

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    public DateTime getOrderCreated() {
        return OrderCreated;
    }

    public void setOrderCreated(DateTime orderCreated) {
        OrderCreated = orderCreated;
    }

    public void setCreated(DateTime created) {
        Created = created;
    }

    public void setIds(List<String> ids) {
        Ids = ids;
    }
}
