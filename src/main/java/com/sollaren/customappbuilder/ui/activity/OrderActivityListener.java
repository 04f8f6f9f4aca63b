package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.OrderStatus;

/**
 * Callbacks from the order fragments and dialogs to OrderActivity, which also hosts the status
 * forms.
 */
public interface OrderActivityListener extends FormActivityListener {
    void onContinueFormButtonPressed(long orderJobId, int statusIndex);

    void onOrderSelected(long orderJobId);

    void onRemovedOrderSelected(long orderJobId);

    void onStatusButtonPressed(long orderJobId);

    void onStatusCancelled();

    void onStatusSelected(long orderJobId, OrderStatus status);

    void onTransportError();

    void onUnreadOrderSelected(long orderJobId);
}
