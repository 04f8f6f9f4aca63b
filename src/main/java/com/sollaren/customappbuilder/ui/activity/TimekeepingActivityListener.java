package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;

/**
 * Callbacks from the timekeeping fragments to TimekeepingActivity, which also hosts the start and
 * end forms.
 */
public interface TimekeepingActivityListener extends FormActivityListener {
    void failedEventsDetected();

    void onCancelPressed(TimekeepingEvent event);

    void onListItemSelected(long id);

    boolean onTimekeepingEventSelected(TimekeepingStatusDefinition timekeepingStatusDef, TimekeepingEvent timekeepingEvent);

    void showList();
}
