/*
 * Whether a value occurs once or as an array of instances.
 */
package com.sollaren.customappbuilder.models;

public enum InstanceType {
    SingleType,
    ArrayType
}
