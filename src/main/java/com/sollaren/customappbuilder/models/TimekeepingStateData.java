/*
 * Read-only pair of the server's timekeeping state and the timekeeping module it belongs to; there
 * are no setters, and either getter returns null until its field is filled.
 */
package com.sollaren.customappbuilder.models;

/**
 * Response of GET /api/v1/timekeeping/state.
 */
public class TimekeepingStateData extends BaseModel {
    private TimekeepingState TimekeepingState;
    private TimekeepingModule TimeKeepingModule;

    public TimekeepingState getTimekeepingState() {
        return TimekeepingState;
    }

    public TimekeepingModule getTimeKeepingModule() {
        return TimeKeepingModule;
    }
}
