/*
 * Wrapper around the downloaded list of orders.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * Response of GET /api/v1/orders.
 */
public class OrderData extends BaseModel {
    private List<OrderDataItem> Orders;

    public List<OrderDataItem> getOrders() {
        return Orders;
    }
}
