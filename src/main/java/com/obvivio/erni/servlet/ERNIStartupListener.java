/*
 * Hooks the report engine into the servlet container's lifecycle. At start-up it sets the volume
 * folder first, then builds the engine, and hands the servlet context to the service last. At
 * shutdown it stops the engine manager and then the BIRT platform.
 */
package com.obvivio.erni.servlet;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.birt.core.framework.Platform;

import com.obvivio.birt.BirtViewerUtil;
import com.obvivio.erni.context.ERNIContextParameterAccessor;
import com.obvivio.erni.service.ERNIReportEngineService;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.reportservice.VolumeManager;

/**
 * Starts the report engine service with the web application: the volume folder
 * (ERNI_REPOSITORY_PATH), the settings, then the engine, borrowed from the engine manager when
 * ERNI_USE_ENGINE_MANAGER is true, else the service's own.
 */
public class ERNIStartupListener implements ServletContextListener
{
	private static final Logger logger = Logger.getLogger( ERNIStartupListener.class.getName( ) );

	public void contextInitialized( ServletContextEvent event )
	{
		ServletContext context = event.getServletContext( );
		ERNIContextParameterAccessor.init( context );
		String volume = BirtViewerUtil.resolveRelativePath( context.getInitParameter( "ERNI_REPOSITORY_PATH" ), context );
		VolumeManager.getInstance( ).setVolumeFolder( new File( volume ) );
		// Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelt
		// parameter leaves the engine manager off.
		boolean useJREM = Boolean.parseBoolean( context.getInitParameter( "ERNI_USE_ENGINE_MANAGER" ) );
		try
		{
			// The engine instance is built before the manager starts, so if it throws, startup is
			// skipped.
			ERNIReportEngineService.initEngineInstance( context );
			if ( useJREM )
			{
				ReportEngineManager.getInstance( ).startup( );
			}
		}
		catch ( Exception e )
		{
			// A failed start is only logged, so the application still deploys and setEngineContext
			// below runs in every case.
			logger.log( Level.SEVERE, "Cannot start the report engine.", e );
		}
		ERNIReportEngineService.getInstance( ).setEngineContext( context, null, useJREM );
	}

	public void contextDestroyed( ServletContextEvent event )
	{
		// The manager is shut down even when it was never started, and before the platform it runs
		// on.
		ReportEngineManager.getInstance( ).shutdown( );
		Platform.shutdown( );
	}
}
