/*
 * Holds one process's parameters in a Hashtable and its queries in a LinkedHashMap, whose
 * insertion order is the order in which the queries run; DMTaskRunner fills both before a handler
 * reads them. The static read/write locks are shared by all instances, keyed by table name and
 * made on first use.
 */
package com.adventnet.netflow.la.util.dm;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named set of parameters from a task's file, with the process's queries in order: each SQL maps
 * to the Vector of columns that it selects (empty for an update). The locks are one per table name.
 */
public class DMProcessConfig
{
	/**
	 * computeIfAbsent on a ConcurrentHashMap gives two threads that ask for the same new table the
	 * same lock.
	 */
	private static final Map<String, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<>();

	private final String name;
	/**
	 * Hashtable throws on a null key or value, which is why extractResults checks for null before
	 * setting.
	 */
	private final Hashtable parameters = new Hashtable();
	/**
	 * Keys are SQL texts, so a query text put twice keeps its first position and takes the later
	 * columns.
	 */
	private final LinkedHashMap queries = new LinkedHashMap();

	public DMProcessConfig(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getParameter(String key)
	{
		return parameters.get(key);
	}

	public void setParameter(String key, Object value)
	{
		parameters.put(key, value);
	}

	public LinkedHashMap getQueries()
	{
		return queries;
	}

	private static ReentrantReadWriteLock lockFor(String table)
	{
		return LOCKS.computeIfAbsent(table, t -> new ReentrantReadWriteLock());
	}

	/**
	 * Each unlock must follow a lock of the same table by the same thread, or
	 * ReentrantReadWriteLock throws IllegalMonitorStateException.
	 */
	public static void readLock(String table)
	{
		lockFor(table).readLock().lock();
	}

	public static void readUnlock(String table)
	{
		lockFor(table).readLock().unlock();
	}

	public static void writeLock(String table)
	{
		lockFor(table).writeLock().lock();
	}

	public static void writeUnlock(String table)
	{
		lockFor(table).writeLock().unlock();
	}
}
