/*
 * Checks that a webhook action, read with Jackson from the JSON the console sends, posts its alert
 * notification to its URL with its custom header and Basic credentials. A LoopbackReceiver records
 * the POST so its body can be compared with the notification's own JSON form.
 */
package com.ibm.mobile.analytics.sdk.model.alert;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.LoopbackReceiver;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;

import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class WebHookTest {

	@Test
	public void postsTheNotificationToItsUrl() throws Exception {
		LoopbackReceiver receiver = new LoopbackReceiver();
		// Non-GET requests get this status, so the webhook's POST is answered with 200.
		receiver.status = 200;
		try {
			// the actions of an alert definition as the console sends them
			Map<String, Action> actions = new ObjectMapper().readValue("{\"myId0\":{\"description\":\"description of webhook\","
					+ "\"headers\":{\"custom-header\":\"custom-value\"},\"id\":\"myId0\",\"username\":\"user\",\"authType\":\"BASIC\","
					+ "\"type\":\"webhook\",\"password\":\"pass\",\"url\":\"" + receiver.url("/url/to/post") + "\"}}",
					new TypeReference<Map<String, Action>>() {});
			AlertDefinition alert = new AlertDefinition();
			alert.setId("alert1");
			alert.setActions(actions);
			AlertNotification notification = new AlertNotification();
			notification.setAlert(alert);
			notification.setTimestamp(new Date());
			notification.setOffenders(Collections.singletonMap("app 1.0", 3.0));

			// execute sends the POST; await(1) below waits up to ten seconds for it and returns
			// null if none came.
			actions.get("myId0").execute(notification);

			LoopbackReceiver.Request post = receiver.await(1);
			assertEquals("POST /url/to/post", post.method + " " + post.path);
			assertEquals("custom-value", post.headers.getFirst("custom-header"));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), post.headers.getFirst("Authorization"));
			JSONObject body = JSONObject.parse(post.body);
			// The body must equal the whole notification as JSON, the alert and its actions
			// included.
			assertEquals(notification.toJSONObject(), body);
			// stored alert definitions keep the kind of each action
			JSONObject storedAction = (JSONObject) ((JSONObject) ((JSONObject) body.get("alert")).get("actions")).get("myId0");
			assertEquals("webhook", storedAction.get("type"));
		} finally {
			// Stopped in finally so that a failed assertion still releases the receiver's port.
			receiver.stop();
		}
	}
}
