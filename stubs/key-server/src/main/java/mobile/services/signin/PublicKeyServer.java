/*
 * Stand-in for the sign-in service's public key endpoint: serves the RSA public key that checks the tokens the
 * service signs, at <url>/authorization/v1/publickey as {"kty":"RSA","n":...,"e":...} (base64url of the
 * big-endian two's-complement bytes), on loopback.
 */
package mobile.services.signin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PublicKeyServer {

	private final HttpServer server;
	private volatile RSAPublicKey publicKey;

	/**
	 * Starts serving the key on a free loopback port.
	 */
	public PublicKeyServer(RSAPublicKey publicKey) throws IOException {
		this.publicKey = publicKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/authorization/v1/publickey", this::servePublicKey);
		server.start();
	}

	/**
	 * @return the base url of the service, the value of the interceptor's publicKeyServerUrl setting
	 */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/**
	 * Changes the key, as when the service renews its key pair.
	 */
	public void setPublicKey(RSAPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void stop() {
		server.stop(0);
	}

	private void servePublicKey(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		RSAPublicKey key = publicKey;
		String json = "{\"kty\":\"RSA\",\"n\":\"" + base64.encodeToString(key.getModulus().toByteArray()) + "\",\"e\":\""
				+ base64.encodeToString(key.getPublicExponent().toByteArray()) + "\"}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
