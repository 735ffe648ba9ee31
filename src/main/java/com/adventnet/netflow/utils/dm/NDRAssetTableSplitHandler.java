package com.adventnet.netflow.utils.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.service.NDRServiceUtil;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.la.util.dm.DMPreProcessHandler;
import com.adventnet.netflow.la.util.dm.DMProcessConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pre-process task: splits NDR asset tables when row count exceeds a configurable threshold.
 *
 * 1. Guards against NDR being disabled (skips immediately)
 * 2. Checks row count of target table
 * 3. If count < maxRecords, skip
 * 4. Write lock -> closes active metatable entry -> renames table -> repoints archived metatable entries
 *    -> recreates empty table -> inserts new metatable entry -> commits
 */
public class NDRAssetTableSplitHandler extends DMPreProcessHandler
{
	private static final Logger LOGGER = Logger.getLogger(NDRAssetTableSplitHandler.class.getName());

	@Override
	public void executeProcess() throws Exception
	{
		if(!NDRServiceUtil.isNDREngineRunning())
		{
			LOGGER.log(Level.INFO, "NDR is disabled. Skipping NDR Asset Table Split task.");
			return;
		}

		// maxRecords must be a numeric string. Otherwise parseLong throws before any connection is
		// opened.
		String tableName = (String)config.getParameter("tableName");
		String alteredTblName = (String)config.getParameter("alteredTblName");
		long maxRecords = Long.parseLong((String)taskConfig.getParameter("maxRecords"));

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean committed = false;
		boolean lockAcquired = false;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();

			// Step 2: Check row count
			rs = stmt.executeQuery("SELECT count(*) FROM " + tableName);
			// An empty count result skips the split without changing anything.
			if(!rs.next())
			{
				LOGGER.log(Level.WARNING, "No result returned for count query on table {0}. Skipping split.", tableName);
				return;
			}
			// A table with exactly maxRecords rows is split. Only a smaller count skips.
			long count = rs.getLong(1);
			rs.close();
			rs = null;

			// Step 3: Check threshold
			if(count < maxRecords)
			{
				LOGGER.log(Level.FINE, "Table {0} has {1} rows, below threshold {2}. Skipping split.", new Object[]{tableName, count, maxRecords});
				return;
			}

			LOGGER.log(Level.INFO, "Table {0} has {1} rows, exceeds threshold {2}. Splitting...", new Object[]{tableName, count, maxRecords});

			// Step 4a: Acquire write lock
			DMProcessConfig.writeLock(tableName);
			// This flag lets finally release the write lock only if it was actually taken.
			lockAcquired = true;

			// Step 4b: Begin transaction
			con.setAutoCommit(false);

			// Step 4c: Mark current metatable entry
			long now = System.currentTimeMillis();
			// Closes the single active entry (END_INDEX = -1) at now. The same now becomes the new
			// entry's START_INDEX, so the two ranges meet with no gap. If no entry matches, the
			// split stops before the rename.
			int updated = stmt.executeUpdate(
				"UPDATE NDR_Asset_AggMetatable SET END_INDEX = " + now +
				" WHERE LOOKUP_TABLENAME = '" + tableName + "' AND END_INDEX = -1");
			if(updated == 0)
			{
				LOGGER.log(Level.WARNING, "No active metatable entry found for {0}. Aborting split.", tableName);
				con.rollback();
				return;
			}

			// Step 4d: Rename old table
			stmt.executeUpdate("ALTER TABLE " + tableName + " RENAME TO " + alteredTblName);
			// Next, every closed entry, including the one just ended, is repointed to the archived
			// name. The active entry for tableName is only inserted after this, so it keeps the
			// original name.
			LOGGER.log(Level.INFO, "Renamed {0} to {1}", new Object[]{tableName, alteredTblName});

			// Step 4e: Update metatable entries that pointed to the old table
			stmt.executeUpdate(
				"UPDATE NDR_Asset_AggMetatable SET LOOKUP_TABLENAME = '" + alteredTblName + "'" +
				" WHERE LOOKUP_TABLENAME = '" + tableName + "' AND END_INDEX != -1");

			// Step 4f: Create new empty table
			String ddl = NDRStorageUtil.getCreateDDLForTable(tableName);
			// Missing DDL rolls back the transaction and ends the task without throwing.
			if(ddl == null)
			{
				LOGGER.log(Level.SEVERE, "No DDL found for table {0}. Rolling back split.", tableName);
				con.rollback();
				return;
			}
			stmt.executeUpdate(ddl);
			LOGGER.log(Level.INFO, "Created new empty table {0}", tableName);

			// Step 4g: Insert new metatable entry
			stmt.executeUpdate(
				"INSERT INTO NDR_Asset_AggMetatable (TABLE_NAME, START_INDEX, END_INDEX, LOOKUP_TABLENAME, ARCHIVED_ID)" +
				" VALUES ('" + tableName + "', " + now + ", -1, '" + tableName + "', -1)");

			// Step 4h: Commit
			con.commit();
			// Tells finally not to roll back a committed transaction.
			committed = true;
			LOGGER.log(Level.INFO, "Successfully split table {0}. Archived as {1}.", new Object[]{tableName, alteredTblName});
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while splitting table " + tableName, ex);
			if(con != null)
			{
				try { con.rollback(); } catch(Exception rbEx) { LOGGER.log(Level.WARNING, "Rollback failed", rbEx); }
			}
			throw ex;
		}
		finally
		{
			// Release lock
			if(lockAcquired)
			{
				// Released on every path once taken, including the early rollback returns.
				DMProcessConfig.writeUnlock(tableName);
			}
			// Roll back the transaction, begun once the lock is taken, if not committed, then close resources
			if(!committed && lockAcquired && con != null)
			{
				try { con.rollback(); } catch(Exception rbEx) { LOGGER.log(Level.WARNING, "Rollback failed in finally", rbEx); }
			}
			if(rs != null) try { rs.close(); } catch(Exception ex) { LOGGER.log(Level.FINE, "Failed to close ResultSet", ex); }
			if(stmt != null) try { stmt.close(); } catch(Exception ex) { LOGGER.log(Level.FINE, "Failed to close Statement", ex); }
			if(con != null) try { con.close(); } catch(Exception ex) { LOGGER.log(Level.FINE, "Failed to close Connection", ex); }
		}
	}

	/**
	 * Left empty because the whole split runs in executeProcess, which never calls
	 * super.executeProcess.
	 */
	protected void executeSQL(LinkedHashMap queries) throws Exception
	{
		// No-op: all SQL in this class is executed within executeProcess()
	}
}
