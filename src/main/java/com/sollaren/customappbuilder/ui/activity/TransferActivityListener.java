package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SyncStatusType;

/**
 * Callbacks from TransferListFragment to TransferActivity, which also hosts the transfer forms.
 */
public interface TransferActivityListener extends FormActivityListener {
    void onRemovedTransferSelected(long formHeaderId);

    void onTransferSelected(long formHeaderId, SyncStatusType syncStatus);

    void onTransportError();

    void onUnreadTransferSelected(long formHeaderId);
}
