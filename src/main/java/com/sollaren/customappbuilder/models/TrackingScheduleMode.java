/*
 * Choices for when tracking runs: always, only while clocked in, or on set weekdays.
 */
package com.sollaren.customappbuilder.models;

public enum TrackingScheduleMode {
    Always,
    WhenClockedIn,
    DaysOfWeek
}
