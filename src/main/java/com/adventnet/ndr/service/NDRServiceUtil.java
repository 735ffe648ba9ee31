/*
 * Tells whether the NDR engine runs, reading the system property as true only when it equals
 * "true", case ignored.
 */
package com.adventnet.ndr.service;

/**
 * The NDR engine is a separate program; the system property ndr.engine.running says whether it runs.
 */
public class NDRServiceUtil
{
	public static boolean isNDREngineRunning()
	{
		return Boolean.getBoolean("ndr.engine.running");
	}
}
