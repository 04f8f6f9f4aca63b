/*
 * Callbacks for when the location API connects and when location is turned off.
 */
package com.sollaren.customappbuilder.location;

public interface ILocationApiManagerListener {
    void onApiConnected();

    void onLocationDisabled();
}
