/*
 * Stand-in for the object data service of the mobile back end (/data): the message channel that the data SDK talks
 * over. GET /data/helo opens a session for the application in x-appid and names it in the x-mbaastoken header,
 * which every answer of the session carries; POST /data/httpio takes a message, does its work and queues the reply,
 * which the long poll GET /data/httpio hands out (204 when none comes in time). A message's header names the method
 * (update, delete, query, count), its payload the object or the predicate, and its header stack the client's
 * environment, which the reply carries back. Objects are kept in memory by application, with their class, version,
 * dates, attributes and relations: an update of an older version is a conflict, one of a deleted object is answered
 * "deleted".
 */
package mobile.services.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class DataObjects implements HttpHandler {

	private static final String TOKEN = "x-mbaastoken";

	/** How long a poll waits for a reply */
	private static final long POLL_SECONDS = 2;

	/** The application and the replies not yet polled of each session, by token */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	/** The objects of each application */
	private final Map<String, Store> stores = new ConcurrentHashMap<>();

	private static class Session {
		final String application;
		final BlockingQueue<JsonNode> replies = new LinkedBlockingQueue<>();

		Session(String application) {
			this.application = application;
		}
	}

	/** One application's objects by id, and the ids in each relation ("objectId/name") */
	private static class Store {
		final Map<String, ObjectNode> objects = new LinkedHashMap<>();
		final Map<String, Set<String>> relations = new LinkedHashMap<>();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/data/helo") && method.equals("GET")) {
			helo(exchange);
			return;
		}
		if (!path.equals("/data/httpio")) {
			MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
			return;
		}
		String token = exchange.getRequestHeaders().getFirst(TOKEN);
		Session session = token == null ? null : sessions.get(token);
		if (session == null) {
			MobileBackend.reply(exchange, 401, Map.of("message", "No session: GET /data/helo first"));
			return;
		}
		exchange.getResponseHeaders().set(TOKEN, token);
		if (method.equals("POST")) {
			JsonNode message = MobileBackend.JSON.readTree(exchange.getRequestBody());
			session.replies.add(answer(stores.computeIfAbsent(session.application, a -> new Store()), message));
			MobileBackend.reply(exchange, 200, Map.of());
		} else if (method.equals("GET")) {
			JsonNode reply;
			try {
				reply = session.replies.poll(POLL_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				reply = null;
			}
			if (reply == null) {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else {
				MobileBackend.reply(exchange, 200, reply);
			}
		} else {
			MobileBackend.reply(exchange, 405, Map.of("message", "The channel takes GET and POST"));
		}
	}

	private void helo(HttpExchange exchange) throws IOException {
		String application = exchange.getRequestHeaders().getFirst("x-appid");
		if (application == null || application.isEmpty() || exchange.getRequestHeaders().getFirst("x-appkey") == null) {
			MobileBackend.reply(exchange, 400, Map.of("message", "x-appid and x-appkey are needed"));
			return;
		}
		// a client that comes back with its token keeps its session and the replies waiting in it
		String token = exchange.getRequestHeaders().getFirst(TOKEN);
		if (token == null || !sessions.containsKey(token)) {
			token = UUID.randomUUID().toString();
			sessions.put(token, new Session(application));
		}
		exchange.getResponseHeaders().set(TOKEN, token);
		MobileBackend.reply(exchange, 200, Map.of());
	}

	/**
	 * @return the reply to the message: its status and payload, with the message's header and header stack
	 */
	private JsonNode answer(Store store, JsonNode message) {
		ObjectNode reply = MobileBackend.JSON.createObjectNode();
		reply.set("header", message.path("header"));
		reply.set("headerstack", message.path("headerstack"));
		String method = message.path("header").path("closure").path("method").asText();
		JsonNode payload = message.path("payload");
		try {
			synchronized (store) {
				switch (method) {
				case "update":
					reply.set("payload", update(store, payload));
					break;
				case "delete":
					delete(store, payload.path("objectId").asText());
					reply.set("payload", MobileBackend.JSON.createObjectNode().put("status", "success"));
					break;
				case "query":
					ArrayNode found = reply.putObject("payload").put("status", "success").putArray("object");
					for (ObjectNode object : store.objects.values()) {
						if (matches(store, object, payload.path("predicate"))) {
							found.add(object);
						}
					}
					break;
				case "count":
					int count = 0;
					for (ObjectNode object : store.objects.values()) {
						count += matches(store, object, payload.path("predicate")) ? 1 : 0;
					}
					reply.putObject("payload").put("status", "success").putObject("object").put("count", count);
					break;
				default:
					throw new IllegalArgumentException("Unknown method " + method);
				}
			}
			reply.put("status", 200);
		} catch (IllegalArgumentException e) {
			reply.put("status", 400);
			reply.putObject("payload").put("message", e.getMessage());
		}
		return reply;
	}

	/**
	 * Creates the object (version "null"), or applies the updates to its stored version; an older version is a
	 * conflict, answered with the stored object, and an object that is gone is answered "deleted".
	 */
	private JsonNode update(Store store, JsonNode payload) {
		String id = required(payload, "objectId");
		String version = payload.path("version").asText("null");
		ObjectNode object = store.objects.get(id);
		ObjectNode result = MobileBackend.JSON.createObjectNode();
		if (object == null && !version.equals("null")) {
			return result.put("status", "deleted");
		}
		if (object != null && !version.equals(object.path("version").asText())) {
			result.put("status", "conflict").set("object", object);
			return result;
		}
		if (object == null) {
			object = MobileBackend.JSON.createObjectNode();
			object.put("className", required(payload, "className")).put("objectId", id).put("version", "0");
			object.set("createdAt", payload.has("createdAt") ? payload.get("createdAt") : payload.get("modifiedAt"));
			object.putObject("attributes");
			store.objects.put(id, object);
		}
		object.put("version", String.valueOf(Long.parseLong(object.path("version").asText()) + 1));
		if (payload.has("modifiedAt")) {
			object.set("modifiedAt", payload.get("modifiedAt"));
		}
		if (payload.path("updates").isObject()) {
			((ObjectNode) object.get("attributes")).setAll((ObjectNode) payload.get("updates").deepCopy());
		}
		Iterator<Map.Entry<String, JsonNode>> relations = payload.path("relationupdates").fields();
		while (relations.hasNext()) {
			Map.Entry<String, JsonNode> relation = relations.next();
			Set<String> targets = store.relations.computeIfAbsent(id + "/" + relation.getKey(), k -> new LinkedHashSet<>());
			relation.getValue().path("add").forEach(target -> targets.add(target.asText()));
			relation.getValue().path("remove").forEach(target -> targets.remove(target.asText()));
		}
		result.put("status", "success").set("object", object);
		return result;
	}

	private void delete(Store store, String id) {
		store.objects.remove(id);
		store.relations.keySet().removeIf(key -> key.startsWith(id + "/"));
		store.relations.values().forEach(targets -> targets.remove(id));
	}

	/**
	 * A predicate is an object whose fields must all hold: "objectId", "className", "attributes.{key}" (equal
	 * values), "$and" (an array of predicates) and "@to" (the objects in a relation: {"from":{"objectId"},
	 * "relation":{"name"}}).
	 */
	private boolean matches(Store store, ObjectNode object, JsonNode predicate) {
		if (!predicate.isObject()) {
			throw new IllegalArgumentException("No predicate");
		}
		Iterator<Map.Entry<String, JsonNode>> fields = predicate.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			String key = field.getKey();
			JsonNode value = field.getValue();
			boolean holds;
			if (key.equals("$and")) {
				holds = true;
				for (JsonNode condition : value) {
					holds &= matches(store, object, condition);
				}
			} else if (key.equals("@to")) {
				Set<String> targets = store.relations.get(value.path("from").path("objectId").asText() + "/"
						+ value.path("relation").path("name").asText());
				holds = targets != null && targets.contains(object.get("objectId").asText());
			} else if (key.equals("objectId") || key.equals("className")) {
				holds = object.get(key).asText().equals(value.asText());
			} else if (key.startsWith("attributes.")) {
				holds = same(object.get("attributes").get(key.substring("attributes.".length())), value);
			} else {
				throw new IllegalArgumentException("Unknown predicate " + key);
			}
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(JsonNode stored, JsonNode value) {
		if (stored == null) {
			return false;
		}
		if (stored.isNumber() && value.isNumber()) {
			return stored.decimalValue().compareTo(value.decimalValue()) == 0;
		}
		return stored.equals(value);
	}

	private static String required(JsonNode payload, String field) {
		if (!payload.path(field).isTextual()) {
			throw new IllegalArgumentException("No " + field);
		}
		return payload.get(field).asText();
	}
}
