/*
 * Stand-in for the program's persistence framework, which no registry serves: it hands out plain
 * JDBC connections to the URL in the system property db.url.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** A new connection each call; the caller closes it. */
	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres?user=postgres"));
	}
}
