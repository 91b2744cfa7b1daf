package com.obvivio.birt;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Helpers for the BIRT viewer settings of the web application.
 */
public class BirtViewerUtil
{
	/**
	 * An absolute path stays as it is, a relative one is taken inside the web application. Null
	 * stays null.
	 */
	public static String resolveRelativePath( String path, ServletContext context )
	{
		if ( path == null || new File( path ).isAbsolute( ) )
		{
			return path;
		}
		String realPath = context.getRealPath( path.startsWith( "/" ) ? path : "/" + path );
		return realPath != null ? realPath : path;
	}
}
