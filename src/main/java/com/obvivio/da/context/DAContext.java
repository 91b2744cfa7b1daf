/*
 * Keeps the state of one DA session: the open design, its document, the viewing flags, the
 * analysis limits and two caches. openReportDesign fetches a design through the report service,
 * stores its handles and names, and resets the page, completed flag, connection handle and cache
 * map; until then the design getters return null. Subclasses provide the request, servlet context
 * and portal session. cachedMeasureData stays the same object for the whole session, while
 * cachedMap is replaced on each reset.
 */
package com.obvivio.da.context;

import com.obvivio.da.datatype.DACachedMeasureData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * The state of a DA session that the web and the server contexts share.
 */
public abstract class DAContext implements IDAContext
{

	protected IViewerReportService reportService;
	protected String reportDesignName;
	protected IViewerReportDesignHandle viewerDesignHandle;
	protected ReportDesignHandle reportDesignHandle;
	protected String reportDocumentName;
	/**
	 * Starts at 1; openReportDesign sets it back to 1.
	 */
	protected long pageNo = 1;
	/**
	 * True until a run says otherwise; opening a design sets it true again.
	 */
	protected boolean completed = true;
	protected String connectionHandle;
	protected boolean needRender;
	protected String reportletBookmark;
	protected boolean progressive;
	/**
	 * This class has no setters for the progressive flag, the cube limits, the drill size or the
	 * resource locator; they keep these defaults unless a subclass assigns them.
	 */
	protected int cubeRowEdgeLimit;
	protected int cubeColumnEdgeLimit;
	/**
	 * At most 100 members per drill unless a subclass changes it.
	 */
	protected int maxDrillSize = 100;
	/**
	 * The JVM's default locale until a subclass replaces it.
	 */
	protected Locale locale = Locale.getDefault( );
	protected IResourceLocator resourceLocator;
	protected Map cachedMap = new HashMap( );
	/**
	 * Final: openReportDesign and resetCachedMap leave it as it is.
	 */
	protected final DACachedMeasureData cachedMeasureData = new DACachedMeasureData( );
	protected boolean rowCompareAvail;
	protected boolean colCompareAvail;

	protected DAContext( IViewerReportService reportService )
	{
		this.reportService = reportService;
	}

	/**
	 * Opens a report design through the report service: it becomes the design
	 * of this session, and its document the one that the session views.
	 */
	public void openReportDesign( String designName )
			throws ReportServiceException
	{
		// The handle is fetched before any field changes, so a ReportServiceException leaves the
		// previous design and state in place.
		IViewerReportDesignHandle handle = reportService.getReportDesignHandle( designName,
				getReportServiceInputOptions( ) );
		reportDesignName = designName;
		viewerDesignHandle = handle;
		// The design object is taken as an IReportRunnable and its design handle as a
		// ReportDesignHandle; another kind of object throws ClassCastException.
		reportDesignHandle = (ReportDesignHandle) ( (IReportRunnable) handle.getDesignObject( ) ).getDesignHandle( );
		reportDocumentName = handle.getDocumentName( );
		// The new document starts at page 1, completed, with no pending connection handle;
		// needRender and the reportlet bookmark keep their values.
		pageNo = 1;
		completed = true;
		connectionHandle = null;
		resetCachedMap( );
	}

	public String getReportDesignName( )
	{
		return reportDesignName;
	}

	public ReportDesignHandle getReportDesignHandle( )
	{
		return reportDesignHandle;
	}

	public IViewerReportDesignHandle getReportViewerDesignHandle( )
	{
		return viewerDesignHandle;
	}

	public String getReportDocumentName( )
	{
		return reportDocumentName;
	}

	public IViewerReportService getReportService( )
			throws ReportServiceException
	{
		// A missing service gives a checked ReportServiceException instead of a
		// NullPointerException.
		if ( reportService == null )
			throw new ReportServiceException( "No report service." );
		return reportService;
	}

	/** New options for each call, so that one call's options do not stay for the next. */
	public InputOptions getReportServiceInputOptions( )
	{
		return new InputOptions( );
	}

	public long getPageNoFromSoap( )
	{
		return pageNo;
	}

	public void setPageNoFromSoap( long pageNo )
	{
		this.pageNo = pageNo;
	}

	public boolean isCompleted( )
	{
		return completed;
	}

	public void setCompleted( boolean completed )
	{
		this.completed = completed;
	}

	public String getConnectionHandle( )
	{
		return connectionHandle;
	}

	public void setConnectionHandle( String connectionHandle )
	{
		this.connectionHandle = connectionHandle;
	}

	public boolean isNeedRender( )
	{
		return needRender;
	}

	public void setNeedRender( boolean needRender )
	{
		this.needRender = needRender;
	}

	public String getReportletBookmark( )
	{
		return reportletBookmark;
	}

	public void setReportletBookmark( String bookmark )
	{
		reportletBookmark = bookmark;
	}

	public boolean isProgressive( )
	{
		return progressive;
	}

	public int getCubeRowEdgeLimit( )
	{
		return cubeRowEdgeLimit;
	}

	public int getCubeColumnEdgeLimit( )
	{
		return cubeColumnEdgeLimit;
	}

	public int getMaxDrillSize( )
	{
		return maxDrillSize;
	}

	public Locale getLocale( )
	{
		return locale;
	}

	public IResourceLocator getResourceLocator( )
	{
		return resourceLocator;
	}

	public String saveTransientReportDesign( ReportDesignHandle design )
			throws ReportServiceException
	{
		try
		{
			// createTempFile picks a new unique name in the default temporary directory, and
			// deleteOnExit removes the file when the JVM exits.
			File file = File.createTempFile( "transient", ".rptdesign" );
			file.deleteOnExit( );
			design.saveAs( file.getPath( ) );
			return file.getPath( );
		}
		catch ( IOException e )
		{
			// The IOException is kept as the cause.
			throw new ReportServiceException( "Cannot save the transient design: " + e.getMessage( ), e );
		}
	}

	public Map getCachedMap( )
	{
		return cachedMap;
	}

	public void resetCachedMap( )
	{
		// Replaced, not cleared: a map obtained earlier from getCachedMap keeps its old entries.
		cachedMap = new HashMap( );
	}

	public DACachedMeasureData getCachedMeasureData( )
	{
		return cachedMeasureData;
	}

	public boolean isRowCompareAvail( )
	{
		return rowCompareAvail;
	}

	public void setRowCompareAvail( boolean available )
	{
		rowCompareAvail = available;
	}

	public boolean isColCompareAvail( )
	{
		return colCompareAvail;
	}

	public void setColCompareAvail( boolean available )
	{
		colCompareAvail = available;
	}
}
