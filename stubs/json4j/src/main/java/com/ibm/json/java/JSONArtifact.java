/*
 * Stand-in for the JSON4J library's JSONArtifact: the common type of JSONObject and JSONArray.
 */
package com.ibm.json.java;

import java.io.IOException;

public interface JSONArtifact {

	/** Compact JSON text. */
	String serialize() throws IOException;

	/** JSON text, indented when verbose is true. */
	String serialize(boolean verbose) throws IOException;
}
