/*
 * Holds the SDK's message texts as public static String fields grouped by feature area, so code
 * can refer to one shared text instead of repeating literals. Templates with positional specifiers
 * such as %1$s, %2$s or %1$d are filled by String.format: %1$ takes the first argument after the
 * template and %2$ the second. Fields without a specifier are complete sentences. Because the
 * fields are not final, an assignment replaces the text for every later reader in the process.
 */
package com.ibm.mobile.services.data.internal.utils;

/**
 * Messages externalized.
 */
public class Messages {

    /**
     * String.format(errorObjectNotFetched, "save") gives "Cannot run save on an object that has
     * not been fetched yet."; formatting it with no argument throws
     * MissingFormatArgumentException.
     */
    static public String errorObjectNotFetched   = "Cannot run %1$s on an object that has not been fetched yet.";

    // Object Manager Messages
    static public String errorObjectDeleted      = "Cannot run %1$s on deleted object.";
    static public String errorObjectDuplicateId  = "%1$s: Found an existing object for this object Id but different object found.";
    static public String errorObjectNoId         = "%1$s: No objectid is currently set.";
    /**
     * The %1$s before the colon is filled with whatever context is passed first, e.g. "fetch"
     * gives "fetch: Object not found in cache."
     */
    static public String errorObjectNotInCache   = "%1$s: Object not found in cache.";

    // Object and children Messages
    static public String errorObjectInvalidPayload = "PelmerixObject: Misformed payload: %1$s.";
    static public String errorObjectNoClassName    = "PelmerixObject: No class type specified: %1$s.";
    static public String errorObjectNoObjectid     = "PelmerixObject: objectid not specified (%1$s).";
    static public String errorObjectNoVersion      = "PelmerixObject: version not specified (%1$s).";
    static public String errorObjectNoAttributes   = "PelmerixObject: attributes not specified (%1$s).";
    /**
     * Needs two arguments; with "a" and "b" the tail reads "(a --> b)". The "(classname)" text is
     * literal and is not substituted.
     */
    static public String errorObjectImmutableChange = "PelmerixObject: (classname) Immutable field being changed (%1$s --> %2$s).";

    // Query Messages
    static public String errorOneCondition       = "The key (%1$s) already has a condition associated with it. Overwriting previous condition.";
    /**
     * Contains no specifier, so it is already final text and can go straight to a method such as
     * Logging.error(tag, message), which does no formatting.
     */
    static public String errorQueryMissing       = "Must specify a query.";

    // Request Queue Messages
    static public String errorInvalidRequest     = "Invalid request in queries queue.";
    static public String errorDuplicateRequest   = "Request already in queue.";
    static public String errorPendingLoginRequest = "Other Login or Logout Request already pending.";
    static public String errorActionCreateMessage = "Unable to create message for action.";
    /**
     * Arguments must be passed in specifier order, context first and request type second;
     * String.format ignores any arguments beyond the two it uses.
     */
    static public String errorUnknownRequest     = "%1$s: Internal Error: Unknown request type of %2$s.";
    static public String errorNoPendingActions   = "No Pending Action for object in the queue.";
    static public String errorNoUnknownStatus    = "%1$s: Unexpected status of %2$s.";

    // Message Queue Messages
    static public String errorMessageInQueue     = "Message already in queue.";
    /**
     * As with the other templates prefixed by %1$s, the first argument becomes the leading label
     * before the colon.
     */
    static public String errorMessageNoreply     = "%1$s: Unable to handle non-reply messages at this time.";

    // Action Messages
    static public String errorSaveNoVersion      = "%1$s: Save on object without a version.";

    // User Messages
    static public String errorCurrentUser        = "Already have a current user.  Cannot signup until current user logs out.";
    static public String errorBadPayload         = "Internal Error: %1$s received a good status but bad payload.";
    static public String errorNoLoginUser        = "No current user to logout.";
    static public String errorLoginCurrentUser   = "Already have a current user.";
    static public String errorLoginMissing       = "Must specify a username and password.";
    /**
     * Plain text with no '%', so String.format on it would return it unchanged.
     */
    static public String errorSignupMissing      = "Must specify a username, password and email.";
    static public String errorSignupFirst        = "User not found, signup first.";

    // PelmerixClient Messages
    static public String errorUnknownService     = "Unknown service %1$s.";
    static public String warningExceptionOnResponse = "Unexpected exception occured during";
    static public String invalidPassword_ = "Invalid password.";

    // Http Response Codes
    static public String httpResponseCode      = "Http Response Code: %1$d";

    // Dataserviceobject
    static public String errorSubclassMissingRequiredAnnotation  = "Subclasses of Dataserviceobject must be annotated with Dataserviceclassname";

    // DataService
    static public String errorGetObject          = "Unable to retrieve object associated with key '%1$s.'";
    /**
     * Unlike its neighbours, the closing quote here follows the argument with no period, e.g.
     * "Unable to retrieve keys associated with object 'x'".
     */
    static public String errorAllKeys            = "Unable to retrieve keys associated with object '%1$s'";
    static public String errorSetObject          = "Unable to set object associated with key '%1$s.'";
    static public String errorRegisteringSpecialization = "Unable to register Dataserviceobject specialization.";

    // PelmerixHTTP
    static public String errorRequestOnResponseHandler = "Connection or response was null";
    static public String errorHeloFailed = "Error on Helo. This may mean there's a communication issue with the service or the application id was rejected by MAM.";
    /**
     * %1$d accepts only integral arguments such as Integer or Long; passing a String throws
     * IllegalFormatConversionException.
     */
    static public String errorRejectedRequest = "Server rejected request with status code %1$d";
    static public String infoExpectedTimeout     = "Receiving Connection Timedout.";
    static public String warningUnexpectedTimeout = "Sender connection timed out. There may be an issue communicating with the server.";
    static public String errorFullSenderQueue       = "Send queue is full. This likely indicates a very large number of requests have been made in a short period of time.";
    static public String errorNoAppId            = "No applicationid provided in configuration.";
    /**
     * Single quotes are ordinary characters in format strings, so with "timeout" the result is
     * "Error reading 'timeout' parameter."
     */
    static public String errorReadingEndpointParam = "Error reading '%1$s' parameter.";
    static public String infoNoNewContent        = "No new content from the server.";
    static public String warningUnexpectedNoContent = "Server unexpectedly responded with no content.";

    public static String errorGetRelation = "Unable to get relation associated with key '%1$s/'";

    /**
     * A complete sentence with no specifier, usable without formatting.
     */
    public static String error_local_store_not_initialized = "MBaaS Local Sqlite Store is not initialized.";

    public static String error_object_type_now_allowed = "MBaaS JSON Serialization Error for the  Object:  '%1$s'";

    /**
     * Takes one argument naming the object; with "Item" it yields "MBaaS JSON De-Serialization
     * Error for the  Object:  'Item'", keeping the doubled spaces from the template.
     */
    public static String error_object_cannot_be_desialized = "MBaaS JSON De-Serialization Error for the  Object:  '%1$s'";
}
