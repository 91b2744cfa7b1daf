package com.obvivio.da.context;

import com.obvivio.common.repository.IPortalSession;
import com.obvivio.da.datatype.DACachedMeasureData;
import com.obvivio.reportapi.enginemanager.ISessionInfo;

import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * The user's DA session: the open report design and its report document, the
 * report service that runs them, the viewing state (page, completed flag,
 * connection handle, bookmark) and the settings of the analysis.
 */
public interface IDAContext
{

	/** Name (path) of the open report design. */
	String getReportDesignName( );

	/** The open report design. */
	ReportDesignHandle getReportDesignHandle( );

	/** The open report design as the report service sees it. */
	IViewerReportDesignHandle getReportViewerDesignHandle( );

	/** Name of the report document that the design runs into. */
	String getReportDocumentName( );

	IViewerReportService getReportService( ) throws ReportServiceException;

	/** The options handed to every report service call of this session. */
	InputOptions getReportServiceInputOptions( );

	/** The page the client asked for last. */
	long getPageNoFromSoap( );

	void setPageNoFromSoap( long pageNo );

	/** Whether the last generation of the document completed. */
	boolean isCompleted( );

	void setCompleted( boolean completed );

	/** The handle of the last (maybe unfinished) generation. */
	String getConnectionHandle( );

	void setConnectionHandle( String connectionHandle );

	/** Whether the document is rendered after the next run. */
	boolean isNeedRender( );

	void setNeedRender( boolean needRender );

	/** Bookmark of the reportlet to show, null for the whole report. */
	String getReportletBookmark( );

	void setReportletBookmark( String bookmark );

	/** Whether the document is generated with progressive viewing. */
	boolean isProgressive( );

	/** Cube fetch limits of the row and column edges; 0 or less is none. */
	int getCubeRowEdgeLimit( );

	int getCubeColumnEdgeLimit( );

	/** How many members a drill may show at most. */
	int getMaxDrillSize( );

	Locale getLocale( );

	IResourceLocator getResourceLocator( );

	/** The current request, null outside a web request. */
	Object getRequest( );

	/** The web application's context, null outside the web application. */
	ServletContext getServletContext( );

	/** The user's portal session, null outside the web application. */
	IPortalSession getiPortalSession( );

	/** The session the user works under with the report server, null outside the web application. */
	ISessionInfo getSessionInfo( );

	/**
	 * Saves a design as a transient design (a file of its own that lasts while the program
	 * runs); returns the name the report service opens it by.
	 */
	String saveTransientReportDesign( ReportDesignHandle design )
			throws ReportServiceException;

	/** A cache that the crosstab model keeps while the design does not change. */
	Map getCachedMap( );

	void resetCachedMap( );

	/** Measure binding names kept between a measure change and its follow-up. */
	DACachedMeasureData getCachedMeasureData( );

	boolean isRowCompareAvail( );

	void setRowCompareAvail( boolean available );

	boolean isColCompareAvail( );

	void setColCompareAvail( boolean available );
}
