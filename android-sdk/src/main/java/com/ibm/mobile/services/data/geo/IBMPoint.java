/*
 * Models a GeoJSON Point: one IBMPosition, written as {"type":"Point","coordinates":[lon,lat]} in the
 * [lon,lat] order of IBMPosition.getJSON. Equality and hashing depend only on the position.
 */
package com.ibm.mobile.services.data.geo;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.internal.geo.LocationConstants;
import com.ibm.mobile.services.data.internal.utils.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point geometry.
 *
 */
public class IBMPoint implements IBMGeometry {

	private final IBMPosition position;

	/**
	 * Construct point from a JSON representation.
	 * 
	 * @param fromGeoJSON
	 *            JSONObject that represents object in geoJSON format.
	 */
	public IBMPoint(JSONObject fromGeoJSON)
	{
		if(fromGeoJSON == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "fromGeoJSON"));
		}
		JSONArray coordinates = fromGeoJSON.optJSONArray(LocationConstants.COORDINATES);
		if(coordinates == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, LocationConstants.COORDINATES));
		}
		position = new IBMPosition(coordinates);
	}

	/**
	 * Construct point at a position.
	 * @param position
	 */
	public IBMPoint(IBMPosition position)
	{
		if(position == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "position"));
		}
		this.position = position;
	}

	/**
	 * @return The position of the point.
	 */
	public IBMPosition getPosition()
	{
		return position;
	}

	@Override
	public int hashCode() {
		return position.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return position.equals(((IBMPoint) obj).position);
	}

	/**
	 * Get the JSONObject that is this point in geoJSON format.
	 * 
	 * @return JSONObject that represents object in geoJSON format.
	 */
	public JSONObject toGeoJSON()
	{
		try {
			return new JSONObject().put(LocationConstants.TYPE, getType()).put(LocationConstants.COORDINATES, position.getJSON());
		} catch (JSONException e) {
			IBMLogger.e("IBMPoint", String.format(Messages.errorBuildingJSON, "Point"), e);
			return null;
		}
	}

	/**
	 * @return The type for this geometry.
	 */
	@Override
	public String getType() {
		return LocationConstants.POINT;
	}
}
