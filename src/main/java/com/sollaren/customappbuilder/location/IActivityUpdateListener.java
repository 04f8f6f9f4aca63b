/*
 * Callback that receives ActivityUpdate objects as they are delivered.
 */
package com.sollaren.customappbuilder.location;

public interface IActivityUpdateListener {
    void activityUpdate(ActivityUpdate activityUpdate);
}
