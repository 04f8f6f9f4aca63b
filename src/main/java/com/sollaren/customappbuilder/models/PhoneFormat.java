/*
 * Phone number display formats: US or international.
 */
package com.sollaren.customappbuilder.models;

public enum PhoneFormat {
    US,
    International
}
