/*
 * The kinds of row in an order detail list: top section, section header or field.
 */
package com.sollaren.customappbuilder.models;

public enum OrderReadItemRowType {
    TopSection,
    Header,
    Field
}
