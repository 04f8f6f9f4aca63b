/*
 * Type of value a form field holds: text, integer, decimal, currency or date-time.
 */
package com.sollaren.customappbuilder.models;

public enum FieldDataType {
    Text,
    Int,
    Decimal,
    Currency,
    DateTime
}
