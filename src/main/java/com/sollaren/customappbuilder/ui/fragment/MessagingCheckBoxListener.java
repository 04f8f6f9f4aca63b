package com.sollaren.customappbuilder.ui.fragment;

/**
 * Told by CustomMessagesListAdapter when a row's check box changes.
 */
public interface MessagingCheckBoxListener {
    void onCheckStateChange();
}
