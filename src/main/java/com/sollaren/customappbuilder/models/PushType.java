/*
 * What a push message is about, which decides the content to refresh.
 */
package com.sollaren.customappbuilder.models;

public enum PushType {
    Message,
    Order,
    FormRouting,
    GpsSchema,
    Modules
}
