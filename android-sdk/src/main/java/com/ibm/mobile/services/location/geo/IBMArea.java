package com.ibm.mobile.services.location.geo;

import com.ibm.mobile.services.location.internal.geo.IBMAreaVisitor;

/**
 * An area on the map: an {@link IBMCircleArea} or an {@link IBMPolygonArea}.
 */
public interface IBMArea {

	/**
	 * @param visitor
	 *            the visitor to hand this area to, by its kind.
	 * @return what the visitor gives for this area.
	 */
	public Object accept(IBMAreaVisitor visitor);
}
