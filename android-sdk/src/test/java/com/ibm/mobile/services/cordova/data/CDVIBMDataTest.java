/*
 * Drives the Cordova data and query plugins the way JavaScript calls them: an action name, a JSON
 * argument array, and one result sent back per call. The single test follows one Book object
 * through create, update, query and delete. It checks its _meta fields and the answers to a query
 * made before initialization and to an unknown action.
 */
package com.ibm.mobile.services.cordova.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.data.DataTestBase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CDVIBMDataTest extends DataTestBase {

	/**
	 * Cordova's part: the callback context of one call from JavaScript, which keeps the plugin's answer.
	 */
	private static class Answer extends CallbackContext {
		/**
		 * The result is written before the latch counts down, so call can read it once await
		 * returns.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile PluginResult result;

		Answer() {
			super("callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
			done.countDown();
		}
	}

	/**
	 * The 30-second wait stops a plugin that never answers from hanging the test.
	 */
	private static PluginResult call(CordovaPlugin plugin, String action, String args) throws Exception {
		Answer answer = new Answer();
		plugin.execute(action, new JSONArray(args), answer);
		assertTrue("no answer", answer.done.await(30, TimeUnit.SECONDS));
		return answer.result;
	}

	private static String succeeded(PluginResult result) {
		// Status is compared as an ordinal because PluginResult keeps it as an int. The message
		// doubles as the failure text, so a failed call shows the plugin's error.
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		return result.getMessage();
	}

	@Test
	public void pluginsAnswerObjectsAndQueriesWithTheirJson() throws Exception {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL);
		CDVIBMData data = new CDVIBMData();
		CDVIBMQuery query = new CDVIBMQuery();
		// Before initializeService the query plugin answers with an ERROR status, not an
		// exception.
		PluginResult early = call(query, "queryForClass", "[\"Book\"]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), early.getStatus());
		assertEquals("Data Service is not initialized", early.getStrMessage());

		succeeded(call(data, "initializeService", "[]"));
		// createObject takes the class name and the attributes. A new object has version "1" and
		// equal createdAt and modifiedAt.
		JSONObject created = new JSONObject(succeeded(call(data, "createObject", "[\"Book\", {\"title\": \"Dune\", \"pages\": 412}]")));
		JSONObject meta = created.getJSONObject("_meta");
		assertEquals("Book", meta.getString("className"));
		assertEquals("1", meta.getString("version"));
		assertEquals(meta.getLong("createdAt"), meta.getLong("modifiedAt"));
		assertEquals(412, created.getJSONObject("attributes").getInt("pages"));

		created.getJSONObject("attributes").put("title", "Dune Messiah");
		// updateObject takes the whole object back, _meta included, and raises the version from
		// "1" to "2".
		JSONObject updated = new JSONObject(succeeded(call(data, "updateObject", "[" + created + "]")));
		assertEquals("2", updated.getJSONObject("_meta").getString("version"));

		JSONArray books = new JSONArray(succeeded(call(query, "queryForClass", "[\"Book\"]")));
		assertEquals(1, books.length());
		assertEquals("Dune Messiah", books.getJSONObject(0).getJSONObject("attributes").getString("title"));
		String byId = "[\"" + meta.getString("objectId") + "\"]";
		// queryForObjectId answers with an array even for a single id.
		JSONObject found = new JSONArray(succeeded(call(query, "queryForObjectId", byId))).getJSONObject(0).getJSONObject("_meta");
		assertEquals("2", found.getString("version"));
		assertEquals(updated.getJSONObject("_meta").getLong("modifiedAt"), found.getLong("modifiedAt"));

		JSONObject deleted = new JSONObject(succeeded(call(data, "deleteObject", "[" + updated + "]")));
		// The answer to a delete keeps only part of _meta: no attributes and no createdAt.
		assertFalse(deleted.has("attributes"));
		assertFalse(deleted.getJSONObject("_meta").has("createdAt"));
		// After the delete the same id query gives an empty array, not an error.
		assertEquals(0, new JSONArray(succeeded(call(query, "queryForObjectId", byId))).length());
		// Any action a plugin does not know is answered with this message.
		assertEquals("Invalid action specified", call(data, "dropObject", "[]").getStrMessage());
	}
}
