/*
 * Wraps an Android Location as a map position and converts it to and from coordinate arrays
 * ordered longitude, latitude, then optional altitude and time. The array and coordinate
 * constructors all go through the private constructor. It sets only the optional fields that are
 * supplied and marks a missing time with Long.MAX_VALUE. getJSON does the reverse and writes the
 * time only when altitude is present and the time is not that marker. Equality and hashing use
 * accuracy, altitude, bearing, latitude, longitude and speed, but never time.
 */
package com.ibm.mobile.services.data.geo;

import android.location.Location;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An object that represents a position on the map.
 *
 */
public class IBMPosition 
{
	/**
	 * Pattern getJSON uses to format the time, and the array constructor to read it, with the default
	 * locale and time zone.
	 */
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'ZZZZZ"; //$NON-NLS-1$
	private final Location loc;

	public IBMPosition(JSONArray jsonArray)
	{
		// Index 1 is latitude and index 0 is longitude, matching the [lon,lat] output order;
		// optDouble gives NaN for a missing or non-numeric entry.
		this(jsonArray.optDouble(1), 
				jsonArray.optDouble(0),
				jsonArray.length() > 2 ? jsonArray.optDouble(2) : null,
						null, null, null, 
						jsonArray.length() > 3 ? time(jsonArray) : null);
	}

	/**
	 * Reads the time at index 3: text in ISO_FORMAT, as getJSON writes it, or a number of
	 * milliseconds.
	 */
	private static Long time(JSONArray jsonArray) {
		try {
			// SimpleDateFormat reads every digit after the seconds as milliseconds, so the three
			// zeros that ISO_FORMAT appends to them are dropped before parsing.
			return new SimpleDateFormat(ISO_FORMAT.replace("'000'", ""), Locale.getDefault())
					.parse(jsonArray.optString(3).replaceFirst("(\\.\\d{3})000", "$1")).getTime();
		} catch (ParseException e) {
			return jsonArray.optLong(3);
		}
	}

	public IBMPosition(Location location)
	{
		// Copies the Location, so later changes to the caller's object do not affect this
		// position.
		loc = new Location(location);
	}
	
	/**
	 * Construct a position from a latitude and a longitude.
	 * @param latitude
	 * @param longitude
	 */
	public IBMPosition(double latitude, double longitude) {
		this(latitude, longitude, null, null, null, null, null);
	}

	private IBMPosition(double latitude, double longitude, Double altitude, Double accuracy, Double bearing, Double speed, Long timestamp) {
		this.loc = new Location((String)null);
		
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		// Each optional field is set only when supplied; leaving altitude unset keeps hasAltitude
		// false, and getJSON relies on that.
		if(accuracy!=null){
			loc.setAccuracy(accuracy.floatValue());
		}
		if(altitude!=null){
			loc.setAltitude(altitude.doubleValue());
		}
		if(bearing!=null){
			loc.setBearing(bearing.floatValue());
		}
		if(speed!=null){
			loc.setSpeed(speed.floatValue());
		}
		if(timestamp!=null){
			loc.setTime(timestamp.longValue());
		}
		else {
			// no timestamp is marked by Long.MAX_VALUE
			loc.setTime(Long.MAX_VALUE);
		}
	}

	@Override
	public String toString() 
	{
		// Accuracy is appended only when it is nonzero; for example, latitude 1.5, longitude 2 and
		// accuracy 5 give "(1.500000,2.000000) ~5.0".
		return String.format("(%f,%f)", loc.getLatitude(), loc.getLongitude()) + 
				(loc.getAccuracy() != 0 ? " ~" + loc.getAccuracy() : "");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Time is left out so that hashing matches equals, which also ignores it.
		temp = Double.doubleToLongBits(loc.getAccuracy());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Double.valueOf(loc.getAltitude()).hashCode();
		result = prime * result + Float.valueOf(loc.getBearing()).hashCode();
		temp = Double.doubleToLongBits(loc.getLatitude());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(loc.getLongitude());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Float.valueOf(loc.getSpeed()).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IBMPosition other = (IBMPosition) obj;
		// Compares the same six fields as hashCode, so equal positions always hash alike.
		if (Double.doubleToLongBits(loc.getAccuracy()) != Double.doubleToLongBits(other.getLocation().getAccuracy()))
			return false;
		if (loc.getAltitude() != other.getLocation().getAltitude())
			return false;
		if (loc.getBearing() != other.getLocation().getBearing())
			return false;
		if (loc.getLatitude() != other.getLocation().getLatitude())
			return false;
		if (loc.getLongitude() != other.getLocation().getLongitude())
			return false;
		if (loc.getSpeed() != other.getLocation().getSpeed())
			return false;
		return true;
	}

	/**
	 * Get a JSONArray representation of this position.
	 * 
	 * @return JSONArray containing [long,lat] or [long,lat,alt] or 
	 * 					[long,lat,alt,time]
	 */
	public JSONArray getJSON()
	{
		try 
		{
			JSONArray point = new JSONArray().put(loc.getLongitude()).put(loc.getLatitude());
			// Time is only ever the fourth element, so a position without altitude drops its time
			// from the output.
			if (loc.hasAltitude()) {
				point.put(loc.getAltitude());
				// Long.MAX_VALUE is the constructor's marker for no time, so that case writes no
				// time element.
				if(loc.getTime() < Long.MAX_VALUE) {
					SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT,Locale.getDefault());
					Date d = new Date(loc.getTime());
					sdf.setTimeZone(TimeZone.getDefault());
					point.put(sdf.format(d));
				}
			}
			return point;
		} catch (JSONException e) {
			IBMLogger.e("IBMPosition.getJSON", String.format(Messages.errorBuildingJSON,"position"),e);
			return null;
		}
	}
	
	/**
	 * @return The location for this position.
	 */
	public Location getLocation()
	{
		// Returns the internal Location rather than a copy, so changes made through it alter this
		// position's equality and hash.
		return loc;
	}

}
