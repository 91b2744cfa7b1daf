/*
 * Returns a throwable's printed stack trace, causes included, as one string.
 */
package com.obvivio.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
	public static String getStackTrace( Throwable t )
	{
		StringWriter out = new StringWriter( );
		t.printStackTrace( new PrintWriter( out ) );
		return out.toString( );
	}
}
