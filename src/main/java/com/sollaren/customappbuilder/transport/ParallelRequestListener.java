package com.sollaren.customappbuilder.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared listener of a batch of parallel requests. It counts every answer, keeps the errors and
 * wakes the thread waiting on it (see CabApiClient.doParallelDownload).
 */
public class ParallelRequestListener implements RequestListener {

    private final List<TransportError> errors = new ArrayList<>();
    private int responseCount;

    @Override
    public synchronized void onRequestSuccess(Object response) {
        responseCount++;
        notifyAll();
    }

    @Override
    public synchronized void onRequestError(TransportError error) {
        responseCount++;
        addError(error);
    }

    @Override
    public void onRequestProgress(String message) {
        // NA
    }

    public synchronized void addError(TransportError error) {
        errors.add(error);
        notifyAll();
    }

    public synchronized List<TransportError> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized int getResponseCount() {
        return responseCount;
    }
}
