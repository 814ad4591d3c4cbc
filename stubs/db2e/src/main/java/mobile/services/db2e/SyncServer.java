/*
 * Stand-in for the DB2 Everyplace Sync Server: on the loopback interface, GET /isync with a user's basic
 * credentials answers, for each subscribed table of the server database, its name, the CREATE TABLE that makes it
 * (from the database's metadata), its column names and its rows, in one Java object stream that the iSync client
 * (ISyncDriver) reads. A user not among the server's users gets 401.
 *
 * Settings (system property first, then environment variable): DB2E_SERVERPORT (the port, 8081),
 * ISYNC_SOURCE_URL (the JDBC URL of the server database, for example the agent's
 * jdbc:derby:mobile-adjuster-web/target/MobAdjDB), ISYNC_USERS ("user:password" pairs, comma separated) and
 * ISYNC_TABLES (the subscribed tables, CLAIMS,CUSTOMERS,PARTS,POLICIES).
 */
package mobile.services.db2e;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncServer {

	private static final Logger logger = Logger.getLogger(SyncServer.class.getName());

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(setting("DB2E_SERVERPORT", "8081")), setting("ISYNC_SOURCE_URL", null),
				Arrays.asList(setting("ISYNC_USERS", "").split(",")),
				Arrays.asList(setting("ISYNC_TABLES", "CLAIMS,CUSTOMERS,PARTS,POLICIES").split(",")));
		logger.info("Sync server on port " + server.getAddress().getPort());
	}

	/**
	 * Starts the server on the port (0 takes a free one); users are "user:password".
	 */
	public static HttpServer start(int port, String sourceUrl, List<String> users, List<String> tables) throws IOException {
		if (sourceUrl == null) {
			throw new IllegalArgumentException("ISYNC_SOURCE_URL names no server database");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/isync", exchange -> {
			try {
				String credentials = exchange.getRequestHeaders().getFirst("Authorization");
				credentials = credentials != null && credentials.startsWith("Basic ")
						? new String(Base64.getDecoder().decode(credentials.substring(6)), StandardCharsets.UTF_8) : null;
				if (credentials == null || !users.contains(credentials)) {
					logger.info("Sync refused");
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				logger.info("Sync for " + credentials.substring(0, credentials.indexOf(':')));
				send(exchange, sourceUrl, tables);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Sync failed", e);
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, String sourceUrl, List<String> tables) throws SQLException, IOException {
		try (Connection con = DriverManager.getConnection(sourceUrl); Statement st = con.createStatement()) {
			DatabaseMetaData metaData = con.getMetaData();
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
			out.writeInt(tables.size());
			for (String table : tables) {
				List<String> columns = new ArrayList<String>();
				StringBuilder createSQL = new StringBuilder("CREATE TABLE " + table + " (");
				try (ResultSet rs = metaData.getColumns(null, null, table, null)) {
					while (rs.next()) {
						String type = rs.getString("TYPE_NAME");
						if (type.endsWith("CHAR")) {
							type += "(" + rs.getInt("COLUMN_SIZE") + ")";
						} else if (type.equals("DECIMAL") || type.equals("NUMERIC")) {
							type += "(" + rs.getInt("COLUMN_SIZE") + ", " + rs.getInt("DECIMAL_DIGITS") + ")";
						}
						columns.add(rs.getString("COLUMN_NAME"));
						createSQL.append(columns.size() > 1 ? ", " : "").append(rs.getString("COLUMN_NAME")).append(' ').append(type)
								.append(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " NOT NULL" : "");
					}
				}
				TreeMap<Short, String> key = new TreeMap<Short, String>();
				try (ResultSet rs = metaData.getPrimaryKeys(null, null, table)) {
					while (rs.next()) {
						key.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
					}
				}
				if (!key.isEmpty()) {
					createSQL.append(", PRIMARY KEY (").append(String.join(", ", key.values())).append(')');
				}
				List<Object[]> rows = new ArrayList<Object[]>();
				try (ResultSet rs = st.executeQuery("SELECT " + String.join(", ", columns) + " FROM " + table)) {
					while (rs.next()) {
						Object[] row = new Object[columns.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
					}
				}
				out.writeUTF(table);
				out.writeUTF(createSQL.append(')').toString());
				out.writeObject(columns.toArray(new String[columns.size()]));
				out.writeObject(rows);
			}
			out.flush();
		}
	}

	static String setting(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
}
