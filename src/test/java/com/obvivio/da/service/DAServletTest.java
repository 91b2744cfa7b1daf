/*
 * Drives the servlet's request path end to end. run builds an operation JSON from name and value
 * pairs, DAServlet parses it and applies it to the context, and the response is turned back into
 * JSON for reading. The report service subclasses the real one to note each run's input options
 * and each cancelled document, and it can mark page counts as unfinished. Before each test the
 * sample design is reopened and rendered once, then the notes are cleared, so only the test's own
 * runs count.
 */
package com.obvivio.da.service;

import com.obvivio.da.IDAConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.da.context.DAServerContext;
import com.obvivio.schemas.GetUpdatedObjectsResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The viewing jobs, through the DA servlet's pipeline (JSON in, JSON out) on the sample design. */
public class DAServletTest
{

	/** The real report service, noting the options of its runs and its cancels. */
	static class NotingService extends BirtViewerReportService
	{

		/**
		 * These notes are shared by all tests and emptied in openSample. While unfinished is true,
		 * getPageCount reports the run as not completed.
		 */
		final List<InputOptions> runs = new ArrayList<InputOptions>( );
		final List<String> cancels = new ArrayList<String>( );
		boolean unfinished;

		NotingService( File designs, File work )
		{
			super( designs, work );
		}

		@Override
		public String runReport( IViewerReportDesignHandle design,
				String outputDocName, InputOptions options, Map parameters,
				OutputOptions outputOptions ) throws ReportServiceException
		{
			// The options are noted before delegating, so a run that then throws is still counted.
			runs.add( options );
			return super.runReport( design, outputDocName, options, parameters, outputOptions );
		}

		@Override
		public long getPageCount( String docName, InputOptions options,
				OutputOptions outputOptions ) throws ReportServiceException
		{
			// The real count is returned, and only the completed option on the output is forced to
			// false.
			long count = super.getPageCount( docName, options, outputOptions );
			if ( unfinished )
				outputOptions.setOption( "completed", Boolean.FALSE );
			return count;
		}

		@Override
		public void cancelReport( String docName, InputOptions options )
				throws ReportServiceException
		{
			cancels.add( docName );
			super.cancelReport( docName, options );
		}
	}

	static NotingService service;
	DAServerContext context;

	@BeforeClass
	public static void startService( ) throws Exception
	{
		service = new NotingService( new File( "src/main/webapp/reports" ),
				Files.createTempDirectory( "da-test" ).toFile( ) );
	}

	@AfterClass
	public static void stopService( )
	{
		service.destroy( );
	}

	@Before
	public void openSample( ) throws Exception
	{
		context = new DAServerContext( service );
		context.openReportDesign( "crosstab.rptdesign" );
		run( "ReRunReport", "render", "true" );
		service.runs.clear( );
		service.cancels.clear( );
	}

	private JSONObject run( String operator, String... operands )
	{
		// Operands come in name, value pairs under the key oprand. For example,
		// run("GetPageCount", "page", "1") sends
		// {"operation":[{"operator":"GetPageCount","oprand":[{"name":"page","value":"1"}]}]}.
		StringBuilder json = new StringBuilder( "{\"operation\":[{\"operator\":\"" + operator + "\",\"oprand\":[" );
		for ( int i = 0; i < operands.length; i += 2 )
			json.append( i > 0 ? "," : "" ).append( "{\"name\":\"" + operands[i] + "\",\"value\":\"" + operands[i + 1] + "\"}" );
		GetUpdatedObjectsResponse response = DAServlet.getUpdatedObjects( context,
				DAServlet.parseRequest( json + "]}]}" ) );
		return JSONObject.fromObject( DAServlet.toJson( response ) );
	}

	private static JSONObject page( JSONObject answer )
	{
		// Reads the page object from the first update entry; the opening test, which asks for
		// rendering, finds it in the second entry instead.
		return answer.getJSONArray( "updateData" ).getJSONObject( 0 ).getJSONObject( "data" ).getJSONObject( "page" );
	}

	@Test
	public void openingShowsTheFirstPageOfTheCrosstab( ) throws Exception
	{
		// A fresh context is opened here, so the answer checked is that context's first run.
		context = new DAServerContext( service );
		context.openReportDesign( "crosstab.rptdesign" );
		JSONObject answer = run( "ReRunReport", "render", "true" );
		JSONObject viewer = answer.getJSONArray( "updateData" ).getJSONObject( 0 );
		assertEquals( "DAViewer", viewer.getString( "target" ) );
		String html = viewer.getJSONObject( "data" ).getString( "html" );
		assertTrue( html.contains( "Americas" ) && html.contains( "Revenue" ) && html.contains( "2553" ) );
		JSONObject page = answer.getJSONArray( "updateData" ).getJSONObject( 1 ).getJSONObject( "data" ).getJSONObject( "page" );
		assertEquals( "1", page.getString( "pageNumber" ) );
	}

