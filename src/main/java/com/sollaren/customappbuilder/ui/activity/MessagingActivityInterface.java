/*
 * Callbacks by which messaging fragments report composing, sending, deleting, forwarding and
 * replying, a selected message with its type, a resumed fragment's title, and transport errors.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.MessageType;

import java.util.List;

/**
 * Callbacks from the messaging fragments to MessagingActivity.
 */
public interface MessagingActivityInterface {
    void onCompose();

    void onDeleted(List<Long> messageIds);

    void onForward(long messageId, MessageType messageType);

    void onFragmentResumed(String title, boolean isMessageBox);

    void onMessageSelected(long messageId, MessageType type);

    void onReply(long messageId, MessageType messageType);

    void onReplyAll(long messageId, MessageType messageType);

    void onSent();

    void onTransportError();
}
