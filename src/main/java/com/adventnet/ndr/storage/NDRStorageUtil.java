/*
 * Finds one table's CREATE TABLE statement in the classpath resource /ndr-schema.sql by splitting
 * the resource on semicolons and matching each trimmed statement in turn; the first match wins.
 */
package com.adventnet.ndr.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class NDRStorageUtil
{
	/**
	 * The CREATE TABLE statement for that table in the schema file, whose statements end with
	 * semicolons, or null where the schema has no such table.
	 */
	public static String getCreateDDLForTable(String tableName) throws IOException
	{
		// DOTALL lets .* cross the newlines of a multi-line column list, and Pattern.quote keeps
		// the name literal; \s*\( after the name stops NDR_Asset from matching NDR_Asset_Agg.
		Pattern create = Pattern.compile("CREATE\\s+TABLE\\s+" + Pattern.quote(tableName) + "\\s*\\(.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		try(InputStream in = NDRStorageUtil.class.getResourceAsStream("/ndr-schema.sql"))
		{
			for(String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
			{
				if(create.matcher(statement.trim()).matches())
				{
					// The statement comes back without its semicolon, which the split removed.
					return statement.trim();
				}
			}
		}
		return null;
	}
}
