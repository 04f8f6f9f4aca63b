/*
 * Effect that a form condition has; Hidden is its only value.
 */
package com.sollaren.customappbuilder.models;

public enum FormConditionType {
    Hidden
}
