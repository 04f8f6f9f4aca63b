/*
 * Which parts of a date-time value a field uses: the date, the time, or both.
 */
package com.sollaren.customappbuilder.models;

public enum DateTimeParts {
    Date,
    Time,
    DateTime
}
