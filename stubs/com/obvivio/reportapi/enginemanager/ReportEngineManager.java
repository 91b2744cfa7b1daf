/*
 * Stand-in for the report platform's engine manager: starts and holds a real BIRT report engine
 * under the name "birt" and reports its state (2 = ready).
 */
package com.obvivio.reportapi.enginemanager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

import com.obvivio.reportapi.engine.IReportEngine;

public class ReportEngineManager
{
	public static final int STOPPED = 0;
	public static final int READY = 2;

	private static final ReportEngineManager instance = new ReportEngineManager( );

	private final Map<String, IReportEngine> engines = new HashMap<String, IReportEngine>( );
	private volatile int state = STOPPED;

	/** The "birt" engine: wraps a BIRT engine. */
	public static class BirtEngine implements IReportEngine
	{
		private final org.eclipse.birt.report.engine.api.IReportEngine engine;

		BirtEngine( org.eclipse.birt.report.engine.api.IReportEngine engine )
		{
			this.engine = engine;
		}

		public org.eclipse.birt.report.engine.api.IReportEngine getReportEngine( )
		{
			return engine;
		}
	}

	public static ReportEngineManager getInstance( )
	{
		return instance;
	}

	public int getState( )
	{
		return state;
	}

	public synchronized IReportEngine getReportEngine( String type )
	{
		return engines.get( type );
	}

	/** Starts the "birt" engine, whose HTML images are served back by URL. */
	public synchronized void startup( ) throws BirtException
	{
		if ( state == READY )
		{
			return;
		}
		EngineConfig config = new EngineConfig( );
		HTMLRenderOption htmlOptions = new HTMLRenderOption( );
		htmlOptions.setImageHandler( new HTMLServerImageHandler( ) );
		config.getEmitterConfigs( ).put( "html", htmlOptions );
		Platform.startup( config );
		IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
		engines.put( "birt", new BirtEngine( factory.createReportEngine( config ) ) );
		state = READY;
	}

	public synchronized void shutdown( )
	{
		for ( IReportEngine engine : engines.values( ) )
		{
			( (BirtEngine) engine ).getReportEngine( ).destroy( );
		}
		engines.clear( );
		state = STOPPED;
	}
}
