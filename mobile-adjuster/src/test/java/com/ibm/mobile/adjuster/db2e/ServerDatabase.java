package com.ibm.mobile.adjuster.db2e;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;

import mobile.services.db2e.SyncServer;

/**
 * The server database, made new from the agent web app's schema and sample rows, and the sync server over it with
 * the user jkadjust (password secret).
 */
public class ServerDatabase {

	public static final String URL = "jdbc:derby:" + new File("target/sync-server-db").getAbsolutePath();

	public static HttpServer startSyncServer() throws Exception {
		File folder = new File("target/sync-server-db");
		if (folder.exists()) {
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		try (Connection con = DriverManager.getConnection(URL + ";create=true"); Statement st = con.createStatement()) {
			String script = new String(Files.readAllBytes(new File("../mobile-adjuster-web/src/main/resources/com/ibm/mobile/agent/db2e/agentdb.sql").toPath()));
			for (String sql : script.replaceAll("(?m)^--.*$", "").split("(?m);$")) {
				if (!sql.trim().isEmpty()) {
					st.executeUpdate(sql);
				}
			}
		}
		return SyncServer.start(0, URL, Arrays.asList("jkadjust:secret"), Arrays.asList("CLAIMS", "CUSTOMERS", "PARTS", "POLICIES"));
	}
}
