/*
 * Handles location intents and monitor ticks, tracks whether the device is moving, and holds
 * pending activity updates.
 */
package com.sollaren.customappbuilder.location;

import android.content.Intent;

import java.util.List;

public interface ILocationUpdateHandler {
    void activityUpdate(ActivityUpdate activityUpdate);

    boolean getIsMoving();

    List<ActivityUpdate> getPendingActivityUpdates();

    void init();

    void processLocationUpdate(Intent intent);

    void processMonitorTick();
}
