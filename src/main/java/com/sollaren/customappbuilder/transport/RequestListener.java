package com.sollaren.customappbuilder.transport;

/**
 * Callbacks of an asynchronous API call. Success passes the call's result (often null), progress
 * passes a text for the UI.
 */
public interface RequestListener {

    void onRequestSuccess(Object response);

    void onRequestError(TransportError error);

    void onRequestProgress(String message);
}
