package com.sollaren.customappbuilder.transport;

/**
 * A response did not declare the content type its request expects.
 */
public class ContentTypeException extends Exception {

    public ContentTypeException(String message) {
        super(message);
    }
}
