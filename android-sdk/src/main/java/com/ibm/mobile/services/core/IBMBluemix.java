/*
 * A static entry point whose initialize method checks that the app holds every permission in
 * requiredPermissions, then sets up IBMBluemixConfig and records a singleton. Every other public
 * method hands straight off to IBMBluemixConfig.getInstance(). The only state kept here is the
 * static instance, which becomes non-null only at the end of a fully successful initialize. A
 * failed attempt leaves it null, so the next call starts over from the permission check. The
 * delegating methods do not check whether initialize has run.
 */
package com.ibm.mobile.services.core;

import android.content.Context;
import android.content.pm.PackageManager;

import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMBluemixException;
import com.ibm.mobile.services.core.internal.IBMLogger;

/**
 * The Class IBMBluemix.
 * 
 * The main SDK class.
 * 
 * Contains the <i>initialize</i> method which has to be called before the rest
 * of the SDK is used. It also has the class methods to retrieve
 * <i>version</i>, <i>CurrentUser</i> and <i>CurrentDevice</i>.
 */
public final class IBMBluemix {

	/**
	 * The Enum IBMSecurityProvider.
	 * 
	 */
	public static enum IBMSecurityProvider {
		GOOGLE, // Google login.
		RALSALOR // IBM Ralsalor.
	}

	/** Class TAG for logging purposes. */
	private static final String TAG = IBMBluemix.class.getName();

	/** Static instance of IBMBluemix. */
	private static IBMBluemix instance;

	/** Required application permissions. */
	private static String[] requiredPermissions = { android.Manifest.permission.INTERNET,
			android.Manifest.permission.ACCESS_WIFI_STATE };

	/**
	 * Private constructor for IBMBluemix. It can only be accessed internally by
	 * the SDK. External users must call initialize to initiate a instance.
	 */
	private IBMBluemix() {
	}

	/**
	 * Clear the current user from memory, replacing it with an anonymous user.
	 * This is used as part of a logout or switch user flow often paired with
	 * {@linkplain #setSecurityToken(IBMSecurityProvider, String) setSecurityToken}.
	 *
	 * @return Task<IBMCurrentUser> - a task that is run in the background that
	 * when complete will be provide with new anonymous user instance.
	 */
	public static Task<IBMCurrentUser> clearSecurityToken() {
		// Hands the work to the configuration singleton and returns its Task unchanged, so any
		// wait for the anonymous user happens through that Task.
		return IBMBluemixConfig.getInstance().clearSecurityToken();
	}

	/**
	 * Obtain device information for the current device.
	 * 
	 * @return {@link IBMCurrentDevice} representing the properties and
	 * capabilities of this device
	 */
	public static IBMCurrentDevice getCurrentDevice() {
		// No initialization check is made here; whatever IBMBluemixConfig.getInstance() gives back
		// is used directly.
		return IBMBluemixConfig.getInstance().getCurrentDevice();
	}

	/**
	 * Obtain user information for the current User.
	 *
	 * @return {@link IBMCurrentUser} representing the current user
	 */
	public static IBMCurrentUser getCurrentUser() {
		return IBMBluemixConfig.getInstance().getCurrentUser();
	}

	/**
	 * Return the version of the Bluemix SDK in use.
	 * 
	 * @return the version of the Bluemix SDK
	 */
	public static String getVersion() {
		// The same config.getVersion() value is written into the success log during initialize.
		return IBMBluemixConfig.getInstance().getVersion();
	}

