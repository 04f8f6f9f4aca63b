package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * The events of one clock-in session in the order they happened. The root events are the clock
 * in (start) and clock out (end); the others start and end breaks.
 */
public class TimekeepingSession {
    private long sessionId;
    private long companyModuleId;
    private String moduleVersion;
    private DateTime sessionStart;
    private int currentStatusId;
    private boolean currentStatusIsStart;
    private ArrayList<TimekeepingEvent> timekeepingEvents;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public DateTime getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(DateTime sessionStart) {
        this.sessionStart = sessionStart;
    }

    public void setCurrentStatusId(int currentStatusId) {
        this.currentStatusId = currentStatusId;
    }

    public void setCurrentStatusIsStart(boolean currentStatusIsStart) {
        this.currentStatusIsStart = currentStatusIsStart;
    }

    public ArrayList<TimekeepingEvent> getTimekeepingEvents() {
        return timekeepingEvents;
    }

    public void setTimekeepingEvents(ArrayList<TimekeepingEvent> timekeepingEvents) {
        this.timekeepingEvents = timekeepingEvents;
    }

    public boolean isEmpty() {
        return timekeepingEvents == null || timekeepingEvents.isEmpty();
    }

    /**
     * Clocked in and not yet clocked out.
     */
    public boolean isActive() {
        return getRootEvent(true) != null && getRootEvent(false) == null;
    }

    /**
     * The current status is the start of an unpaid break.
     */
    public boolean isUnpaidBreakActive() {
        if (isEmpty() || currentStatusId == 1 || !currentStatusIsStart) {
            return false;
        }
        return !timekeepingEvents.get(timekeepingEvents.size() - 1).isPaid();
    }

    public boolean hasEvent(long submittedStatusId, boolean start) {
        if (timekeepingEvents != null) {
            for (TimekeepingEvent event : timekeepingEvents) {
                if (event.getSubmittedStatusId() == submittedStatusId && event.isStart() == start) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The latest event of the status, other than the event with excludeId, or null.
     */
    public TimekeepingEvent getLastEvent(int statusId, long excludeId) {
        TimekeepingEvent lastEvent = null;
        if (timekeepingEvents != null) {
            for (TimekeepingEvent event : timekeepingEvents) {
                if (event.getStatusId() == statusId && event.getId() != excludeId) {
                    lastEvent = event;
                }
            }
        }
        return lastEvent;
    }

    /**
     * The clock in (start true) or clock out (start false) event, or null.
     */
    public TimekeepingEvent getRootEvent(boolean start) {
        if (timekeepingEvents != null) {
            for (TimekeepingEvent event : timekeepingEvents) {
                if (event.isRoot() && event.isStart() == start) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Milliseconds from clock in to clock out, or to now while clocked in; 0 before clock in.
     */
    public long getRootDuration() {
        TimekeepingEvent start = getRootEvent(true);
        if (start == null) {
            return 0;
        }
        TimekeepingEvent end = getRootEvent(false);
        long endMillis = end != null ? end.getTimestamp().getMillis() : System.currentTimeMillis();
        return endMillis - start.getTimestamp().getMillis();
    }

    public boolean hasFailedEvents() {
        if (timekeepingEvents != null) {
            for (TimekeepingEvent event : timekeepingEvents) {
                if ("Failed".equals(event.getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasLegacyEvents() {
        if (timekeepingEvents != null) {
            for (TimekeepingEvent event : timekeepingEvents) {
                if (event.isLegacyEvent()) {
                    return true;
                }
            }
        }
        return false;
    }
}
