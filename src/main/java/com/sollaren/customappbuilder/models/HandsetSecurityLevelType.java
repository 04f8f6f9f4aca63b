/*
 * Security level of a handset: regular or elevated.
 */
package com.sollaren.customappbuilder.models;

public enum HandsetSecurityLevelType {
    Regular,
    Elevated
}
