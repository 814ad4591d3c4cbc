package com.ibm.mobile.services.location.internal.geo;

import com.ibm.mobile.services.location.geo.IBMCircleArea;
import com.ibm.mobile.services.location.geo.IBMPolygonArea;

/**
 * Does its work on an {@link com.ibm.mobile.services.location.geo.IBMArea} by the kind of area.
 */
public interface IBMAreaVisitor {

	public Object visitCircle(IBMCircleArea circle);

	public Object visitPolygon(IBMPolygonArea polygon);
}
