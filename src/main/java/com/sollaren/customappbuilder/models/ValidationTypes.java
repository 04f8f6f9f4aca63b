/*
 * Kinds of text match a validation can require: none, prefix, suffix or substring.
 */
package com.sollaren.customappbuilder.models;

public enum ValidationTypes {
    None,
    StartsWith,
    EndsWith,
    Contains
}
