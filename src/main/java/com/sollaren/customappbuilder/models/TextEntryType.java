/*
 * Kinds of text entry; only Alpha is defined.
 */
package com.sollaren.customappbuilder.models;

public enum TextEntryType {
    Alpha
}
