/*
 * Carrier details reported to the server. They hold the name, the ISO country code, the mobile
 * country and network codes, whether the device is Wi-Fi only, and a UTC time tag.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * The SIM's carrier, as reported to the server.
 */
public class CarrierInfo extends BaseModel {
    private String Name;
    private String ISOCountryCode;
    /**
     * MCC, MNC, WifiOnlyDevice and UtcTimeTag have only setters; no getter for them is shown.
     */
    private String MCC;
    private String MNC;
    private boolean WifiOnlyDevice;
    private DateTime UtcTimeTag;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getISOCountryCode() {
        return ISOCountryCode;
    }

    public void setISOCountryCode(String isoCountryCode) {
        ISOCountryCode = isoCountryCode;
    }

    public void setMCC(String mcc) {
        MCC = mcc;
    }

    public void setMNC(String mnc) {
        MNC = mnc;
    }

    public void setWifiOnlyDevice(boolean wifiOnlyDevice) {
        WifiOnlyDevice = wifiOnlyDevice;
    }

    public void setUtcTimeTag(DateTime utcTimeTag) {
        UtcTimeTag = utcTimeTag;
    }
}
