/*
 * Stand-in for a cloud code application of the mobile back end (a plain app, as the apps that developers deploy
 * there are their own): any request to /{host}/v1/apps/{appId}/{route} is answered with what it held: the host,
 * application, route, method and query, its headers (named in lower case) and its body (as JSON when it was sent
 * as JSON).
 */
package mobile.services.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CloudCode implements HttpHandler {

	private static final Pattern ROUTE = Pattern.compile("/([^/]+)/v1/apps/([^/]+)/(.*)");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher path = ROUTE.matcher(exchange.getRequestURI().getPath());
		if (!path.matches()) {
			MobileBackend.reply(exchange, 404, Map.of("message", "Not found"));
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("host", path.group(1));
		answer.put("application", path.group(2));
		answer.put("route", path.group(3));
		answer.put("method", exchange.getRequestMethod());
		answer.put("query", exchange.getRequestURI().getQuery());
		Map<String, String> headers = new TreeMap<>();
		exchange.getRequestHeaders()
				.forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT), String.join(", ", values)));
		answer.put("headers", headers);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		try {
			answer.put("body", type != null && type.startsWith("application/json") ? MobileBackend.JSON.readTree(body) : body);
		} catch (JsonProcessingException e) {
			MobileBackend.reply(exchange, 400, Map.of("message", "The body is no JSON"));
			return;
		}
		MobileBackend.reply(exchange, 200, answer);
	}
}
