/*
 * Holds an address and its coordinates, formats the address for display, and copies and compares
 * whole values. getAddress joins AddressLine1 with the result of getCityStatePostalCode. The
 * coordinates count as valid unless Utilities.isZeroLatLon reports them as zero.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.Serializable;

/**
 * A place given by coordinates and, for addresses such as a client's, by its postal parts.
 */
public class Location extends BaseModel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, unlike the other fields, so subclasses can read and set it directly.
     */
    protected String AddressLine1;
    private String City;
    private String State;
    private String PostalCode;
    private double Latitude;
    private double Longitude;

    /**
     * AddressLine1, then the city/state/postal part, with ", " only when both are non-empty.
     */
    public String getAddress() {
        // AddressLine1 "12 Main St", City "Springfield", State "IL" and PostalCode "62701" give
        // "12 Main St, Springfield, IL 62701". With no address line the result is "Springfield, IL
        // 62701". With nothing set it is an empty string, never null.
        StringBuilder sb = new StringBuilder();
        // TextUtils.isEmpty treats null and "" alike, so missing parts add nothing.
        if (!TextUtils.isEmpty(AddressLine1)) {
            sb.append(AddressLine1);
        }
        String personalArea = getCityStatePostalCode();
        if (!TextUtils.isEmpty(personalArea)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(personalArea);
        }
        return sb.toString();
    }

    /**
     * "City, ST 12345"; missing parts are left out with their separators.
     */
    public String getCityStatePostalCode() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(City)) {
            sb.append(City);
        }
        if (!TextUtils.isEmpty(State)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(State);
        }
        // The postal code is joined with a space rather than ", ", so City "Reno" and PostalCode
        // "89501" alone give "Reno 89501".
        if (!TextUtils.isEmpty(PostalCode)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(PostalCode);
        }
        return sb.toString();
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public boolean isLatLonValid() {
        return !Utilities.isZeroLatLon(Latitude, Longitude);
    }

    @Override
    public Location clone() {
        try {
            // super.clone copies fields shallowly. The fields shown are Strings and doubles, so
            // the copy shares nothing that can change.
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable, so it is raised as an
            // AssertionError instead of being declared.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location)) {
            return false;
        }
        Location that = (Location) other;
        // Coordinates are compared with ==, so 0.0 and -0.0 count as equal and a NaN coordinate
        // never matches.
        return Latitude == that.Latitude
                && Longitude == that.Longitude
                && Utilities.areObjectsEqual(AddressLine1, that.AddressLine1)
                && Utilities.areObjectsEqual(City, that.City)
                && Utilities.areObjectsEqual(State, that.State)
                && Utilities.areObjectsEqual(PostalCode, that.PostalCode);
    }
}
