/*
 * Charging state of the battery, sent with each LocationData fix.
 */
package com.sollaren.customappbuilder.models;

public enum BatteryStatusType {
    Charging,
    NotCharging
}
