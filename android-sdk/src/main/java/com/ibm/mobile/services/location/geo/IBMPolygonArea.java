/*
 * Adapts a polygon into an area that a visitor can process: the constructors pass rings to the
 * polygon superclass, and accept routes the call to the visitor's polygon case.
 */
package com.ibm.mobile.services.location.geo;

import com.ibm.mobile.services.data.geo.IBMLinearRing;
import com.ibm.mobile.services.data.geo.IBMPolygon;
import com.ibm.mobile.services.location.internal.geo.IBMAreaVisitor;

import java.util.List;

/**
 * 
 * A class to represent a polygon {@link IBMArea}.
 */
public class IBMPolygonArea extends IBMPolygon implements IBMArea {

	public IBMPolygonArea(IBMPolygon polygon) {
		super(polygon == null ? null : polygon.getRings());
	}

	public IBMPolygonArea(List<IBMLinearRing> rings) {
		super(rings);
	}

	@Override
	public Object accept(IBMAreaVisitor visitor) {
		return visitor.visitPolygon(this);
	}

}
