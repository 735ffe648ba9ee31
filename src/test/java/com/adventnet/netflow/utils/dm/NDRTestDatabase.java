/*
 * Gives the tests a fresh database and a way to run tasks. reset drops the task tables and makes
 * them again from the schema file, and execute runs one statement on a new connection from
 * RelationalAPI. runTask calls DMTaskRunner.main inside the test's own JVM, so system properties
 * set by a test reach the task. Each execute opens and closes its own connection, so under JDBC's
 * default auto-commit every call commits on its own.
 */
package com.adventnet.netflow.utils.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.la.util.dm.DMTaskRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tasks' tables in the database that db.url names, made anew from the schema file for each
 * test, and the task runs.
 */
class NDRTestDatabase
{
	/** Drops the schema's tables, the archive and the tables named, then runs the schema file. */
	static void reset(String... tables) throws Exception
	{
		drop(tables);
		// Reads the schema from the source tree rather than the classpath, so the tests must run
		// from the project root; it splits on semicolons as NDRStorageUtil does.
		for(String sql : Files.readString(Path.of("src/main/resources/ndr-schema.sql")).split(";"))
		{
			// Skips the blank piece after the last semicolon.
			if(!sql.isBlank())
			{
				execute(sql);
			}
		}
	}

	static void drop(String... tables) throws SQLException
	{
		// IF EXISTS stops a table that an earlier failed test never made from failing this drop.
		execute("DROP TABLE IF EXISTS NDR_Asset, NDR_Asset_Agg, NDR_Asset_AggMetatable, NDR_Asset_Agg_Archive" + (tables.length == 0 ? "" : ", " + String.join(", ", tables)));
	}

	/** Runs the SQL with these values, and returns the rows that it selects. */
	static List<List<Object>> execute(String sql, Object... values) throws SQLException
	{
		List<List<Object>> rows = new ArrayList<>();
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = con.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++)
			{
				stmt.setObject(i + 1, values[i]);
			}
			// execute gives false for an update, leaving rs null so that no rows are read;
			// otherwise the condition moves through each row.
			for(ResultSet rs = stmt.execute() ? stmt.getResultSet() : null; rs != null && rs.next();)
			{
				List<Object> row = new ArrayList<>();
				for(int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
				{
					row.add(rs.getObject(c));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	static long count(String table) throws SQLException
	{
		// PostgreSQL's count(*) is bigint, which getObject returns as a Long, so the cast holds.
		return (Long)execute("SELECT count(*) FROM " + table).get(0).get(0);
	}

	static boolean exists(String table) throws SQLException
	{
		// to_regclass gives null instead of an error for a name with no table.
		return execute("SELECT to_regclass(?)", table).get(0).get(0) != null;
	}

	static void runTask(String file) throws Exception
	{
		DMTaskRunner.main(new String[]{file});
	}

	/** A task file of these lines, for a test's own queries or tables. */
	static String writeTask(String... lines) throws Exception
	{
		Path file = Files.createTempFile("task", ".properties");
		// The file is removed when the JVM ends, not when the test does.
		file.toFile().deleteOnExit();
		Files.write(file, Arrays.asList(lines));
		return file.toString();
	}
}
