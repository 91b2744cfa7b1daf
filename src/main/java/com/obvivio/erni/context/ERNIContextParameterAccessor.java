/*
 * Holds the engine service's settings as one shared object. A static instance starts with built-in
 * defaults, and init builds a new object from the servlet context and swaps it in.
 */
package com.obvivio.erni.context;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The engine service's settings from web.xml (context parameters): ERNI_IMAGE_FOLDER (where
 * rendered images are written; default "images" in the container's temp folder),
 * ERNI_ENGINE_HOME (default "") and ERNI_RENDER_CASCADING_STYLE (default false).
 */
public class ERNIContextParameterAccessor
{
	private static ERNIContextParameterAccessor instance = new ERNIContextParameterAccessor( );

	/**
	 * Used only when init is never called, or when the container gives no temp folder and no
	 * ERNI_IMAGE_FOLDER is set.
	 */
	private String imageFolder = new File( System.getProperty( "java.io.tmpdir" ), "erni-images" ).getPath( );
	private String engineHome = "";
	private boolean renderCascadingStyle;

	public static ERNIContextParameterAccessor getInstance( )
	{
		return instance;
	}

	public static void init( ServletContext context )
	{
		ERNIContextParameterAccessor accessor = new ERNIContextParameterAccessor( );
		// The servlet specification names this attribute for the container's private temp folder;
		// it may be absent, which leaves the built-in default.
		File tempDir = (File) context.getAttribute( "javax.servlet.context.tempdir" );
		if ( context.getInitParameter( "ERNI_IMAGE_FOLDER" ) != null )
		{
			accessor.imageFolder = context.getInitParameter( "ERNI_IMAGE_FOLDER" );
		} else if ( tempDir != null )
		{
			accessor.imageFolder = new File( tempDir, "images" ).getPath( );
		}
		if ( context.getInitParameter( "ERNI_ENGINE_HOME" ) != null )
		{
			accessor.engineHome = context.getInitParameter( "ERNI_ENGINE_HOME" );
		}
		// Boolean.parseBoolean gives true only for "true" in any case; a missing or other value
		// gives false.
		accessor.renderCascadingStyle = Boolean.parseBoolean( context.getInitParameter( "ERNI_RENDER_CASCADING_STYLE" ) );
		// The new object is stored only after all fields are set, and callers that fetched the old
		// instance keep the old settings.
		instance = accessor;
	}

	public String getImageFolder( )
	{
		return imageFolder;
	}

	public String getEngineHome( )
	{
		return engineHome;
	}

	public boolean isRenderCascadingStyle( )
	{
		return renderCascadingStyle;
	}
}
