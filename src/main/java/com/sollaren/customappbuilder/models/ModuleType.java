/*
 * The kinds of module a company can provide.
 */
package com.sollaren.customappbuilder.models;

public enum ModuleType {
    Form,
    TimeKeeping,
    Messaging,
    Dispatching,
    FormRouting,
    GpsTracking
}