	@Test
	public void pageCountAnswersThePageOfTheRealTotal( ) throws Exception
	{
		// totalPage must equal the service's own count for the same document, and completed is
		// true while the service leaves that option alone.
		JSONObject page = page( run( "GetPageCount", "page", "1" ) );
		assertEquals( "1", page.getString( "pageNumber" ) );
		long total = service.getPageCount( context.getReportDocumentName( ), new InputOptions( ), new OutputOptions( ) );
		assertEquals( String.valueOf( total ), page.getString( "totalPage" ) );
		assertTrue( page.getBoolean( "completed" ) );

		// While unfinished is set, the answer reports not completed and the context's flag follows
		// it. The switch is reset at once, so later calls see normal counts.
		service.unfinished = true;
		page = page( run( "GetPageCount" ) );
		service.unfinished = false;
		assertFalse( page.getBoolean( "completed" ) );
		assertFalse( context.isCompleted( ) );
	}

	@Test
	public void aPageThatIsNotANumberKeepsThePreviousPage( )
	{
		// "abc" is not a number, so the page stays at 2 from the call before.
		assertEquals( "2", page( run( "GetPageCount", "page", "2" ) ).getString( "pageNumber" ) );
		assertEquals( "2", page( run( "GetPageCount", "page", "abc" ) ).getString( "pageNumber" ) );
	}

	@Test
	public void reRunWithRefreshDataRegeneratesTheDocument( ) throws Exception
	{
		File document = new File( context.getReportDocumentName( ) );
		// The timestamp is set to 0, so any rewrite of the document shows as a later time.
		document.setLastModified( 0 );
		JSONObject page = page( run( "ReRunReport", "refreshData", "true" ) );
		assertTrue( page.getBoolean( "completed" ) );
		assertTrue( document.lastModified( ) > 0 );
		assertEquals( 1, service.runs.size( ) );
		// The single run carries the refresh option, and no connection handle is left on the
		// context afterwards.
		assertEquals( Boolean.TRUE, service.runs.get( 0 ).getOption( "BIRTDocumentRefreshData" ) );
		assertNull( context.getConnectionHandle( ) );
	}

	@Test
	public void aBookmarkIsAppliedOnASecondRunAfterARefresh( )
	{
		// Refresh with a bookmark gives two runs: the first refreshes without the bookmark, the
		// second applies the bookmark without refreshing. The context keeps no bookmark
		// afterwards.
		run( "ReRunReport", "refreshData", "true", "bookmark", "SalesCrosstab" );
		assertEquals( 2, service.runs.size( ) );
		assertEquals( Boolean.TRUE, service.runs.get( 0 ).getOption( "BIRTDocumentRefreshData" ) );
		assertNull( service.runs.get( 0 ).getOption( "reportletBookMark" ) );
		assertNull( service.runs.get( 1 ).getOption( "BIRTDocumentRefreshData" ) );
		assertEquals( "SalesCrosstab", service.runs.get( 1 ).getOption( "reportletBookMark" ) );
		assertNull( context.getReportletBookmark( ) );

		service.runs.clear( );
		// Without a refresh, the bookmark goes on the one and only run.
		run( "ReRunReport", "bookmark", "SalesCrosstab" );
		assertEquals( 1, service.runs.size( ) );
		assertEquals( "SalesCrosstab", service.runs.get( 0 ).getOption( "reportletBookMark" ) );
	}

	@Test
	public void anUnfinishedEarlierRunIsCancelledOnlyWithAHandle( )
	{
		// An unfinished run with no connection handle is not cancelled.
		context.setCompleted( false );
		run( "ReRunReport" );
		assertTrue( service.cancels.isEmpty( ) );

		context.setCompleted( false );
		// Once a handle is set, the rerun cancels the current document and marks the context
		// completed.
		context.setConnectionHandle( "run-0" );
		run( "ReRunReport" );
		assertEquals( context.getReportDocumentName( ), service.cancels.get( 0 ) );
		assertTrue( context.isCompleted( ) );
	}

	@Test
	public void failuresAnswerTheErrorDialog( ) throws Exception
	{
		// An unknown operator answers the error dialog, with code 124 in its JSON payload.
		JSONObject error = run( "Nope" ).getJSONArray( "updateData" ).getJSONObject( 0 );
		assertEquals( IDAConstants.DA_ERROR_DIALOG_JS, error.getString( "target" ) );
		assertEquals( 124, JSONObject.fromObject( error.getJSONObject( "data" ).getString( "json" ) ).getInt( "code" ) );

		// a data source whose connection does not open stops the rerun before it runs
		ReportDesignHandle design = context.getReportDesignHandle( );
		// A JDBC source with an unknown driver class is added. The refreshing rerun then answers
		// code 121, and no run is noted.
		OdaDataSourceHandle broken = design.getElementFactory( )
				.newOdaDataSource( "Broken", "org.eclipse.birt.report.data.oda.jdbc" );
		broken.setProperty( "odaDriverClass", "no.such.Driver" );
		broken.setProperty( "odaURL", "jdbc:none:sales" );
		design.getDataSources( ).add( broken );
		error = run( "ReRunReport", "refreshData", "true" ).getJSONArray( "updateData" ).getJSONObject( 0 );
		assertEquals( 121, JSONObject.fromObject( error.getJSONObject( "data" ).getString( "json" ) ).getInt( "code" ) );
		assertTrue( service.runs.isEmpty( ) );
	}
}
