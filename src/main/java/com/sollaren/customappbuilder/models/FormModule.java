package com.sollaren.customappbuilder.models;

/**
 * A form module as downloaded, with the form definition in its settings.
 */
public class FormModule extends Module {

    private static final long serialVersionUID = 1L;

    private FormModuleSettings Settings;

    public FormModuleSettings getSettings() {
        return Settings;
    }
}
