/*
 * Callback told when sensors detect motion, with the motion types given as a single int.
 */
package com.sollaren.customappbuilder.location;

public interface ISensorMotionListener {
    void onMotion(int motionTypes);
}
