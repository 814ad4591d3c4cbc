/*
 * Stand-in for the OAuth 2.0 authorization server of the mobile back end. Being a sign-in service, it is not rebuilt:
 * its authorization endpoint signs in every request, as the user named in the request's challenge response or else
 * as "guest", and redirects to the client's redirect URI with a one-time code. Its token endpoint trades that code,
 * for the client and redirect URI it was issued to, for a bearer token, which the back end's other services accept
 * until it expires.
 */
package mobile.services.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class OAuthServer implements HttpHandler {

	/** The user of the valid bearer token of the request that this thread handles */
	static final ThreadLocal<String> USER = new ThreadLocal<>();

	private static final long TOKEN_SECONDS = 3600;

	private static final String WWW_AUTHENTICATE = "Bearer realm=\"mobile-backend\", scope=\"mobile\"";

	private final SecureRandom random = new SecureRandom();

	/** The user each unused code was issued for, with its client and redirect URI */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();

	/** The user and expiry time of each token */
	private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/oauth2/authorize") && method.equals("GET")) {
			authorize(exchange);
		} else if (path.equals("/oauth2/token") && method.equals("POST")) {
			token(exchange);
		} else {
			MobileBackend.reply(exchange, 404, Map.of("error", "not_found"));
		}
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = MobileBackend.form(exchange.getRequestURI().getRawQuery());
		String clientId = query.get("client_id");
		String redirectUri = query.get("redirect_uri");
		if (!"code".equals(query.get("response_type"))) {
			MobileBackend.reply(exchange, 400, Map.of("error", "unsupported_response_type"));
			return;
		}
		if (clientId == null || redirectUri == null) {
			MobileBackend.reply(exchange, 400, Map.of("error", "invalid_request"));
			return;
		}
		String user = "guest";
		if (query.containsKey("challenge_response")) {
			JsonNode credentials = MobileBackend.JSON.readTree(query.get("challenge_response"));
			if (credentials.hasNonNull("username")) {
				user = credentials.get("username").asText();
			}
		}
		String code = secret();
		codes.put(code, new String[] { user, clientId, redirectUri });

		StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
		location.append("code=").append(code);
		if (query.containsKey("state")) {
			location.append("&state=").append(URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Location", location.toString());
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = MobileBackend.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"authorization_code".equals(form.get("grant_type"))) {
			MobileBackend.reply(exchange, 400, Map.of("error", "unsupported_grant_type"));
			return;
		}
		String[] grant = form.containsKey("code") ? codes.remove(form.get("code")) : null;
		if (grant == null || !grant[1].equals(form.get("client_id")) || !grant[2].equals(form.get("redirect_uri"))) {
			MobileBackend.reply(exchange, 400, Map.of("error", "invalid_grant"));
			return;
		}
		String token = secret();
		tokens.put(token, new Object[] { grant[0], System.currentTimeMillis() + TOKEN_SECONDS * 1000 });
		MobileBackend.reply(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS));
	}

	private String secret() {
		return new BigInteger(130, random).toString(32);
	}

	/**
	 * @return the user of the token, or null if it was not issued here or has expired
	 */
	String userOf(String token) {
		Object[] issued = tokens.get(token);
		return issued != null && (Long) issued[1] > System.currentTimeMillis() ? (String) issued[0] : null;
	}

	/**
	 * @return the check of a service's requests: one that carries a bearer token is turned away with a challenge
	 *         unless the token is valid, and then its user is set for the request
	 */
	Filter bearerCheck() {
		return new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization != null && authorization.startsWith("Bearer ")) {
					String user = userOf(authorization.substring("Bearer ".length()));
					if (user == null) {
						exchange.getResponseHeaders().set("WWW-Authenticate", WWW_AUTHENTICATE);
						MobileBackend.reply(exchange, 401, Map.of("error", "invalid_token"));
						return;
					}
					USER.set(user);
				}
				try {
					chain.doFilter(exchange);
				} finally {
					USER.remove();
				}
			}

			@Override
			public String description() {
				return "OAuth 2.0 bearer token check";
			}
		};
	}
}
