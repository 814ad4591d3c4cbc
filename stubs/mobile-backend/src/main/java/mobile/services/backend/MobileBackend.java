/*
 * Stand-in for the mobile back end that the Android client SDK talks to: one small HTTP server on the loopback
 * interface, each of whose services is one handler under its own path. It serves the MAS user registration
 * (MasUsers) and the OAuth 2.0 authorization server (OAuthServer); every other service accepts a request that
 * carries a bearer token only when the authorization server issued that token. The port comes from the setting
 * mobile.backend.port (system property, then the MOBILE_BACKEND_PORT environment variable).
 */
package mobile.services.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class MobileBackend {

	public static final String PORT_PROPERTY = "mobile.backend.port";
	public static final String PORT_VARIABLE = "MOBILE_BACKEND_PORT";
	private static final int DEFAULT_PORT = 18107;

	private static final Logger LOG = Logger.getLogger(MobileBackend.class.getName());

	static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final OAuthServer oauth = new OAuthServer();
	private final FileSync fileSync = new FileSync();

	/**
	 * Starts the back end on the loopback interface.
	 */
	public MobileBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth2/", oauth);
		serve("/mas/", new MasUsers());
		serve("/data/", new DataObjects());
		serve("/ServletIBMCloudConnection/", fileSync);
		serve("/ServletIBMCloudStorage", fileSync);
		serve("/ServletIBMCloudKeyValue", fileSync);
		serve("/push/", new PushMetrics());
		// cloud code applications answer under their host's name, any other path
		serve("/", new CloudCode());
		server.setExecutor(executor);
		server.start();
		LOG.info("Mobile back end listening on http://localhost:" + port);
	}

	/**
	 * Adds a service of the back end under the path.
	 */
	private void serve(String path, HttpHandler service) {
		server.createContext(path, service).getFilters().add(oauth.bearerCheck());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		fileSync.stop();
	}

	/**
	 * @return the port from the settings
	 */
	public static int port() {
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null) {
			port = System.getenv(PORT_VARIABLE);
		}
		return port == null ? DEFAULT_PORT : Integer.parseInt(port);
	}

	public static void main(String[] args) throws IOException {
		new MobileBackend(port());
	}

	/**
	 * Answers with the JSON form of the value.
	 */
	static void reply(HttpExchange exchange, int status, Object value) throws IOException {
		byte[] body = JSON.writeValueAsBytes(value);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Decodes a query string or a form body; null gives no parameters.
	 */
	static Map<String, String> form(String encoded) {
		Map<String, String> parameters = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}
}
