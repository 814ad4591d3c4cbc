package com.ibm.mobile.services.location.geo;

import android.location.Location;

import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPosition;
import com.ibm.mobile.services.location.internal.IBMLocationMessages;
import com.ibm.mobile.services.location.internal.geo.IBMAreaVisitor;

/**
 * A class to represent a circular {@link IBMArea}.
 */
public class IBMCircleArea implements IBMArea {

	private final IBMPosition center;
	private final double radius;

	/**
	 * Constructs a new {@link IBMCircleArea} object that represents a circular area.
	 * 
	 * @param center
	 *            the center of the circle
	 * @param radius
	 *            the radius of the circle in meters.
	 * 
	 * @throws IllegalArgumentException
	 *             if the center is null or the radius is negative.
	 */
	public IBMCircleArea(IBMPosition center, double radius) {
		if (center == null) {
			throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentWasNull, "center"));
		}

		if (radius < 0.0) {
			throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentMustBeNonNegativeFloat, "radius", radius));
		}

		this.center = center;
		this.radius = radius;
	}

	public IBMCircleArea(Location center, double radius) {
		this((center == null ? null : new IBMPosition(center)), radius);

	}

	public IBMCircleArea(IBMPoint center, double radius) {
		this((center == null ? null : center.getPosition()), radius);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		double result = 1;
		result = (prime * result) + (getCenter() == null ? 0 : getCenter().hashCode());
		result = (prime * result) + getRadius();
		return (int) result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IBMCircleArea other = (IBMCircleArea) obj;
		if (getCenter() == null) {
			if (other.getCenter() != null) {
				return false;
			}
		} else if (!getCenter().equals(other.getCenter())) {
			return false;
		}

		if (getRadius() != other.getRadius()) {
			return false;
		}

		return true;
	}

	@Override
	public Object accept(IBMAreaVisitor visitor) {
		return visitor.visitCircle(this);
	}

	/**
	 * @return the radius
	 */
	public double getRadius() {
		return this.radius;
	}

	/**
	 * @return the center
	 */
	public IBMPosition getCenter() {
		return this.center;
	}

}
