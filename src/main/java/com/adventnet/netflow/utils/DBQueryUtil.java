/*
 * Holds one shared instance whose showCodeGenStatus logs every warning in a statement's warning
 * chain at FINE level.
 */
package com.adventnet.netflow.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBQueryUtil.class.getName());
	private static final DBQueryUtil INSTANCE = new DBQueryUtil();

	public static DBQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** Logs at FINE the warnings that the statement holds after running the given SQL. */
	public void showCodeGenStatus(String sql, Statement stmt, Connection con) throws SQLException
	{
		// Walks the chain from getWarnings through getNextWarning until null; nothing appears
		// unless the logger is enabled for FINE.
		for(SQLWarning warning = stmt.getWarnings(); warning != null; warning = warning.getNextWarning())
		{
			LOGGER.log(Level.FINE, "Warning for SQL [{0}] : {1}", new Object[]{sql, warning.getMessage()});
		}
	}
}
