/*
 * An enum with no constants, so no value of it exists other than null.
 */
package com.sollaren.customappbuilder.models;

public enum FieldAttribute {
}
