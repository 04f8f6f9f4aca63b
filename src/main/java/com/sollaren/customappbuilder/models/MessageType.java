/*
 * The two directions of a message: incoming or sent.
 */
package com.sollaren.customappbuilder.models;

public enum MessageType {
    /**
     * Declaration order is used as the numeric code when reading, so reordering changes the
     * mapping.
     */
    Incoming,
    Sent
}
