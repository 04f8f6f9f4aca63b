/*
 * Wraps one TimekeepingModuleDefinition behind a plain getter and setter, with no checks for null.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingModuleSettings extends BaseModel {
    private TimekeepingModuleDefinition Definition;

    public TimekeepingModuleDefinition getDefinition() {
        return Definition;
    }

    public void setDefinition(TimekeepingModuleDefinition definition) {
        Definition = definition;
    }
}
