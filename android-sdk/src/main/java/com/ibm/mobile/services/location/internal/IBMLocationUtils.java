package com.ibm.mobile.services.location.internal;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.geo.IBMGeometry;
import com.ibm.mobile.services.data.geo.IBMLineString;
import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPolygon;
import com.ibm.mobile.services.data.internal.geo.LocationConstants;

import org.json.JSONObject;

public class IBMLocationUtils {

	private static final String TAG = "IBMLocation";

	/**
	 * @param geoJSON
	 *            a geometry in GeoJSON format.
	 * @return the geometry, or null (logged) if its type is not a Point, LineString or Polygon.
	 */
	public static IBMGeometry getGeometryFromJSON(JSONObject geoJSON) {
		String type = geoJSON.optString(LocationConstants.TYPE);
		if (LocationConstants.POLYGON.equals(type)) {
			return new IBMPolygon(geoJSON);
		}
		if (LocationConstants.POINT.equals(type)) {
			return new IBMPoint(geoJSON);
		}
		if (LocationConstants.LINESTRING.equals(type)) {
			return new IBMLineString(geoJSON);
		}
		error(String.format(IBMLocationMessages.errorInvalidGeometry, type), null);
		return null;
	}

	public static void error(String message, Throwable t) {
		IBMLogger.e(TAG, message, t);
	}
}
