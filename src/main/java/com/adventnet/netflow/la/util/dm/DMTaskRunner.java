/*
 * Loads a properties file and copies all its keys into a task-wide config. Then, for each process
 * in the comma-separated processes list, it builds a config from that process's prefixed keys,
 * orders its queries and runs a new handler of the named class. Processes run one after another in
 * the listed order, each with its own config but sharing one taskConfig.
 */
package com.adventnet.netflow.la.util.dm;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs a DM task: args[0] is its config file. Each process named in "processes" takes the keys
 * that start with its name and a dot as its parameters: "handler" names its class, and
 * "query.1", "query.2", ... are its queries in order, with "columns.N" naming the columns that
 * query N selects. Every key of the file is a parameter of the task.
 */
public class DMTaskRunner
{
	public static void main(String[] args) throws Exception
	{
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(args[0]))
		{
			props.load(in);
		}
		DMProcessConfig taskConfig = new DMProcessConfig(args[0]);
		for(String key : props.stringPropertyNames())
		{
			taskConfig.setParameter(key, props.getProperty(key));
		}
		// Splits on commas with any spaces around them; a file without a processes key throws
		// NullPointerException here.
		for(String name : props.getProperty("processes").split("\\s*,\\s*"))
		{
			DMProcessConfig config = new DMProcessConfig(name);
			for(String key : props.stringPropertyNames())
			{
				if(key.startsWith(name + "."))
				{
					// Strips the prefix, so with name aggregate the key aggregate.query.1 becomes
					// query.1.
					config.setParameter(key.substring(name.length() + 1), props.getProperty(key));
				}
			}
			// Numbering starts at 1 and the first gap ends it: query.1 and query.3 without query.2
			// run only query.1.
			for(int n = 1; config.getParameter("query." + n) != null; n++)
			{
				String columns = (String)config.getParameter("columns." + n);
				// A query without columns.N gets an empty Vector, so no column of its result is
				// extracted.
				config.getQueries().put(config.getParameter("query." + n), columns == null ? new Vector() : new Vector(Arrays.asList(columns.split("\\s*,\\s*"))));
			}
			DMPreProcessHandler handler = (DMPreProcessHandler)Class.forName((String)config.getParameter("handler")).getDeclaredConstructor().newInstance();
			// Both fields must be set before executeProcess, which reads config straight away.
			handler.config = config;
			handler.taskConfig = taskConfig;
			handler.executeProcess();
		}
	}
}
