package com.ibm.mobile.analytics.server;

import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test base: once per test class, the web app (005's web.xml, classes from the test class path) runs in
 * Jetty on a free loopback port at /ralsalor-analytics-service, on an Elasticsearch node whose data
 * folder (setting datapath, under target) is emptied first. The node is in this JVM, so a test reads
 * what was stored through {@link #client()}.
 */
public abstract class AnalyticsServerTestBase {

	protected static final String INDEX = "ralsalor";
	protected static final String CONTEXT = "/ralsalor-analytics-service";

	protected static Server server;
	/** http://127.0.0.1:port/ralsalor-analytics-service/data */
	protected static String base;

	/** A response: status, body, headers. */
	public static class Reply {
		public int status;
		public String body;
		public Map<String, List<String>> headers;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		FileUtils.deleteDirectory(new File(System.getProperty("datapath")));
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT);
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + CONTEXT + "/data";
		// the first use of the index creates it with its mappings
		NodeManager.getClient(INDEX);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected static Client client() {
		return NodeManager.getClient(INDEX);
	}

	/**
	 * @param path the path after .../data
	 * @param headers header names and values, in turn
	 */
	protected static Reply send(String method, String path, byte[] body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		reply.headers = connection.getHeaderFields();
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		reply.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return reply;
	}

	protected static Reply get(String path, String... headers) throws IOException {
		return send("GET", path, null, headers);
	}

	protected static Reply post(String path, String body, String... headers) throws IOException {
		return send("POST", path, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	/**
	 * Waits (up to 20 s) until the index holds at least the number of documents of the type that match the
	 * query; events are stored by the SDK's own thread.
	 * @return the number it holds
	 */
	protected static long awaitCount(String type, QueryBuilder query, long expected) throws InterruptedException {
		return awaitCount(INDEX, query, expected, type);
	}

	/**
	 * {@link #awaitCount(String, QueryBuilder, long)} in another index, over the types given (none: every type).
	 */
	protected static long awaitCount(String index, QueryBuilder query, long expected, String... types) throws InterruptedException {
		long count = 0;
		long end = System.currentTimeMillis() + 20000;
		do {
			client().admin().indices().prepareRefresh(index).get();
			count = client().prepareCount(index).setTypes(types).setQuery(query).get().getCount();
			if (count < expected) {
				Thread.sleep(200);
			}
		} while (count < expected && System.currentTimeMillis() < end);
		return count;
	}

	/** The stored documents of the type that match the query. */
	protected static SearchHit[] search(String type, QueryBuilder query) {
		client().admin().indices().prepareRefresh(INDEX).get();
		return client().prepareSearch(INDEX).setTypes(type).setQuery(query).setSize(100).get().getHits().getHits();
	}
}
