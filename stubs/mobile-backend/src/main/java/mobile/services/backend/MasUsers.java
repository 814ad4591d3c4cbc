/*
 * Stand-in for the MAS user registration of the mobile back end: POST /mas/v1/apps/{appId}/users registers the user
 * that the request's security token identifies, and the device that the request comes from, and answers with their
 * uuids, the same ones each time. The token of an outside sign-in service (IBM-Security-Token with
 * IBM-Security-Provider) is taken as it is, as those services are not rebuilt; a bearer token stands for the user who
 * signed in at the OAuthServer.
 */
package mobile.services.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MasUsers implements HttpHandler {

	private static final Pattern USERS = Pattern.compile("/mas/v1/apps/([^/]+)/users/?");

	/** The uuid of each registered user and device, by application */
	private final Map<String, String> uuids = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher path = USERS.matcher(exchange.getRequestURI().getPath());
		if (!path.matches()) {
			MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
			return;
		}
		if (!exchange.getRequestMethod().equals("POST")) {
			MobileBackend.reply(exchange, 405, Map.of("message", "Users are registered with POST"));
			return;
		}
		String application = path.group(1);
		Headers headers = exchange.getRequestHeaders();
		String user = OAuthServer.USER.get();
		if (user == null) {
			String provider = headers.getFirst("IBM-Security-Provider");
			String token = headers.getFirst("IBM-Security-Token");
			if (provider == null || provider.isEmpty() || token == null || token.isEmpty()) {
				MobileBackend.reply(exchange, 401, Map.of("message", "No security token"));
				return;
			}
			user = provider + ":" + token;
		}
		Map<String, Object> registration = new LinkedHashMap<>();
		registration.put("user", Map.of("uuid", uuid(application + "/user/" + user)));
		String device = headers.getFirst("IBM-Device-ID");
		if (device != null) {
			registration.put("device", Map.of("uuid", uuid(application + "/device/" + device)));
		}
		MobileBackend.reply(exchange, 200, registration);
	}

	private String uuid(String key) {
		return uuids.computeIfAbsent(key, k -> UUID.randomUUID().toString());
	}
}
