/*
 * Maps an error number to its English message through a fixed array indexed by that number, where
 * unused numbers hold null.
 */
package com.ibm.mobile.services.data.internal.nls;

/**
 * The messages of the file and key-value errors, by number.
 */
public final class ResBundle {

	private static final String[] MESSAGES = {
		null,
		"The client manager is not connected.",
		"The live sync thread is not running.",
		null,
		"Connect parameters are missing or invalid: a user id, an application id and a host URL are needed.",
		"The storage provider is not connected.",
		"File not found:",
		null,
		"The request could not be built.",
		"No response to the request.",
		"Malformed file identifier.",
		"The file identifier belongs to another user:",
		"The file identifier belongs to another application:",
		"The file identifier belongs to another storage type:",
		"The file identifier has no path.",
		"IBMFileSync: no application id is configured.",
		"IBMFileSync was not initialized. Please call IBMFileSync.initializeService().",
	};

	private ResBundle() {
	}

	/**
	 * @param id The message's number
	 * @return The message
	 */
	public static String getString(int id) {
		// Numbers at or below zero, past the array's end, or at a null slot give "Error " plus the
		// number: for example 3 and 20 both fall back, to "Error 3" and "Error 20".
		return id > 0 && id < MESSAGES.length && MESSAGES[id] != null ? MESSAGES[id] : "Error " + id;
	}
}
