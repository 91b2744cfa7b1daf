package com.obvivio.erni.controller.adapter.util;

import com.obvivio.erni.controller.data.iooptimization.utility.IdentifierUtil;

public class IOUtil
{
	/** The name by which an information object's query refers to a column, quoted when SQL needs it. */
	public static String getIOUniqueNameFromNormalizedIOColumnName( String normalizedName )
	{
		return IdentifierUtil.addQuotes( IdentifierUtil.removeQuotes( normalizedName ) );
	}
}
