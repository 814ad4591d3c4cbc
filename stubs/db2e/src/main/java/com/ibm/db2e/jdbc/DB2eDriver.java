/*
 * Stand-in for DB2 Everyplace's JDBC driver: "jdbc:db2e:<folder>" opens the database kept in that folder, an
 * embedded Apache Derby database in its subfolder "derby", created on first use. The folder is taken by its
 * canonical path, so the adjuster's database and its iSync client reach the same database however they name it.
 * Registered as a java.sql.Driver service.
 */
package com.ibm.db2e.jdbc;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2eDriver implements Driver {

	public static final String PREFIX = "jdbc:db2e:";

	static {
		try {
			DriverManager.registerDriver(new DB2eDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			File folder = new File(url.substring(PREFIX.length())).getCanonicalFile();
			return DriverManager.getConnection("jdbc:derby:" + new File(folder, "derby").getPath() + ";create=true");
		} catch (IOException e) {
			throw new SQLException("Cannot resolve the database folder of " + url, e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
