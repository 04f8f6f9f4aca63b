/*
 * Stores a latitude and longitude pair, built from either the app's Location model or an
 * android.location.Location. equals compares both coordinates exactly. toString passes each
 * coordinate through SanitizedLocationUtility.sanitizeLatLong rather than printing the raw
 * doubles.
 */
package com.sollaren.customappbuilder.models;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.io.Serializable;

public class Position extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both factories copy only latitude and longitude and ignore the rest of the source object.
	 */
	public static Position fromLocation(Location location)
	{
		Position position = new Position();
		position.Latitude = location.getLatitude();
		position.Longitude = location.getLongitude();
		return position;
	}

	public static Position fromLocation(android.location.Location location)
	{
		Position position = new Position();
		position.Latitude = location.getLatitude();
		position.Longitude = location.getLongitude();
		return position;
	}

	private double Latitude;
	private double Longitude;

	@Override
	public boolean equals(Object obj)
	{
		Position p = (Position) obj;
		// Exact double comparison, so values that differ only by rounding are unequal; 0.0 and
		// -0.0 compare equal, and NaN never matches.
		return Latitude == p.Latitude && Longitude == p.Longitude;
	}

	public double getLatitude()
	{
		return Latitude;
	}

	public double getLongitude()
	{
		return Longitude;
	}

	public void setLatitude(double latitude)
	{
		Latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		Longitude = longitude;
	}

	@NonNull
	public String toString()
	{
		return "Position{" +
				"Latitude=" + SanitizedLocationUtility.sanitizeLatLong(Latitude) +
				", Longitude=" + SanitizedLocationUtility.sanitizeLatLong(Longitude) +
				'}';
	}
}
