/*
 * Shared field names and geometry type values used to describe location data.
 */
package com.ibm.mobile.services.data.internal.geo;

public interface LocationConstants {
	
	/* GeoLocation types */
	String TYPE = "type";
	String COORDINATES = "coordinates";
	String POLYGON = "Polygon";
	String LINESTRING = "LineString";
	String POINT = "Point";

}
