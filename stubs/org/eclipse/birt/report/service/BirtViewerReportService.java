/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * the report service. It really runs report designs on the BIRT engine into report
 * documents in a work folder, counts and renders their pages, and cancels unfinished runs.
 */
package org.eclipse.birt.report.service;

import com.obvivio.common.breparser.engine.BreParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLImageHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.data.dte.DteMetaInfoIOUtil;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

public class BirtViewerReportService implements IViewerReportService
{
	private IReportEngine engine;

	private static final AtomicLong COUNTER = new AtomicLong( );

	/** Suffix of the copy of a document whose data later runs reuse. */
	private static final String DATA = ".data";

	private final File designFolder;
	private final File workFolder;

	/** The unfinished generations, by document name. */
	private final Map<String, Generation> running = new ConcurrentHashMap<String, Generation>( );

	/** One run of a design into a document (in a thread of its own when progressive). */
	private class Generation extends Thread
	{
		final String handle = "run-" + COUNTER.incrementAndGet( );
		final String docName;
		final IRunTask task;
		final IDocArchiveReader source;
		Exception failure;

		Generation( String docName, IRunTask task, IDocArchiveReader source )
		{
			this.docName = docName;
			this.task = task;
			this.source = source;
		}

		public void run( )
		{
			File tmp = new File( docName + ".tmp" );
			try
			{
				task.run( tmp.getPath( ) );
				if ( task.getStatus( ) == IRunTask.STATUS_SUCCEEDED )
				{
					closeSource( );
					File doc = new File( docName );
					if ( doc.exists( ) && !doc.delete( ) )
						throw new IllegalStateException( "Cannot replace " + docName );
					if ( !tmp.renameTo( doc ) )
						throw new IllegalStateException( "Cannot write " + docName );
					// a run on fresh data keeps them for the runs that reuse them
					if ( source == null )
						Files.copy( doc.toPath( ), new File( docName + DATA ).toPath( ),
								StandardCopyOption.REPLACE_EXISTING );
				}
				else if ( !task.getErrors( ).isEmpty( ) )
					failure = new Exception( String.valueOf( task.getErrors( ).get( 0 ) ) );
			}
			catch ( Exception e )
			{
				failure = e;
			}
			finally
			{
				task.close( );
				closeSource( );
				tmp.delete( );
				running.remove( docName, this );
			}
		}

		private void closeSource( )
		{
			try
			{
				if ( source != null )
					source.close( );
			}
			catch ( Exception e )
			{
				// already closed
			}
		}
	}

	/**
	 * @param designFolder where the design names are resolved
	 * @param workFolder where the report documents are written
	 */
	public BirtViewerReportService( File designFolder, File workFolder )
	{
		this.designFolder = designFolder;
		this.workFolder = workFolder;
		workFolder.mkdirs( );
	}

	synchronized IReportEngine engine( ) throws ReportServiceException
	{
		if ( engine == null )
		{
			try
			{
				EngineConfig config = new EngineConfig( );
				config.setLogConfig( null, Level.WARNING );
				// resources that the designs name (e.g. flat files) are found beside them
				config.setResourcePath( designFolder.getAbsolutePath( ) );
				Platform.startup( config );
				IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
				engine = factory.createReportEngine( config );
			}
			catch ( Exception e )
			{
				throw new ReportServiceException( "The report engine does not start.", e );
			}
		}
		return engine;
	}

	/** Stops the engine of this service. */
	public synchronized void destroy( )
	{
		if ( engine != null )
			engine.destroy( );
		engine = null;
	}

	public IViewerReportDesignHandle getReportDesignHandle( String designName,
			InputOptions options ) throws ReportServiceException
	{
		// an absolute name (e.g. a transient design) is taken as it is
		File file = new File( designName ).isAbsolute( ) ? new File( designName )
				: new File( designFolder, designName );
		try
		{
			// a report document of the work folder opens with its own design, and runs write it again
			if ( file.getName( ).endsWith( ".rptdocument" ) )
			{
				file = new File( workFolder, file.getName( ) );
				IReportDocument document = openDocument( file.getPath( ) );
				BirtViewerReportDesignHandle handle = new BirtViewerReportDesignHandle( "rptDesignObject",
						document.getReportRunnable( ) );
				document.close( );
				handle.setFileName( file.getPath( ) );
				handle.setDocumentName( file.getPath( ) );
				return handle;
			}
			IReportRunnable runnable = engine( ).openReportDesign( file.getPath( ) );
			BirtViewerReportDesignHandle handle = new BirtViewerReportDesignHandle( "rptDesignObject",
					runnable );
			handle.setFileName( file.getPath( ) );
			String base = file.getName( ).replaceAll( "\\.rptdesign$", "" );
			handle.setDocumentName( new File( workFolder, base
					+ "-"
					+ COUNTER.incrementAndGet( )
					+ ".rptdocument" ).getPath( ) );
			return handle;
		}
		catch ( Exception e )
		{
			throw new ReportServiceException( "Cannot open " + designName + ": " + e.getMessage( ), e );
		}
	}

