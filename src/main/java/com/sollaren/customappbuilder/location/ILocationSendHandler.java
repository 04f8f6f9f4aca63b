/*
 * Sends one location fix together with its speed in miles per hour, its heading and an activity
 * update.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationSendHandler {
    void send(Location location, double speedMph, boolean locationCorrelationValue, int heading,
              ActivityUpdate activityUpdate);
}
