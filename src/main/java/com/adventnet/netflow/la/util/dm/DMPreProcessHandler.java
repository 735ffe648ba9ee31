/*
 * Base class whose executeProcess hands the process's ordered queries to a subclass's executeSQL.
 * A query's selected columns are stored by extractResults as parameters of config under their
 * column names, and the $#name# markers of a later query are filled from them by replaceVariables.
 * Because values flow through config in this way, the queries' order decides which values a query
 * can see.
 */
package com.adventnet.netflow.la.util.dm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the DM pre-process handlers. config holds the process's parameters and queries,
 * taskConfig the task's parameters; both are set by DMTaskRunner before executeProcess().
 */
public abstract class DMPreProcessHandler
{
	/**
	 * Matches a marker of word characters: $#last_run# gives last_run as group 1.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$#(\\w+)#");

	protected DMProcessConfig config;
	protected DMProcessConfig taskConfig;

	public void executeProcess() throws Exception
	{
		executeSQL(config.getQueries());
	}

	protected abstract void executeSQL(LinkedHashMap queries) throws Exception;

	/**
	 * Puts config's parameter of that name in place of each $#name#. Returns null when one has
	 * no value, and the caller then skips the query.
	 */
	public String replaceVariables(String sql, Vector params)
	{
		Matcher m = VARIABLE.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while(m.find())
		{
			Object value = config.getParameter(m.group(1));
			if(value == null)
			{
				// Text already appended to sb is dropped with this early return, so no partly
				// replaced SQL ever leaves the method.
				return null;
			}
			// quoteReplacement keeps a $ or backslash in the value literal, so it is not read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Sets each named column's value in the first row as a parameter of config, for the $#name# of
	 * a later query. No row, or a null value, sets nothing.
	 */
	protected void extractResults(Vector params, ResultSet rs) throws SQLException
	{
		// This call moves to the first row itself, so a caller that has already called next would
		// make this method read the second row.
		if(!rs.next())
		{
			return;
		}
		for(Iterator i = params.iterator();i.hasNext();)
		{
			String column = (String)i.next();
			Object value = rs.getObject(column);
			if(value != null)
			{
				// A null value leaves any earlier value of that parameter in place rather than
				// removing it.
				config.setParameter(column, value);
			}
		}
	}
}
