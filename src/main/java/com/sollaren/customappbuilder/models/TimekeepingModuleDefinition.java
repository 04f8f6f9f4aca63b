package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The statuses of a timekeeping module: the root (clocked in) status and the breaks.
 */
public class TimekeepingModuleDefinition extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int SUPPORTED_ENGINE_VERSION = 1;

    private int EngineVersion;
    private TimekeepingStatusDefinition Root = new TimekeepingStatusDefinition();
    private List<TimekeepingStatusDefinition> Breaks = new ArrayList<>();

    public TimekeepingStatusDefinition getRoot() {
        return Root;
    }

    public List<TimekeepingStatusDefinition> getBreaks() {
        return Breaks;
    }

    /**
     * Builds the calculations of the start and end forms of every status.
     */
    public void buildCalculations() {
        buildCalculations(Root);
        for (TimekeepingStatusDefinition breakDefinition : Breaks) {
            buildCalculations(breakDefinition);
        }
    }

    private void buildCalculations(TimekeepingStatusDefinition statusDefinition) {
        if (statusDefinition.getStartForm() != null) {
            statusDefinition.getStartForm().buildCalculations();
        }
        if (statusDefinition.getEndForm() != null) {
            statusDefinition.getEndForm().buildCalculations();
        }
    }

    /**
     * Returns the root or the break with the given status id, or null.
     */
    public TimekeepingStatusDefinition findStatusDefinitionByStatusId(int statusId) {
        if (Root.getStatusId() == statusId) {
            return Root;
        }
        for (TimekeepingStatusDefinition breakDefinition : Breaks) {
            if (breakDefinition.getStatusId() == statusId) {
                return breakDefinition;
            }
        }
        return null;
    }

    public String getEngineVersionsStr() {
        return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    public boolean isEngineVersionSupported() {
        return EngineVersion <= SUPPORTED_ENGINE_VERSION;
    }
}
