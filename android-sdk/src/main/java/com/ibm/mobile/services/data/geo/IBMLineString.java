/*
 * Models a GeoJSON LineString as an ordered list of IBMPosition. It can be built from a GeoJSON
 * object, from a bare coordinate array or from a list of positions. Each constructor fills the
 * protected positions list once, so subclasses such as IBMLinearRing can check it after super
 * returns. toJSONPositionArray produces the coordinates, toGeoJSON wraps them with the type, and
 * IBMPolygon reuses the same array for each ring. Equality and hashing depend only on the
 * positions, in order.
 */
package com.ibm.mobile.services.data.geo;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A line geometry.
 *
 */
public class IBMLineString implements IBMGeometry {

	/**
	 * Protected so subclasses can validate it; the list-based constructor and getPositions both
	 * copy, so callers never hold this list itself.
	 */
	protected final List<IBMPosition> positions;
	
	/**
	 * Construct line from a JSON representation.
	 * 
	 * @param fromGeoJSON
	 *            JSONObject that represents object in geoJSON format.
	 */
	public IBMLineString(JSONObject fromGeoJSON) 
	{
		if(fromGeoJSON == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "fromGeoJSON"));
		}
		// Unlike the other two constructors, this one checks no minimum number of positions.
		JSONArray jsonPoints = fromGeoJSON.optJSONArray("coordinates");
		positions = new ArrayList<IBMPosition>();
		for (int i=0; i<jsonPoints.length(); i++) {
			// Entries that are not arrays are skipped without error, so the list can be shorter
			// than the input array.
			JSONArray point = jsonPoints.optJSONArray(i);
			if (point != null) {
				positions.add(new IBMPosition(point));
			}
		}
	}

	public IBMLineString(JSONArray fromJSON)
	{
		if(fromJSON == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "fromJSON"));
		}
		// A line needs at least two entries; an array with one entry throws here.
		if(fromJSON.length() < 2) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentNumPositions, "line", 2));
		}
		positions = new ArrayList<IBMPosition>();
		for (int i=0; i<fromJSON.length(); i++) {
			JSONArray point = fromJSON.optJSONArray(i);
			if (point != null) {
				positions.add(new IBMPosition(point));
			}
		}		
	}
	/**
	 * Construct line the list of positions. 
	 * @param positions
	 */
	public IBMLineString(List<IBMPosition> positions)
	{
		if(positions == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "positions"));
		}
		// Tested before the size check only so that an empty list gets the "was empty" message
		// rather than the count message.
		if(positions.isEmpty()) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasEmpty, "positions"));
		}
		if(positions.size() < 2) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentNumPositions, "line", 2));
		}
		
		// The copy keeps later changes to the caller's list from altering this line.
		this.positions = new ArrayList<IBMPosition>(positions);
	}

	/**
	 * Array of IBMPositions of the line object.
	 * 
	 * @return The positions of the line.
	 */
	public List<IBMPosition> getPositions() 
	{
		// The list is a new copy, but the IBMPosition elements are shared with this line.
		return new ArrayList<IBMPosition>(positions);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash comes only from the list, which matches equals.
		result = prime * result + ((positions == null) ? 0 : positions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an IBMLineString never equals an IBMLinearRing that has the same
		// positions.
		if (getClass() != obj.getClass())
			return false;
		IBMLineString other = (IBMLineString) obj;
		if (positions == null) {
			if (other.positions != null)
				return false;
		} else if (!positions.equals(other.positions))
			return false;
		return true;
	}

	/**
	 * @param idx
	 *            index for the position.
	 * @return The position at the given index.
	 */
	public IBMPosition getPosition(int idx) 
	{
		// Throws IndexOutOfBoundsException when idx is outside 0 to size minus 1.
		return positions.get(idx);
	}
	/**
	 * Get the JSONObject that is this line object in geoJSON format.
	 * 
	 * @return JSONObject that represents object in geoJSON format.
	 */
	public JSONObject toGeoJSON() 
	{
		try {
			JSONObject json = new JSONObject().put("type", "LineString");
			json.put("coordinates", toJSONPositionArray());
			return json;
		} catch (JSONException e) {
			IBMLogger.e("IBMLineString", String.format(Messages.errorBuildingJSON,"LineString"),e);
			// On failure callers get null rather than an exception, so they must check the result.
			return null;
		}
	}

	public JSONArray toJSONPositionArray()
	{
		// Each position becomes [lon,lat], [lon,lat,alt] or [lon,lat,alt,time] as
		// IBMPosition.getJSON decides, in line order.
		JSONArray coords = new JSONArray();
		for(IBMPosition pos: getPositions()) {
			coords.put(pos.getJSON());
		}
		return coords;
	}
	
	/**
	 * @return The type for this geometry.
	 */
	@Override
	public String getType() {
		return "LineString";
	}
}
