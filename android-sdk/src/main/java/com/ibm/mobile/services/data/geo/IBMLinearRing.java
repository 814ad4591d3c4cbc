/*
 * Adds closed-ring rules to a line. After the superclass constructor has filled positions, each
 * constructor requires at least four positions and a first position equal to the last.
 */
package com.ibm.mobile.services.data.geo;

import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An linear ring geometry. It is similar to a line, but its first and last
 * point must be the same.
 *
 */
public class IBMLinearRing extends IBMLineString {

	public IBMLinearRing(List<IBMPosition> positions) {
		super(positions);
		validateCoordinates();
	}

	public IBMLinearRing(JSONObject geoJSON) {
		super(geoJSON);
		validateCoordinates();
	}
	
	public IBMLinearRing(JSONArray fromJSON) 
	{
		super(fromJSON);
		validateCoordinates();
	}

	/**
	 * Equality of IBMPosition ignores time, so a closing point that differs from the first only in
	 * time still passes. The empty test runs before the size test only so that it gives its own
	 * message.
	 */
	private void validateCoordinates()  
	{
		if(positions.isEmpty()) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentWasEmpty, "positions"));
		}
		if(positions.size() < 4) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentNumPositions, "linear ring", 4));
		}
		if(!positions.get(0).equals(positions.get(positions.size()-1))) {
			throw new IllegalArgumentException(String.format(Messages.illegalArgumentNotEqual, "first", "last", "positions"));
		}
	}


}
