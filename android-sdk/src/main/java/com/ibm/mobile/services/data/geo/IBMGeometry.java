/*
 * Common contract for geometries: a GeoJSON form and a type name.
 */
package com.ibm.mobile.services.data.geo;

import org.json.JSONObject;

/**
 * An interface for all geometries.
 *
 */
public interface IBMGeometry {
	public JSONObject toGeoJSON();
	public String getType();
}
