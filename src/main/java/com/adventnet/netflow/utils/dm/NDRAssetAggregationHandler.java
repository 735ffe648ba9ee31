/*
 * Runs an asset aggregation task only while the NDR engine is running, and otherwise logs and
 * returns without doing anything. executeSQL runs a map of SQL strings in one transaction on one
 * statement, holding a read lock on the configured target table for the whole run. Each query
 * first passes through replaceVariables, which fills in relative-time placeholders and then
 * applies the parent's own substitution. Queries with parameters are read back through
 * extractResults, and the rest run as updates.
 */
package com.adventnet.netflow.utils.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.service.NDRServiceUtil;
import com.adventnet.netflow.la.util.dm.DMPreProcessHandler;
import com.adventnet.netflow.la.util.dm.DMProcessConfig;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pre-process handler for NDR asset aggregation.
 * - Skips the task (with a log entry) when the NDR engine is not running
 * - Delegates to super.executeProcess() after the NDR engine check
 * - Runs all queries in a single transaction, rolling back on failure
 * - Overrides replaceVariables() for time interpolation in asset queries
 */
public class NDRAssetAggregationHandler extends DMPreProcessHandler
{
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.assets");

	@Override
	public void executeProcess() throws Exception
	{
		if(!NDRServiceUtil.isNDREngineRunning())
		{
			LOGGER.log(Level.INFO, "NDR is disabled. Skipping NDR Asset Aggregation task.");
			return;
		}
		
		LOGGER.log(Level.INFO, "NDR is Enabled. Executing NDR Asset Aggregation task.");
		super.executeProcess();
	}

	protected void executeSQL(LinkedHashMap queries) throws Exception
	{
		String sql = null;
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean committed = false;
		// A null targetTable means no lock is taken, and the matching null check in finally keeps
		// lock and unlock paired.
		String targetTable = (String)config.getParameter("targetTable");
		try
		{
			if(targetTable != null)
			{
				DMProcessConfig.readLock(targetTable);
			}
			con = RelationalAPI.getInstance().getConnection();
			// With auto-commit off, every query commits together at the end or none do.
			con.setAutoCommit(false);
			
			stmt = con.createStatement();
			for(Iterator i = queries.keySet().iterator();i.hasNext();)
			{
				sql = (String)i.next();
				Vector params = (Vector)queries.get(sql);
				// A query that comes back null from replaceVariables is skipped rather than run.
				sql = replaceVariables(sql, params);
				if(sql == null)
				{
					continue;
				}
				long intime = System.currentTimeMillis();
				LOGGER.log(Level.FINE, "Executing SQL [{0}] for [{1}]", new Object[]{sql, config.getName()});
				// A non-empty parameter vector marks a query whose rows go to extractResults,
				// while a null or empty one is run as an update.
				if(params!=null && !params.isEmpty())
				{
					rs = stmt.executeQuery(sql);
					extractResults(params, rs);
					rs.close();
					// Clearing rs stops the finally block from closing this result set a second
					// time.
					rs = null;
				}
				else
				{
					stmt.executeUpdate(sql);
				}
				LOGGER.log(Level.FINE, "Time taken for SQL [{0}] for [{1}] is [{2}ms]", new Object[]{sql, config.getName(), System.currentTimeMillis()-intime});
				DBQueryUtil.getInstance().showCodeGenStatus(sql, stmt, con);
			}
			con.commit();
			// The flag lets finally roll back whenever commit was not reached, including when the
			// loop throws.
			committed = true;
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, config.getName()+" :: Exception while executing SQL :: "+sql, ex);
			if(con != null)
			{
				try { con.rollback(); } catch(Exception rbEx) { LOGGER.log(Level.WARNING, "Rollback failed", rbEx); }
			}
			// The exception is rethrown after rollback so the caller sees the failure, and finally
			// still unlocks and closes.
			throw ex;
		}
		finally
		{
			if(targetTable != null)
			{
				DMProcessConfig.readUnlock(targetTable);
			}
			try
			{
				if(!committed && con != null)
				{
					try { con.rollback(); } catch(Exception rbEx) { LOGGER.log(Level.WARNING, "Rollback failed in finally", rbEx); }
				}
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				if(con != null)
				{
					// The connection goes back to auto-commit mode before it is closed.
					con.setAutoCommit(true);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Closed even when a close or the auto-commit reset above throws.
				if(con != null) try { con.close(); } catch(Exception ex) { ex.printStackTrace(); }
			}
		}
	}

	@Override
	public String replaceVariables(String sql, Vector params)
	{
		if(sql == null)
			return null;
		long now = System.currentTimeMillis();
		// For example, with now at 10,000,000 ms, this gives 10,000,000 − 900,000 = 9,100,000.
		long fifteenMinutesAgo = now - (15 * 60 * 1000L);
		long oneHourAgo = now - (60 * 60 * 1000L);
		long sixHoursAgo = now - (6 * 60 * 60 * 1000L);
		long twentyfourHoursAgo = now - (24 * 60 * 60 * 1000L);
		long oneWeekAgo = now - (7 * 24 * 60 * 60 * 1000L);
		// replaceAll treats its pattern as a regex, so the leading $ is escaped, and every
		// occurrence is replaced with plain digits.
		sql = sql.replaceAll("\\$#fifteen_minutes_ago#", String.valueOf(fifteenMinutesAgo));
		sql = sql.replaceAll("\\$#one_hour_ago#", String.valueOf(oneHourAgo));
		sql = sql.replaceAll("\\$#six_hours_ago#", String.valueOf(sixHoursAgo));
		sql = sql.replaceAll("\\$#twentyfour_hours_ago#", String.valueOf(twentyfourHoursAgo));
		sql = sql.replaceAll("\\$#one_week_ago#", String.valueOf(oneWeekAgo));
		LOGGER.log(Level.FINE, "NDR Asset query : {0}", sql);
		// The parent's substitution runs on SQL whose time placeholders are already filled.
		return super.replaceVariables(sql, params);
	}
}
