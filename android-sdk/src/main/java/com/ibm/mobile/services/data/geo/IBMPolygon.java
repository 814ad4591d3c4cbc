/*
 * Models a GeoJSON Polygon as a non-empty list of IBMLinearRing, with the first ring treated as
 * the outer boundary. The GeoJSON constructor builds each ring from one coordinate array, so ring
 * validation failures come out of it as IllegalArgumentException. toGeoJSON writes each ring's
 * position array in order under "coordinates". Equality and hashing compare the ring lists in
 * order.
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
 * Object to represent a polygon.
 *
 */
public class IBMPolygon implements IBMGeometry {

	/**
	 * The list constructor copies the caller's list, so the caller's later changes to that
	 * list do not show up in this polygon.
	 */
	private final List<IBMLinearRing> rings;
	
	public IBMPolygon(JSONObject fromGeoJSON) 
	{
		JSONArray jsonPolygon = fromGeoJSON.optJSONArray("coordinates");
		if(jsonPolygon == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "coordinates"));
		}
		if(jsonPolygon.length() < 1) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasEmpty, "coordinates"));
		}
		
		rings = new ArrayList<IBMLinearRing>(jsonPolygon.length());
		for (int i=0; i<jsonPolygon.length(); i++) {
			// A non-array entry gives null, and the IBMLinearRing array constructor rejects null
			// with IllegalArgumentException.
			rings.add(new IBMLinearRing(jsonPolygon.optJSONArray(i)));
		}
	}

	
	/**
	 * Construct a polygon object from a list of line rings. The first ring can be
	 * construed as the external boundary and others as the internal holes. 
	 * @param rings
	 */
	public IBMPolygon(List<IBMLinearRing> rings)
	{
		if(rings == null) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasNull, "rings"));
		}
		if(rings.isEmpty()) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasEmpty, "rings"));
		}
		
		this.rings = new ArrayList<IBMLinearRing>(rings);
	}

	/**
	 * Get the list of linear ring boundaries.
	 * 
	 * @return The list of rings.
	 */
	public List<IBMLinearRing> getRings() {
		// Returns a copy, so adding or removing rings through it leaves the polygon unchanged.
		return new ArrayList<IBMLinearRing>(rings);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rings == null) ? 0 : rings.hashCode());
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
		IBMPolygon other = (IBMPolygon) obj;
		if (rings == null) {
			if (other.rings != null)
				return false;
		} else if (!rings.equals(other.rings))
			return false;
		return true;
	}
	
	/**
	 * @return The outer ring of this polygon.
	 */
	public IBMLinearRing getOuterRing()
	{
		// Both constructors reject an empty ring list, so index 0 always exists.
		return this.rings.get(0);
	}
	
	public JSONObject toGeoJSON() 
	{
		try {
			JSONObject json = new JSONObject().put("type", "Polygon");
			JSONArray coords = new JSONArray();
			// Ring order is kept, so the outer ring is written first.
			for(IBMLinearRing ring: getRings()) {
				coords.put(ring.toJSONPositionArray());
			}			
			json.put("coordinates", coords);
			return json;
		} catch (JSONException e) {
			IBMLogger.e("IBMPolygon", String.format(Messages.errorBuildingJSON,"polygon"),e);
			// Returns null on failure, as IBMLineString.toGeoJSON does.
			return null;
		}
	}

	/**
	 * @return The type of this geometry.
	 */
	@Override
	public String getType() {
		return "Polygon";
	}

}
