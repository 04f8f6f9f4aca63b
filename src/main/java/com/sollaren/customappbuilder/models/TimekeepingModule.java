package com.sollaren.customappbuilder.models;

/**
 * A timekeeping module as downloaded, with the status definitions in its settings.
 */
public class TimekeepingModule extends Module {

    private static final long serialVersionUID = 1L;

    private TimekeepingModuleSettings Settings;

    public TimekeepingModuleSettings getSettings() {
        return Settings;
    }
}
