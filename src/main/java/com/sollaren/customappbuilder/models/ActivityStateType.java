/*
 * Activity state stored on each LocationData: either moving or still.
 */
package com.sollaren.customappbuilder.models;

public enum ActivityStateType {
    Moving,
    Still
}
