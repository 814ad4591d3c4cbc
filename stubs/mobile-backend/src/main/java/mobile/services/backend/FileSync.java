/*
 * Stand-in for the file and key-value sync services of the mobile back end. A client connects
 * (POST /ServletIBMCloudConnection/connect, a form of storagetype, userid, appid and params) and is given a client id,
 * which its later requests carry, and the host and port of the live-sync MQTT broker, a Moquette broker on the
 * loopback interface (setting mobile.backend.mqtt.port, or MOBILE_BACKEND_MQTT_PORT: any free port when unset, no
 * broker when "off"). /ServletIBMCloudStorage lists the metadata of the connected user's files (GET type=metadatas),
 * sends a file's contents with its metadata in the x-metadata header (GET type=file), stores an uploaded one (a
 * multipart POST of clientid, params and file) and deletes one (DELETE); /ServletIBMCloudKeyValue lists
 * (GET type=keyvalues), sets (POST) and deletes (DELETE) key-values, answering each in the x-keyvalue header. Files are
 * kept in memory by user, application and storage type, key-values by user and application; a deleted one stays as a
 * deletion that later syncs see. Each change is published to the broker on {userid}/{appid}/{clientid}/files/ or
 * KeyValues/ notifyClientChange or notifyClientDelete, as UTF-16 JSON, for the user's other clients.
 */
package mobile.services.backend;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

class FileSync implements HttpHandler {

	public static final String MQTT_PORT_PROPERTY = "mobile.backend.mqtt.port";
	public static final String MQTT_PORT_VARIABLE = "MOBILE_BACKEND_MQTT_PORT";

	private static final Logger LOG = Logger.getLogger(FileSync.class.getName());