	public String runReport( IViewerReportDesignHandle design,
			String outputDocName, InputOptions runOptions, Map parameters,
			OutputOptions outputOptions ) throws ReportServiceException
	{
		String docName = (String) runOptions.getOption( "sourceDocument" );
		if ( docName == null )
			docName = outputDocName != null ? outputDocName : design.getDocumentName( );
		cancel( docName );
		IDocArchiveReader source = null;
		try
		{
			// a new runnable on the live design, so that changes of the design take effect
			// (BIRT report expressions of the crosstab analysis run as JavaScript)
			IReportRunnable runnable = engine( ).openReportDesign( BreParser.toJavaScript( (ReportDesignHandle) ( (IReportRunnable) design.getDesignObject( ) ).getDesignHandle( ) ) );
			IRunTask task = engine( ).createRunTask( runnable );
			if ( parameters != null )
				task.setParameterValues( parameters );
			Map appContext = new HashMap( );
			putLimit( appContext, DataEngine.CUBECUSROR_FETCH_LIMIT_ON_ROW_EDGE,
					runOptions.getOption( "BIRTCubeFetchLimitOnRowEdge" ) );
			putLimit( appContext, DataEngine.CUBECURSOR_FETCH_LIMIT_ON_COLUMN_EDGE,
					runOptions.getOption( "BIRTCubeFetchLimitOnColumnEdge" ) );
			task.setAppContext( appContext );
			// without refresh the data of the document's last run on fresh data are reused
			// (a reportlet needs them)
			if ( !Boolean.TRUE.equals( runOptions.getOption( "BIRTDocumentRefreshData" ) )
					&& new File( docName + DATA ).exists( ) )
			{
				source = new ArchiveReader( new ArchiveFile( docName + DATA, "r" ) );
				String bookmark = (String) runOptions.getOption( "reportletBookMark" );
				// unless that document holds no data for one of its queries (e.g. a crosstab that was empty)
				if ( !holdsData( source ) )
				{
					source.close( );
					source = null;
				}
				else if ( bookmark != null )
					task.setDataSource( source, bookmark );
				else
					task.setDataSource( source );
			}
			Generation generation = new Generation( docName, task, source );
			running.put( docName, generation );
			if ( "true".equals( runOptions.getOption( "EnableProgressViewing" ) ) )
			{
				generation.start( );
				generation.join( 200 );
			}
			else
				generation.run( );
			if ( generation.failure != null )
				throw generation.failure;
			boolean completed = !generation.isAlive( );
			outputOptions.setOption( "completed", Boolean.valueOf( completed ) );
			outputOptions.setOption( "connectionhandle", completed ? null : generation.handle );
			return docName;
		}
		catch ( ReportServiceException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new ReportServiceException( "Cannot run the report: " + e.getMessage( ), e );
		}
	}

	/** Whether the document holds the data of every query that its run executed. */
	private static boolean holdsData( IDocArchiveReader document ) throws IOException
	{
		for ( Object query : DteMetaInfoIOUtil.loadDteMetaInfo( document ) )
			if ( ( (String[]) query )[3] == null )
				return false;
		return true;
	}

	private static void putLimit( Map appContext, String key, Object limit )
	{
		if ( limit != null )
			appContext.put( key, limit );
	}

	public long getPageCount( String docName, InputOptions options,
			OutputOptions outputOptions ) throws ReportServiceException
	{
		Generation generation = running.get( docName );
		outputOptions.setOption( "completed", Boolean.valueOf( generation == null ) );
		if ( generation != null )
			outputOptions.setOption( "connectionhandle", generation.handle );
		if ( !new File( docName ).exists( ) )
			return 0;
		IReportDocument document = openDocument( docName );
		try
		{
			return document.getPageCount( );
		}
		finally
		{
			document.close( );
		}
	}

	public void cancelReport( String docName, InputOptions options )
			throws ReportServiceException
	{
		cancel( docName );
	}

	private void cancel( String docName ) throws ReportServiceException
	{
		Generation generation = running.get( docName );
		if ( generation == null )
			return;
		generation.task.cancel( );
		try
		{
			generation.join( );
		}
		catch ( InterruptedException e )
		{
			throw new ReportServiceException( "Cancel interrupted.", e );
		}
	}

	public ByteArrayOutputStream getPage( String docName, String pageID,
			InputOptions renderOptions ) throws ReportServiceException
	{
		IReportDocument document = openDocument( docName );
		try
		{
			IRenderTask task = engine( ).createRenderTask( document );
			ByteArrayOutputStream out = new ByteArrayOutputStream( );
			HTMLRenderOption option = new HTMLRenderOption( );
			option.setOutputFormat( HTMLRenderOption.OUTPUT_FORMAT_HTML );
			option.setEmbeddable( true );
			option.setOutputStream( out );
			// a chart's image goes into the page as a data URI: the page's HTML stands alone
			option.setImageHandler( new HTMLImageHandler( ) {

				public String onCustomImage( IImage image, IReportContext context )
				{
					return "data:" + image.getMimeType( ) + ";base64," //$NON-NLS-1$ //$NON-NLS-2$
							+ Base64.getEncoder( ).encodeToString( image.getImageData( ) );
				}
			} );
			task.setRenderOption( option );
			task.setPageNumber( Long.parseLong( pageID ) );
			task.render( );
			task.close( );
			return out;
		}
		catch ( Exception e )
		{
			throw new ReportServiceException( "Cannot render page " + pageID + ": " + e.getMessage( ), e );
		}
		finally
		{
			document.close( );
		}
	}

	private IReportDocument openDocument( String docName )
			throws ReportServiceException
	{
		try
		{
			return engine( ).openReportDocument( docName );
		}
		catch ( Exception e )
		{
			throw new ReportServiceException( "Cannot open " + docName + ": " + e.getMessage( ), e );
		}
	}
}
