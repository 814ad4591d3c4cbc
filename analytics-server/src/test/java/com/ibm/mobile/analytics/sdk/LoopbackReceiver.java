package com.ibm.mobile.analytics.sdk;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Test helper: an HTTP server on the loopback address that keeps every request. It answers a GET with
 * 200 and the body set for it, any other request with the status set for it and no body.
 */
public class LoopbackReceiver {

	public static class Request {
		public String method;
		public String path;
		public Headers headers;
		public String body;
	}

	public final List<Request> requests = new ArrayList<Request>();
	public volatile int status = 201;
	public volatile String responseBody = "";
	private final HttpServer server;

	public LoopbackReceiver() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().toString();
			request.headers = exchange.getRequestHeaders();
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(request.headers.getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			request.body = IOUtils.toString(in, StandardCharsets.UTF_8);
			if ("GET".equals(request.method)) {
				byte[] response = responseBody.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, response.length);
				exchange.getResponseBody().write(response);
			} else {
				exchange.sendResponseHeaders(status, -1);
			}
			exchange.close();
			synchronized (this) {
				requests.add(request);
				notifyAll();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Waits for the request of the given number (counted from 1). */
	public synchronized Request await(int number) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (requests.size() < number && System.currentTimeMillis() < end) {
			wait(100);
		}
		return requests.size() < number ? null : requests.get(number - 1);
	}

	public void stop() {
		server.stop(0);
	}
}
