/*
 * Holds the templates for internal log and error text, each as a public static String field. Most
 * templates use positional placeholders such as %1$s and %2$d and are meant for String.format, for
 * example through the Logging helpers. Callers must pass the arguments in the order, number and
 * types the placeholders require. The fields are not final, so code could reassign them at
 * runtime.
 */
package com.ibm.mobile.services.data.internal.utils;

/**
 * Internal log messages. These messages are used to log events that occur.
 * 
 * 
 */
public class Messages {

	/* Error Objects */
	public static String errorObjectNotFetched = "Cannot run %1$s on an object that has not been fetched yet.";
	/**
	 * Takes one argument, the name of the operation that was attempted.
	 */
	public static String errorObjectDeleted = "Cannot run %1$s on deleted object.";
	/**
	 * Like the templates that follow it, %1$s here is a prefix that names the caller.
	 */
	public static String errorObjectDuplicateId = "%1$s: Found an existing object for this object Id but different object found.";
	public static String errorObjectNoId = "%1$s: No objectid is currently set.";
	public static String errorObjectNotInCache = "%1$s: Object not found in cache.";
	/**
	 * String.format(errorObjectInvalidPayload, "x") yields "IBMDataObject: Misformed payload: x.".
	 */
	public static String errorObjectInvalidPayload = "IBMDataObject: Misformed payload: %1$s.";
	public static String errorObjectNoClassName = "IBMDataObject: No class type specified: %1$s.";
	public static String errorObjectNoObjectid = "IBMDataObject: objectid not specified (%1$s).";
	public static String errorObjectNoVersion = "IBMDataObject: version not specified (%1$s).";
	public static String errorObjectNoAttributes = "IBMDataObject: attributes not specified (%1$s).";
	/**
	 * Takes two arguments, the old value and then the new value, rendered as "old --> new".
	 */
	public static String errorObjectImmutableChange = "IBMDataObject: (classname) Immutable field being changed (%1$s --> %2$s).";

	/* Objects */
	public static String errorOneCondition = "The key (%1$s) already has a condition associated with it. Overwriting previous condition.";

	/* Queries */
	public static String errorQueryMissing = "A query must be specified.";

	/* Send Requests */
	public static String errorInvalidRequest = "Invalid request in queries queue.";
	public static String errorDuplicateRequest = "Request already in queue.";
	public static String errorPendingIBMLoggerinRequest = "Other IBMLoggerin or IBMLoggerout Request already pending.";
	public static String errorActionCreateMessage = "Unable to create message for action.";
	/**
	 * Takes the caller's name as %1$s and the unrecognised request type as %2$s.
	 */
	public static String errorUnknownRequest = "%1$s: Internal Error: Unknown request type of %2$s.";
	public static String errorNoPendingActions = "No Pending Action for object in the queue.";
	/**
	 * Takes the caller's name as %1$s and the status that was received as %2$s.
	 */
	public static String errorNoUnknownStatus = "%1$s: Unexpected status of %2$s.";
	public static String errorMessageInQueue = "Message already in queue.";
	public static String errorMessageNoreply = "%1$s: Unable to handle non-reply messages at this time.";

	/* Object Save */
	public static String errorSaveNoVersion = "%1$s: Save on object without a version.";

	/* Signup */
	public static String errorCurrentUser = "Already have a current user.  Cannot signup until current user IBMLoggers out.";

	/* Bad Response */
	public static String errorBadPayload = "Internal Error: %1$s received a good status but bad payload.";

	/* IBMLoggerin */
	public static String errorNoIBMLoggerinUser = "No current user to IBMLoggerout.";
	public static String errorIBMLoggerinCurrentUser = "Already have a current user.";
	public static String errorIBMLoggerinMissing = "Must specify a username and password.";

	public static String errorSignupMissing = "Must specify a username, password and email.";
	public static String errorSignupFirst = "User not found, signup first.";
	/* IODatastore */
	public static String errorUnknownService = "Unknown service %1$s.";
	/**
	 * Has no placeholder and no trailing punctuation, so the caller must append the context.
	 */
	public static String warningExceptionOnResponse = "Unexpected exception occured during";
	public static String invalidPassword_ = "Invalid password.";
	/**
	 * %1$d needs an integral argument: 404 gives "Http Response Code: 404", and a String argument
	 * makes String.format throw IllegalFormatConversionException.
	 */
	public static String httpResponseCode = "Http Response Code: %1$d";

