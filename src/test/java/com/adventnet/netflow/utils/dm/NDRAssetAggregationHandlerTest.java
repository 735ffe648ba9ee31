/*
 * Tests the aggregation task against a database that is reset from the schema before each test and
 * dropped after it. The tests cover the per-window totals, rollback when a query fails, skipping
 * of a query with an unset variable, and no writes while the engine property is false. Each setUp
 * sets the property to true again, because a system property outlives a test.
 */
package com.adventnet.netflow.utils.dm;

import static com.adventnet.netflow.utils.dm.NDRTestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NDRAssetAggregationHandlerTest
{
	private static final String TASK = "conf/NDRAssetAggregation.properties";
	private static final long MINUTE = 60 * 1000L;
	/**
	 * Copies each asset row as it is, one aggregate row per asset row, so its effect is easy to
	 * count.
	 */
	private static final String COPY_ASSETS = "INSERT INTO NDR_Asset_Agg (ASSET_IP, AGG_TIME) SELECT ASSET_IP, SEEN_TIME FROM NDR_Asset";

	@BeforeEach
	void setUp() throws Exception
	{
		System.setProperty("ndr.engine.running", "true");
		reset();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		drop();
	}

	private static void addAsset(String ip, long bytes, long seenTime) throws SQLException
	{
		execute("INSERT INTO NDR_Asset (ASSET_IP, BYTES, SEEN_TIME) VALUES (?, ?, ?)", ip, bytes, seenTime);
	}

	/**
	 * Builds a one-process task with NDR_Asset_Agg as target table and the two given queries run
	 * in order.
	 */
	private static String aggregationTask(String first, String second) throws Exception
	{
		return writeTask("processes=aggregate", "aggregate.handler=" + NDRAssetAggregationHandler.class.getName(),
			"aggregate.targetTable=NDR_Asset_Agg", "aggregate.query.1=" + first, "aggregate.query.2=" + second);
	}

	@Test
	void taskWritesEachAssetsTotalsPerWindowOnceForWhatItSaw() throws Exception
	{
		long now = System.currentTimeMillis();
		addAsset("10.0.0.1", 100, now - 5 * MINUTE);
		addAsset("10.0.0.1", 200, now - 3 * 60 * MINUTE);
		addAsset("10.0.0.1", 400, now - 3 * 24 * 60 * MINUTE);
		addAsset("10.0.0.2", 10, now - 30 * MINUTE);
		addAsset("10.0.0.2", 20, now - 12 * 60 * MINUTE);
		addAsset("10.0.0.2", 40, now - 6 * 24 * 60 * MINUTE);
		addAsset("10.0.0.2", 80, now - 30 * 24 * 60 * MINUTE);
		String agg = "SELECT ASSET_IP, BYTES_15MIN, BYTES_1HOUR, BYTES_6HOUR, BYTES_24HOUR, BYTES_1WEEK FROM NDR_Asset_Agg ORDER BY ASSET_IP";

		runTask(TASK);
		assertEquals("[[10.0.0.1, 100, 100, 300, 300, 700], [10.0.0.2, 0, 10, 10, 30, 70]]", execute(agg).toString());

		// The second run's last_run is the first run's time: no asset was seen since.
		runTask(TASK);
		assertEquals(2, count("NDR_Asset_Agg"));
	}

	@Test
	void failingQueryRollsBackTheQueriesBeforeIt() throws Exception
	{
		// SEEN_TIME 1 is one millisecond after the epoch, older than any window.
		addAsset("10.0.0.1", 100, 1);
		String task = aggregationTask(COPY_ASSETS, "INSERT INTO NDR_No_Such_Table SELECT * FROM NDR_Asset");
		// The second query names a table the schema lacks, so it fails after the copy has already
		// run.
		assertThrows(SQLException.class, () -> runTask(task));
		assertEquals(0, count("NDR_Asset_Agg"));
	}

	@Test
	void queryWithUnsetVariableIsSkippedWhileOthersRun() throws Exception
	{
		addAsset("10.0.0.1", 100, 1);
		// No parameter not_set exists, so replaceVariables returns null and the DELETE is skipped;
		// the copy still adds the one row.
		runTask(aggregationTask("DELETE FROM NDR_Asset WHERE SEEN_TIME < $#not_set#", COPY_ASSETS));
		assertEquals(1, count("NDR_Asset_Agg"));
	}

	@Test
	void nothingIsWrittenWhenNDRIsNotRunning() throws Exception
	{
		// Setting the property after setUp's true makes only this test see the engine as stopped.
		System.setProperty("ndr.engine.running", "false");
		addAsset("10.0.0.1", 100, System.currentTimeMillis());
		runTask(TASK);
		assertEquals(0, count("NDR_Asset_Agg"));
	}
}
