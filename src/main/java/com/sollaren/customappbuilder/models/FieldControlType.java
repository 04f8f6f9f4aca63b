/*
 * Kind of input control a form field shows, from plain text boxes to table and repeatable
 * sections.
 */
package com.sollaren.customappbuilder.models;

public enum FieldControlType {
    TextBox,
    Number,
    Phone,
    DateTime,
    Email,
    CheckBox,
    RadioButton,
    StaticDropDown,
    DynamicDropDown,
    CustomList,
    Camera,
    Signature,
    Drawing,
    Audio,
    Scan,
    Label,
    Table,
    Repeatable
}