	/** Header values are ASCII */
	private static final ObjectWriter HEADER_JSON = MobileBackend.JSON.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII);

	/** The client id that the back end publishes as */
	private static final String PUBLISHER = "mobile-backend";

	/** The live-sync broker, or null, and its port */
	private final Server broker;
	private final int mqttPort;

	/** The user, application and storage type of each connected client, by client id */
	private final Map<String, String[]> clients = new ConcurrentHashMap<>();

	/** The files of each user, application and storage type by path: their metadata, and their contents */
	private final Map<String, Map<String, ObjectNode>> metadatas = new HashMap<>();
	private final Map<String, byte[]> contents = new HashMap<>();

	/** The key-values of each user and application, by key */
	private final Map<String, Map<String, ObjectNode>> keyValues = new HashMap<>();

	/**
	 * Starts the broker, unless the settings say there is none.
	 */
	FileSync() throws IOException {
		String port = System.getProperty(MQTT_PORT_PROPERTY, System.getenv(MQTT_PORT_VARIABLE));
		if ("off".equals(port)) {
			broker = null;
			mqttPort = 0;
			return;
		}
		if (port == null) {
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = String.valueOf(free.getLocalPort());
			}
		}
		Properties settings = new Properties();
		settings.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
		settings.setProperty("port", port);
		settings.setProperty("websocket_port", "disabled");
		settings.setProperty("allow_anonymous", "true");
		settings.setProperty("persistence_enabled", "false");
		settings.setProperty("telemetry_enabled", "false");
		settings.setProperty("immediate_buffer_flush", "true");
		broker = new Server();
		broker.startServer(new MemoryConfig(settings));
		mqttPort = Integer.parseInt(port);
		LOG.info("Live-sync MQTT broker listening on " + settings.getProperty("host") + ":" + port);
	}

	void stop() {
		if (broker != null) {
			broker.stopServer();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> parameters;
		byte[] file = null;
		if (method.equals("POST")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parameters = new HashMap<>();
				file = multipart(type, body, parameters);
			} else {
				parameters = MobileBackend.form(new String(body, StandardCharsets.UTF_8));
			}
		} else {
			parameters = MobileBackend.form(exchange.getRequestURI().getRawQuery());
		}

		if (path.startsWith("/ServletIBMCloudConnection/") && method.equals("POST")) {
			connection(exchange, path.substring(path.lastIndexOf('/') + 1), parameters);
			return;
		}
		String[] client = clients.get(String.valueOf(parameters.get("clientid")));
		if (client == null) {
			MobileBackend.reply(exchange, 403, Map.of("message", "Unknown client: connect first"));
			return;
		}
		JsonNode params = parameters.containsKey("params") ? MobileBackend.JSON.readTree(parameters.get("params")) : null;
		synchronized (this) {
			if (path.equals("/ServletIBMCloudStorage")) {
				storage(exchange, method, client, parameters.get("clientid"), parameters.get("type"), params, file);
			} else if (path.equals("/ServletIBMCloudKeyValue")) {
				keyValue(exchange, method, client, parameters.get("clientid"), parameters.get("type"), params);
			} else {
				MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
			}
		}
	}

	private void connection(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
		if (action.equals("connect")) {
			String storage = form.get("storagetype");
			String user = form.get("userid");
			String application = form.get("appid");
			if (storage == null || storage.isEmpty() || user == null || user.isEmpty() || application == null || application.isEmpty()) {
				MobileBackend.reply(exchange, 400, Map.of("message", "storagetype, userid and appid are needed"));
				return;
			}
			String clientId = UUID.randomUUID().toString().replace("-", "");
			clients.put(clientId, new String[] { user, application, storage });
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("clientId", clientId);
			if (broker != null) {
				reply.put("MQTTHOST", InetAddress.getLoopbackAddress().getHostAddress());
				reply.put("MQTTPORT", mqttPort);
			}
			MobileBackend.reply(exchange, 200, reply);
		} else if (action.equals("disconnect")) {
			if (clients.remove(String.valueOf(form.get("clientid"))) == null) {
				MobileBackend.reply(exchange, 404, Map.of("message", "Unknown client"));
			} else {
				MobileBackend.reply(exchange, 200, Map.of());
			}
		} else {
			MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
		}
	}

	private void storage(HttpExchange exchange, String method, String[] client, String clientId, String type, JsonNode params,
			byte[] file) throws IOException {
		String owner = client[0] + "/" + client[1] + "/" + client[2];
		Map<String, ObjectNode> files = metadatas.computeIfAbsent(owner, o -> new LinkedHashMap<>());
		if (method.equals("GET") && "metadatas".equals(type)) {
			MobileBackend.reply(exchange, 200, files.values());
			return;
		}
		String path = params == null ? "" : params.path("path").asText();
		if (path.isEmpty()) {
			MobileBackend.reply(exchange, 400, Map.of("message", "The file's params and path are needed"));
			return;
		}
		ObjectNode metadata = files.get(path);
		boolean found = metadata != null && metadata.path("deleted").asLong() == 0;
		if (method.equals("GET") && "file".equals(type)) {
			if (!found) {
				MobileBackend.reply(exchange, 404, Map.of("message", "No file " + path));
				return;
			}
			byte[] body = contents.get(owner + "/" + path);
			exchange.getResponseHeaders().set("x-metadata", HEADER_JSON.writeValueAsString(metadata));
			exchange.getResponseHeaders().set("Content-Type", metadata.path("contenttype").asText());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			return;
		}
		long now = System.currentTimeMillis();
		if (method.equals("POST") && file != null) {
			ObjectNode stored = MobileBackend.JSON.createObjectNode();
			stored.put("path", path);
			stored.put("created", found ? metadata.path("created").asLong() : now);
			stored.put("modified", now);
			stored.put("deleted", 0L);
			stored.put("hash", hash(file));
			stored.put("version", String.valueOf(metadata == null ? 1 : metadata.path("version").asLong() + 1));
			stored.put("size", file.length);
			stored.put("contenttype", params.path("contenttype").asText("application/octet-stream"));
			files.put(path, stored);
			contents.put(owner + "/" + path, file);
			answer(exchange, "x-metadata", stored);
			publish(client, clientId, "files/notifyClientChange", files(client, stored));
		} else if (method.equals("DELETE")) {
			if (!found) {
				MobileBackend.reply(exchange, 404, Map.of("message", "No file " + path));
				return;
			}
			metadata.put("deleted", now);
			metadata.put("modified", now);
			metadata.put("version", String.valueOf(metadata.path("version").asLong() + 1));
			contents.remove(owner + "/" + path);
			answer(exchange, "x-metadata", metadata);
			publish(client, clientId, "files/notifyClientDelete", files(client, metadata));
		} else {
			MobileBackend.reply(exchange, 400, Map.of("message", "Unknown storage request"));
		}
	}

	private void keyValue(HttpExchange exchange, String method, String[] client, String clientId, String type, JsonNode params)
			throws IOException {
		Map<String, ObjectNode> values = keyValues.computeIfAbsent(client[0] + "/" + client[1], o -> new LinkedHashMap<>());
		if (method.equals("GET") && "keyvalues".equals(type)) {
			MobileBackend.reply(exchange, 200, values.values());
			return;
		}
		String key = params == null ? "" : params.path("key").asText();
		if (key.isEmpty()) {
			MobileBackend.reply(exchange, 400, Map.of("message", "The key-value's params and key are needed"));
			return;
		}
		ObjectNode keyValue = values.get(key);
		boolean found = keyValue != null && keyValue.path("deleted").asLong() == 0;
		long now = System.currentTimeMillis();
		if (method.equals("POST")) {
			ObjectNode stored = MobileBackend.JSON.createObjectNode();
			stored.put("key", key);
			stored.set("value", params.get("value"));
			stored.put("created", found ? keyValue.path("created").asLong() : now);
			stored.put("modified", now);
			stored.put("deleted", 0L);
			values.put(key, stored);
			answer(exchange, "x-keyvalue", stored);
			publish(client, clientId, "KeyValues/notifyClientChange", MobileBackend.JSON.createArrayNode().add(stored));
		} else if (method.equals("DELETE")) {
			if (!found) {
				MobileBackend.reply(exchange, 404, Map.of("message", "No key " + key));
				return;
			}
			keyValue.remove("value");
			keyValue.put("deleted", now);
			keyValue.put("modified", now);
			answer(exchange, "x-keyvalue", keyValue);
			publish(client, clientId, "KeyValues/notifyClientDelete", MobileBackend.JSON.createArrayNode().add(keyValue));
		} else {
			MobileBackend.reply(exchange, 400, Map.of("message", "Unknown key-value request"));
		}
	}

	/**
	 * Answers with the value in a header, and no body.
	 */
	private static void answer(HttpExchange exchange, String header, JsonNode value) throws IOException {
		exchange.getResponseHeaders().set(header, HEADER_JSON.writeValueAsString(value));
		MobileBackend.reply(exchange, 200, Map.of());
	}

	private static ObjectNode files(String[] client, ObjectNode metadata) {
		ObjectNode message = MobileBackend.JSON.createObjectNode().put("storagetype", client[2]);
		ArrayNode files = message.putArray("files");
		files.add(metadata);
		return message;
	}

	/**
	 * Tells the user's other clients of a change made by a client.
	 */
	private void publish(String[] client, String clientId, String subject, JsonNode payload) throws IOException {
		if (broker == null) {
			return;
		}
		String topic = client[0] + "/" + client[1] + "/" + clientId + "/" + subject;
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
				.payload(Unpooled.copiedBuffer(MobileBackend.JSON.writeValueAsString(payload).getBytes(StandardCharsets.UTF_16)))
				.build(), PUBLISHER);
	}

	/**
	 * @return the MD5 of the contents in hexadecimal, "" for none, as clients compute it
	 */
	private static String hash(byte[] contents) {
		if (contents.length == 0) {
			return "";
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(contents)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a multipart/form-data body: its text parts go into the parameters.
	 *
	 * @return the contents of the part named file, or null
	 */
	private static byte[] multipart(String contentType, byte[] body, Map<String, String> parameters) {
		String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 keeps one char a byte
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0 || !part.endsWith("\r\n")) {
				continue;
			}
			String headers = part.substring(0, end);
			String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
			byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (name.equals("file")) {
				file = value;
			} else {
				parameters.put(name, new String(value, StandardCharsets.UTF_8));
			}
		}
		return file;
	}
}
