/*
 * How a filter compares values: an exact match or a contains check.
 */
package com.sollaren.customappbuilder.models;

public enum FilterCondition {
    EQUALS,
    CONTAINS
}