	/**
	 * Initialize the SDK to enable subsequent interactions with the target
	 * Bluemix environment. A singleton instance is created and cached in the
	 * application. Calls after a successful initialization make no changes.
	 * 
	 * @param context
	 *            - the application context.
	 * @param appId
	 *            - the application ID
	 * @param appSecret
	 *            - the application secret known only to your app and Bluemix.
	 *            <b>Important:</b> this secret - regardless of obfuscation
	 *            techniques within the app - can eventually be discovered and
	 *            thus you should only use this value for mobile application
	 *            identification and not to secure any app communication.
	 * @param appRoute
	 *            - the application route
	 * @exception IBMBluemixException
	 *                This exception is raised when a problem has occured while
	 *                attempting to initialize the SDK
	 */
	public static synchronized void initialize(final Context context, final String appId, final String appSecret,
			final String appRoute) {
		// Initialize the Bluemix instance when the first (and only) time is
		// called.
		if (instance != null) {
			// Repeat calls are ignored even when they pass a different appId, secret or route; the
			// settings from the first successful call stay in force.
			final String message = "IBMBluemix SDK initialization previously completed. No changes were made.";
			IBMLogger.d(TAG, message);
		} else {
			// Create a local copy of the instance and assign to the static
			// singleton
			// variable once it has been successfully initialized.
			final IBMBluemix tempInstance = new IBMBluemix();
			// Any failure in this block lands in the catch below, including a NullPointerException
			// if context is null.
			try {
				// Verify the essential permissions are present in the
				// application manifest.
				for (String permission : IBMBluemix.requiredPermissions) {
					// Each permission is checked in array order, so the first one missing decides
					// which name appears in the error.
					final int res = context.checkCallingOrSelfPermission(permission);
					if (res != PackageManager.PERMISSION_GRANTED) {
						final String errorMessage = "Require permission not found. Please edit the AndroidManifest.xml and add the '"
								+ permission + "'";
						IBMLogger.e(TAG, errorMessage);
						// This exception is caught by the enclosing catch and rethrown unchanged,
						// so callers see code 1066 rather than the generic code 46 wrapper.
						throw new IBMBluemixException(1066, errorMessage);
					}
				}

			} catch (Throwable t) {
				IBMBluemix.instance = null; // ensure a fresh instance can be
											// created
				final String message = "IBMBluemix SDK initialization failed with unexpected error while inspecting permissions: "
						+ t.getLocalizedMessage();
				// The throwable is logged with its stack trace. An IBMBluemixException then passes
				// through as is, and anything else is wrapped with code 46.
				IBMLogger.e(TAG, message, t);

				// pass on internal exception as is or wrap as bluemix exception
				if (t instanceof IBMBluemixException)
					throw (IBMBluemixException) t;
				else
					throw new IBMBluemixException(46, t);
			}
			// Reached only when every required permission is granted; tempInstance is still
			// unpublished at this point.
			try {
				// Set up the configuration for the application.
				IBMBluemixConfig.initializeConfiguration(tempInstance, context, appId, appSecret, appRoute);
				final IBMBluemixConfig config = IBMBluemixConfig.getInstance();

				// Building string after configuration is set-up to retrieve the
				// version.
				final StringBuffer initMessageBuffer = new StringBuffer();
				// getSimpleName() gives "IBMBluemix", so the log reads "IBMBluemix SDK
				// initialization successful." followed by lines for the SDK version, the target
				// from getBaaSUrl() and the applicationId.
				initMessageBuffer.append(tempInstance.getClass().getSimpleName())
						.append(" SDK initialization successful.\n").append(tempInstance.getClass().getSimpleName())
						.append(" SDK Version: ").append(config.getVersion()).append("\nBlueMix Target: ")
						.append(config.getBaaSUrl()).append("\napplicationId: ").append(config.getApplicationId());
				// The instance is assigned only after this log call, so an exception while
				// building or writing the message also leaves the SDK uninitialized.
				IBMLogger.i(TAG, initMessageBuffer.toString());

				// initialization was successful - lock in this instance
				IBMBluemix.instance = tempInstance;

			} catch (Throwable t) {
				// Reached if configuration setup or the success log throws. Nothing
				// initializeConfiguration did before failing is rolled back here.
				IBMBluemix.instance = null; // ensure a fresh instance can be
											// created
				final String message = "IBMBluemix SDK failed to initialize. " + t.getLocalizedMessage();
				// Unlike the permission catch, this call logs only the message without the
				// throwable; the rethrow rules are the same.
				IBMLogger.e(TAG, message);

				// pass on internal exception as is or wrap as bluemix exception
				if (t instanceof IBMBluemixException)
					throw (IBMBluemixException) t;
				else
					throw new IBMBluemixException(46, t);
			}
		}
	}

	/**
	 * Sets the security token. This is a general purpose mechanism to provide
	 * the SDK with credentials sufficient to access the secured runtime
	 * context.
	 * 
	 * @param provider
	 *            - the security provider that issued the token
	 * @param token
	 *            - the security token
	 * @return Task<IBMCurrentUser> - a task that is run in the background that
	 * when complete will be provide with new user instance.
	 */
	public static Task<IBMCurrentUser> setSecurityToken(final IBMSecurityProvider provider, final String token) {
		// The provider and token are passed through without checks, so a null in either goes
		// straight to IBMBluemixConfig.
		return IBMBluemixConfig.getInstance().setSecurityToken(provider, token);
	}

}
