/*
 * Stand-in for the metrics of the mobile back end's push service. POST /push/v1/apps/{appId}/metrics/user/{deviceId}
 * takes a batch {"appKey", "events": [{"action", "value", "timeStamp"}, ...]} from a device of the application and
 * stores its events; a batch whose appKey is not the application's, or that has no events, is refused. GET on the
 * same path gives the events stored for the device, oldest first.
 */
package mobile.services.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PushMetrics implements HttpHandler {

	private static final Pattern METRICS = Pattern.compile("/push/v1/apps/([^/]+)/metrics/user/([^/]+)");

	/** The stored events, by application and device */
	private final Map<String, List<JsonNode>> events = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher path = METRICS.matcher(exchange.getRequestURI().getPath());
		if (!path.matches()) {
			MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
			return;
		}
		String application = path.group(1);
		String device = application + "/" + path.group(2);
		if (exchange.getRequestMethod().equals("GET")) {
			MobileBackend.reply(exchange, 200, Map.of("events", events.getOrDefault(device, List.of())));
		} else if (exchange.getRequestMethod().equals("POST")) {
			JsonNode batch;
			try {
				batch = MobileBackend.JSON.readTree(exchange.getRequestBody());
			} catch (JsonProcessingException e) {
				MobileBackend.reply(exchange, 400, Map.of("message", "The batch is no JSON"));
				return;
			}
			if (!application.equals(batch.path("appKey").asText()) || batch.path("events").size() == 0) {
				MobileBackend.reply(exchange, 400, Map.of("message", "The batch needs the application's appKey and events"));
				return;
			}
			List<JsonNode> stored = events.computeIfAbsent(device, key -> new CopyOnWriteArrayList<>());
			batch.get("events").forEach(stored::add);
			MobileBackend.reply(exchange, 201, Map.of("stored", batch.get("events").size()));
		} else {
			MobileBackend.reply(exchange, 405, Map.of("message", "Metrics are sent with POST"));
		}
	}
}