	// IBMDataObject and IBMDataObjectSpecialization errors
	public static String errorSubclassMissingRequiredAnnotation = "Subclasses of IBMDataObject must be annotated with a classname";
	/**
	 * The period is inside the closing quote, so key "name" gives "Unable to retrieve object
	 * associated with key 'name.'".
	 */
	public static String errorGetObject = "Unable to retrieve object associated with key '%1$s.'";
	public static String errorAllKeys = "Unable to retrieve keys associated with object '%1$s'";
	public static String errorSetObject = "Unable to set object associated with key '%1$s.'";
	/**
	 * Takes one argument, the offending key, which appears inside the quotes.
	 */
	public static String errorSetObjectInvalidCharacters = "'%1$s' cannot contain dots '.' or spaces ' '.";
	public static String errorRegisteringSpecialization = "Unable to register IBMDataObject specialization.";

	// Network and Connection
	public static String errorRequestOnResponseHandler = "Connection or response was null";
	public static String errorHeloFailed = "An error occured on service communication initialization.";
	/**
	 * %1$d must be given the integer status code.
	 */
	public static String errorRejectedRequest = "Server rejected request for with status code %1$d";
	public static String infoExpectedTimeout = "Receiving Connection Timedout.";
	public static String warningUnexpectedTimeout = "Sender connection timed out. There may be an issue communicating with the server.";
	/**
	 * Has no placeholders, so it can be logged without formatting.
	 */
	public static String errorFullSenderQueue = "Send queue is full. This likely indicates a very large number of requests have been made in a short period of time.";

	// applicationid missing
	public static String errorNoAppId = "No applicationid provided in configuration.";

	// Error reading endpoint parameters
	public static String errorReadingEndpointParam = "Error reading '%1$s' parameter.";
	public static String infoNoNewContent = "No new content from the server.";
	public static String warningUnexpectedNoContent = "Server unexpectedly responded with no content.";
	// IBMDataObject and IBMDataObjectSpecialization errors
	public static String errorGetRelation = "Unable to get relation associated with key '%1$s/'";
	
	
	/**
	 * Has no placeholder.
	 */
	public static String errorLocalStoreNotInitialized = "IBMData Local Sqlite Store is not initialized.";
	/**
	 * Takes one argument, a description of the object that could not be serialized.
	 */
	public static String errorObjectTypeNotAllowed = "IBMData JSON Serialization Error for the  Object:  '%1$s'";
	public static String errorObjectCannotBeDeserialized = "IBMData JSON De-Serialization Error for the  Object:  '%1$s'";
	
	// IBMDataGeometry messages
	public static String errorInvalidGeometry = "Invalid geometry: %1$s.";
	public static String errorBuildingJSON = "Error building %1$s JSON.";
	/**
	 * Takes one argument, the name of the parameter that was null.
	 */
	public static String illegalArgumentWasNull = "%1$s cannot be a null value.";
	public static String illegalArgumentWasEmpty = "%1$s cannot be empty.";
	/**
	 * Takes a name and an integer count: ("coordinates", 2) gives "coordinates must contain at
	 * least 2 positions.".
	 */
	public static String illegalArgumentNumPositions = "%1$s must contain at least %2$d positions.";
	/**
	 * Takes three string arguments in order, and the third follows the second directly.
	 */
	public static String illegalArgumentNotEqual = "%1$s and %2$s %3$s must be equal.";
	/**
	 * %2$f needs a float or double and prints six decimals by default, so -1.5 renders as
	 * "-1.500000".
	 */
	public static String illegalArgumentMustBeNonNegativeFloat = "%1$s must not be negative, value was %2$f.";
	/**
	 * The heading is printed with %1$f, so 360.0 gives "... was 360.000000.".
	 */
	public static String illegalArgumentInvalidHeading = "The heading must conform to: 0 <= heading < 360, was %1$f.";
}
