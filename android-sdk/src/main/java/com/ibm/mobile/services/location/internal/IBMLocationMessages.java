/*
 * Holds the format templates that the location code passes to String.format when it builds
 * exception, log and error texts. In each template, %N$ picks the Nth argument by position, and
 * the letter after it fixes that argument's type: s takes any value as text, d needs an integer
 * and f a floating-point number. A wrong argument type makes String.format throw
 * IllegalFormatConversionException.
 */
package com.ibm.mobile.services.location.internal;

public class IBMLocationMessages {

	/**
	 * Error messages
	 */

	public static String errorInvalidJSON = "Invalid JSON payload: %1$s.";

	public static String errorNotGeoJSONFeature = "Invalid JSON, payload must be a GeoJSON Feature object";

	public static String errorInvalidGeometry = "Invalid geometry: %1$s.";

	public static String errorSecurityHandling = "Security handling failed.";

	public static String errorResponseType = "Server response was not of type: %1$s.";

	public static String errorParsingCollectionMember = "Unable to parse a returned %1$s, ignoring.";

	public static String errorIdRequired = "ID field is required for get by id.";

	public static String errorBuildingJSON = "Error building %1$s JSON.";

	public static String errorInvalidType = "Invalid type specified: %1$s. ";

	public static String errorLocationNotInitialized = "IBMLocation was not initialized.  Please call IBMLocation.initializeService().";

	public static String infoRequestInvoked = "Sending request to the Location server. Method : %1$s, Request URL : %2$s.";

	/**
	 * Takes four arguments in order: two texts, then an integer, then a text.
	 */
	public static String infoResponseReceived = "Received response from the Location server. Method : %1$s, Request URL : %2$s, Response = %3$d %4$s.";

	public static String errorRequestFailed = "Failed to send request, reason: %1$s.";

	/**
	 * The circle area's constructor fills this with "center", giving "center cannot be a null
	 * value."
	 */
	public static String illegalArgumentWasNull = "%1$s cannot be a null value.";

	public static String illegalArgumentWasEmpty = "%1$s cannot be an empty %2$s.";

	public static String illegalArgumentNumCoordinates = "%1$s must contain at least %2$d coordinates.";

	public static String illegalArgumentNotEqual = "%1$s and %2$s %3$s must be equal.";

	public static String illegalArgumentMustBeNonNegativeInt = "%1$s must not be negative, value was %2$d.";

	/**
	 * The value is printed with %f's default six decimals, so a radius of -2.5 yields "radius must
	 * not be negative, value was -2.500000." in a locale that uses a decimal point.
	 */
	public static String illegalArgumentMustBeNonNegativeFloat = "%1$s must not be negative, value was %2$f.";

	public static String illegalArgumentMustBePositiveInt = "%1$s must be a positive integer, value was %2$d.";

	public static String illegalArgumentInvalidHeading = "heading must conform to: 0 <= heading < 360, was %1$f.";

	public static String illegalArgumentUnrecognizedTrigger = "Unrecognized Trigger: %1$s.";

	public static String illegalArgumentDoesNotExist = "%1$s does not exist.";

	/**
	 * The point-of-interest setObject fills this with the key and a type's simple name, for
	 * example "name" and "String".
	 */
	public static String illegalArgumentReservedKey = "%1$s is a reserved key and must be of type %2$s.";

	/**
	 * Takes the width first and the radius second, both floating-point; the two string literals
	 * join into one template.
	 */
	public static String arithmeticExceptionIllegalBufferZone = "bufferedZoneWidth (%1$f) is negative "
			+ "and its absolute value is larger than the circle's radius (%2$f).";

	public static String wifiErrorDisabled = "The WiFi on the device is turned off.";

	public static String wifiErrorStartScanFailed = "The device failed to start scanning. It is recommended that you retry after a few seconds";

	public static String wifiErrorPermission = "There is a permissions problem.";

	/**
	 * Assertion Failure Messages
	 */

	public static String assertionErrorInvalidEnum = "Invalid enum: %1$s.";

	public static String errorResourceNotFound = "Failed to find resource %1$s.";

	public static String errorCouldNotDelete = "Could not delete %1$s: %2$s.";

	public static String errorCouldNotLock = "Could not lock the %1$s: %2$s.";

}
