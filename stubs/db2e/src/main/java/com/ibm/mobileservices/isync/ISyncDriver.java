/*
 * Stand-in for DB2 Everyplace iSync's ISyncDriver: one sync of the local DB2e database with the sync server. It
 * signs in with the service's user and password, takes the subscribed tables of the server database (see
 * mobile.services.db2e.SyncServer) and writes each, as one subscription set, over the local table of that name,
 * creating it first if the database lacks it. A table that cannot be written fails its set, is reported to the
 * listener as an error event, and leaves the others going on.
 */
package com.ibm.mobileservices.isync;

import com.ibm.db2e.jdbc.DB2eDriver;
import com.ibm.mobileservices.isync.event.ISyncEvent;
import com.ibm.mobileservices.isync.event.ISyncListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class ISyncDriver {

	private final ISyncConfigStore config;
	private ISyncListener listener;

	ISyncDriver(ISyncConfigStore config) {
		this.config = config;
	}

	public void setSyncListener(ISyncListener listener) {
		this.listener = listener;
	}

	/**
	 * 0 when every subscription set completed, -1 when one failed.
	 */
	public int sync() throws ISyncException {
		Properties props = config.service.props;
		HttpURLConnection connection;
		int status;
		try {
			connection = (HttpURLConnection) new URL("http://" + config.service.server + "/isync").openConnection();
			String credentials = props.getProperty("isync.user") + ":" + props.getProperty("isync.password");
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			int timeout = Integer.parseInt(props.getProperty("isync.timeout", "0")) * 1000;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			status = connection.getResponseCode();
		} catch (UnknownHostException e) {
			throw new ISyncException(ISyncException.EXC_NET_RESOLVE_HOST, e.toString());
		} catch (IOException e) {
			throw new ISyncException(ISyncException.EXC_SERVER_NOT_AVAIL, e.toString());
		}
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new ISyncException(ISyncException.EXC_AUTH_FAILED, "User " + props.getProperty("isync.user") + " was refused");
		} else if (status != HttpURLConnection.HTTP_OK) {
			throw new ISyncException(ISyncException.EXC_SERVER_ERROR, "Sync server answered " + status);
		}

		List<ISyncSubscriptionSet> sets = new ArrayList<ISyncSubscriptionSet>();
		int rc = 0;
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
				Connection db = DriverManager.getConnection(DB2eDriver.PREFIX + config.folder)) {
			db.setAutoCommit(false);
			for (int tables = in.readInt(); tables > 0; tables--) {
				String table = in.readUTF();
				String createSQL = in.readUTF();
				String[] columns = (String[]) in.readObject();
				@SuppressWarnings("unchecked")
				List<Object[]> rows = (List<Object[]>) in.readObject();
				ISyncSubscriptionSet set = new ISyncSubscriptionSet(table);
				sets.add(set);
				try {
					write(db, table, createSQL, columns, rows);
					db.commit();
					set.status = ISyncSubscriptionSet.STATUS_COMPLETED;
				} catch (SQLException e) {
					db.rollback();
					set.status = ISyncSubscriptionSet.STATUS_FAILED;
					rc = -1;
					if (listener != null) {
						listener.eventIssued(new ISyncEvent(ISyncEvent.TYPE_ERROR, e.getErrorCode()));
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new ISyncException(ISyncException.EXC_SERVER_ERROR, "Bad reply from the sync server: " + e);
		} catch (SQLException e) {
			throw new ISyncException(ISyncException.EXC_CONFIG_ERROR, "Cannot open the database in " + config.folder + ": " + e);
		}
		config.subscriptionSets = sets.toArray(new ISyncSubscriptionSet[sets.size()]);
		return rc;
	}

	private static void write(Connection db, String table, String createSQL, String[] columns, List<Object[]> rows)
			throws SQLException {
		try (Statement st = db.createStatement()) {
			boolean exists;
			try (ResultSet rs = db.getMetaData().getTables(null, null, table, null)) {
				exists = rs.next();
			}
			if (!exists) {
				st.executeUpdate(createSQL);
			}
			// This stub only copies the server's rows down, replacing the local table, and never
			// sends local changes to the server, unlike DB2 Everyplace iSync, which also uploads
			// changes made on the device.
			st.executeUpdate("DELETE FROM " + table);
		}
		String insertSQL = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.length, "?")) + ")";
		try (PreparedStatement insert = db.prepareStatement(insertSQL)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		}
	}
}
