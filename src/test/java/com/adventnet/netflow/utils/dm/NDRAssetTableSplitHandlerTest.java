/*
 * Tests the table split task. A table that reaches maxRecords rows is moved to its archive, made
 * again empty and recorded in the metatable. One row fewer, a missing active metatable entry, a
 * missing DDL or a stopped engine leave the table and the metatable as they were. maxRecords is
 * read from the same task file that the task runs, so the tests follow its value.
 */
package com.adventnet.netflow.utils.dm;

import static com.adventnet.netflow.utils.dm.NDRTestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NDRAssetTableSplitHandlerTest
{
	private static final String TASK = "conf/NDRAssetTableSplit.properties";
	private static final String METATABLE = "SELECT TABLE_NAME, START_INDEX, END_INDEX, LOOKUP_TABLENAME, ARCHIVED_ID FROM NDR_Asset_AggMetatable ORDER BY START_INDEX";
	private static final String NO_DDL = "NDR_Split_No_DDL";

	private long maxRecords;

	@BeforeEach
	void setUp() throws Exception
	{
		System.setProperty("ndr.engine.running", "true");
		// Naming the extra table and its archive makes reset drop any copies that an earlier run
		// left behind.
		reset(NO_DDL, NO_DDL + "_Archive");
		Properties task = new Properties();
		try(FileInputStream in = new FileInputStream(TASK))
		{
			task.load(in);
		}
		maxRecords = Long.parseLong(task.getProperty("maxRecords"));
	}

	@AfterEach
	void tearDown() throws Exception
	{
		drop(NO_DDL, NO_DDL + "_Archive");
	}

	private static void fill(long rows) throws Exception
	{
		// PostgreSQL's generate_series adds rows 1 to rows, each with the number as ASSET_IP text
		// and as AGG_TIME.
		execute("INSERT INTO NDR_Asset_Agg (ASSET_IP, AGG_TIME) SELECT CAST(g AS VARCHAR), g FROM generate_series(1, ?) g", rows);
	}

	/** Runs the task and checks that the table keeps its name and rows, and the metatable is as it was. */
	private static void assertSplitDoesNothing(String task, String table, long rows) throws Exception
	{
		// Taken before the run, so that the comparison afterwards catches any change the task
		// makes to the metatable.
		List<List<Object>> metatable = execute(METATABLE);
		runTask(task);
		assertEquals(rows, count(table));
		assertFalse(exists(table + "_Archive"));
		assertEquals(metatable, execute(METATABLE));
	}

	@Test
	void fullTableIsArchivedAndRecreatedEmpty() throws Exception
	{
		fill(maxRecords);
		runTask(TASK);
		assertEquals(maxRecords, count("NDR_Asset_Agg_Archive"));
		assertEquals(0, count("NDR_Asset_Agg"));
		List<List<Object>> entries = execute(METATABLE);
		// The split time is read from the new entry's START_INDEX, since the run sets it and the
		// test cannot predict it.
		Object splitTime = entries.get(1).get(1);
		// The old entry now ends at the split time and looks up the archive, while the new entry,
		// with END_INDEX -1, covers the recreated table from then on.
		assertEquals(List.of(List.of("NDR_Asset_Agg", 0L, splitTime, "NDR_Asset_Agg_Archive", -1L), List.of("NDR_Asset_Agg", splitTime, -1L, "NDR_Asset_Agg", -1L)), entries);
	}

	@Test
	void oneRowBelowMaxRecordsChangesNothing() throws Exception
	{
		fill(maxRecords - 1);
		assertSplitDoesNothing(TASK, "NDR_Asset_Agg", maxRecords - 1);
	}

	@Test
	void splitIsRolledBackWithoutActiveEntryOrDDL() throws Exception
	{
		fill(maxRecords);
		// With every entry removed no active one is left, and the split is expected to change
		// nothing.
		execute("DELETE FROM NDR_Asset_AggMetatable");
		assertSplitDoesNothing(TASK, "NDR_Asset_Agg", maxRecords);

		// A full copy under a name that has no CREATE TABLE in the schema file, so
		// getCreateDDLForTable gives null for it.
		execute("CREATE TABLE " + NO_DDL + " AS SELECT * FROM NDR_Asset_Agg");
		execute("INSERT INTO NDR_Asset_AggMetatable (TABLE_NAME, START_INDEX, END_INDEX, LOOKUP_TABLENAME, ARCHIVED_ID) VALUES (?, 0, -1, ?, -1)", NO_DDL, NO_DDL);
		// A task of its own points the split at that table and keeps the same maxRecords.
		String task = writeTask("maxRecords=" + maxRecords, "processes=split", "split.handler=" + NDRAssetTableSplitHandler.class.getName(),
			"split.tableName=" + NO_DDL, "split.alteredTblName=" + NO_DDL + "_Archive");
		assertSplitDoesNothing(task, NO_DDL, maxRecords);
	}

	@Test
	void nothingChangesWhenNDRIsNotRunning() throws Exception
	{
		System.setProperty("ndr.engine.running", "false");
		fill(maxRecords);
		assertSplitDoesNothing(TASK, "NDR_Asset_Agg", maxRecords);
	}
}
