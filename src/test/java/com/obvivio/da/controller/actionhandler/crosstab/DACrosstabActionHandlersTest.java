/*
 * Runs crosstab operations through the DA servlet's own request path on the sample
 * crosstab.rptdesign. A JSON operation string is parsed, handled against a DAServerContext, and
 * the resulting updates are serialised and read back as JSON. One BirtViewerReportService serves
 * the whole class, and its runReport throws while failRuns is set, so a test can check that a
 * change is rolled back. Each test reopens the sample and reruns it first, so the crosstab starts
 * with its two measures. The helpers pick updates by target and data key and parse the JSON
 * strings inside them.
 */
package com.obvivio.da.controller.actionhandler.crosstab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.service.DAServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The crosstab operations through the DA servlet's pipeline (JSON in, JSON out) on the sample. */
public class DACrosstabActionHandlersTest
{

	/**
	 * Set by a test to make every report run throw, and reset before each test.
	 */
	static boolean failRuns;

	/**
	 * Created once for the class and destroyed after it.
	 */
	static BirtViewerReportService service;

	DAServerContext context;

	@BeforeClass
	public static void startService( ) throws Exception
	{
		// Designs are read from the webapp's reports folder, and documents go to a fresh temp
		// directory.
		service = new BirtViewerReportService( new File( "src/main/webapp/reports" ),
				Files.createTempDirectory( "da-test" ).toFile( ) ) {

			@Override
			public String runReport( IViewerReportDesignHandle design, String outputDocName,
					InputOptions options, Map parameters, OutputOptions outputOptions )
					throws ReportServiceException
			{
				if ( failRuns )
					throw new ReportServiceException( "down" );
				return super.runReport( design, outputDocName, options, parameters, outputOptions );
			}
		};
	}

	@AfterClass
	public static void stopService( )
	{
		service.destroy( );
	}

	@Before
	public void openSample( ) throws Exception
	{
		// Reset first, so a flag left set by an earlier test cannot make this setup's rerun fail.
		failRuns = false;
		context = new DAServerContext( service );
		context.openReportDesign( "crosstab.rptdesign" );
		// A first run, so each test starts from a rendered report.
		run( "ReRunReport", null );
	}

	/** The updates answering one operation, with the operand target=T. */
	private JSONArray run( String operator, String data )
	{
		// The request holds one operation whose operand list sets target to T. Data, when given,
		// is spliced in as raw JSON.
		String json = "{\"operation\":[{\"operator\":\"" + operator
				+ "\",\"oprand\":[{\"name\":\"target\",\"value\":\"T\"}]"
				+ ( data == null ? "" : ",\"data\":" + data ) + "}]}";
		// The round trip through toJson and back checks the updates in the form the client
		// receives.
		return JSONObject.fromObject( DAServlet.toJson( DAServlet.getUpdatedObjects( context,
				DAServlet.parseRequest( json ) ) ) ).getJSONArray( "updateData" );
	}

	private static JSONObject update( JSONArray updates, String target, String key )
	{
		// The first matching update wins. A null key matches any update of the target, and no
		// match fails the test with the full update list.
		for ( Object o : updates )
		{
			JSONObject update = (JSONObject) o;
			if ( update.getString( "target" ).equals( target )
					&& ( key == null || update.getJSONObject( "data" ).has( key ) ) )
				return update;
		}
		throw new AssertionError( "no update of " + target + " with " + key + ": " + updates );
	}

	private static String html( JSONArray updates )
	{
		return update( updates, "DAViewer", "html" ).getJSONObject( "data" ).getString( "html" );
	}

	private static JSONObject json( JSONArray updates, String target, String key )
	{
		// The value under key is itself a JSON string, so it is parsed a second time.
		return JSONObject.fromObject( update( updates, target, key ).getJSONObject( "data" ).getString( key ) );
	}

	private int measureCount( )
	{
		// Counts the measure elements in the design's SalesCrosstab, which the sample starts at 2.
		return context.getReportDesignHandle( ).findElement( "SalesCrosstab" ).getContentCount( "measures" );
	}

	@Test
	public void addMeasureOfTheCubeAddsAColumnOfValues( )
	{
		// maxRevenue is a cube measure, so it is added without an expression at column 2.
		JSONArray updates = run( "AddMeasure", "{\"measureView\":{\"measureName\":\"maxRevenue\",\"index\":2}}" );
		assertTrue( html( updates ).contains( "maxRevenue" ) && html( updates ).contains( "685" ) );
		assertEquals( "maxRevenue", json( updates, IDAConstants.DA_CROSSTAB_LAYOUT_VIEW_JS, "json" ).getJSONObject( "measures" )
				.getJSONArray( "measureView" ).getJSONObject( 2 ).getString( "measureName" ) );
		// No comparison is set, so row comparison is reported unavailable.
		assertFalse( json( updates, "DAViewer", "json" ).getBoolean( "rowCompareAvail" ) );
	}

	@Test
	public void aComputedMeasureThatDoesNotParseIsRefused( )
	{
		// "+*" does not parse, so the only update is the error dialog and the design keeps its 2
		// measures.
		JSONArray updates = run( "AddMeasure", "{\"measureView\":{\"measureName\":\"x\",\"aggregation\":{\"function\":\"SUM\",\"expression\":\"[units] +* 2\"}}}" );
		assertEquals( 1, updates.size( ) );
		assertTrue( json( updates, IDAConstants.DA_ERROR_DIALOG_JS, "json" ).getString( "message" ).contains( "not valid" ) );
		assertEquals( 2, measureCount( ) );
	}

	@Test
	public void deleteMeasureByIndexElseByName( )
	{
		// Index 0 removes the first measure. Index -1 names no position, so the name units picks
		// the other one, leaving none.
		assertFalse( html( run( "DeleteMeasure", "{\"measureView\":{\"index\":0}}" ) ).contains( "2553" ) );
		assertFalse( html( run( "DeleteMeasure", "{\"measureView\":{\"index\":-1,\"measureName\":\"units\"}}" ) ).contains( "170" ) );
		assertEquals( 0, measureCount( ) );
	}

	@Test
	public void aFailingRunUndoesTheChange( )
	{
		// With runs failing, the add must end in error code 120 and the design must be back to 2
		// measures.
		failRuns = true;
		JSONArray updates = run( "AddMeasure", "{\"measureView\":{\"measureName\":\"maxRevenue\",\"index\":2}}" );
		assertEquals( 120, json( updates, IDAConstants.DA_ERROR_DIALOG_JS, "json" ).getInt( "code" ) );
		assertEquals( 2, measureCount( ) );
	}

	@Test
	public void compareDrillAnswersTheLevelsAndMembersOfTheDimension( )
	{
		// levelNames comes as one string holding a JSON array, and each row lists member names
		// from the top level down.
		JSONObject drill = json( run( "GetCompareDrill", "{\"crosstabDriller\":{\"dimension\":\"Region\"}}" ),
				IDAConstants.DA_SELECTED_COMPARE_DIALOG_JS, "json" );
		assertEquals( "[\"Region/region\",\"Region/country\"]", drill.getString( "levelNames" ) );
		assertTrue( drill.getJSONArray( "rows" ).contains( JSONArray.fromObject( "[\"Europe\",\"France\"]" ) ) );
	}

	@Test
	public void aColumnComparisonGivesTheDifferenceOfTheCellsBesideAComputedMeasure( )
	{
		run( "AddMeasure", "{\"measureView\":{\"measureName\":\"maxRevenue\",\"index\":2}}" );
		run( "AddMeasure", "{\"measureView\":{\"measureName\":\"avgPrice\",\"index\":3,\"aggregation\":{\"function\":\"SUM\",\"expression\":\"[revenue] / [units]\"}}}" );
		// The computed avgPrice measure is added before a year comparison is applied. The expected
		// text checks three neighbouring cells in each of two rows of the rendered page.
		JSONArray updates = run( "ApplyCompare", "{\"crosstabComparison\":{\"levelName\":\"Time/year\",\"label\":\"2014 vs 2013\","
				+ "\"firstCondition\":{\"crosstabComparisonValue\":[{\"levelName\":\"Time/year\",\"value\":\"2014\"}]},"
				+ "\"secondCondition\":{\"crosstabComparisonValue\":[{\"levelName\":\"Time/year\",\"value\":\"2013\"}]}}}" );
		// The sender, target T, is told to close.
		assertEquals( "Close", update( updates, "T", null ).getString( "action" ) );
		String page = html( updates ).replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " );
		assertTrue( page, page.contains( "224 16 31" ) && page.contains( "-531 -30 43" ) );
	}

	@Test
	public void applyGetAndCheckCompare( )
	{
		String compare = "{\"crosstabComparison\":{\"levelName\":\"Region/region\",\"label\":\"EU vs AS\","
				+ "\"firstCondition\":{\"crosstabComparisonValue\":[{\"levelName\":\"Region/region\",\"value\":\"Europe\"}]},"
				+ "\"secondCondition\":{\"crosstabComparisonValue\":[{\"levelName\":\"Region/region\",\"value\":\"Asia\"}]}}}";
		JSONArray updates = run( "ApplyCompare", compare );
		assertEquals( "Close", update( updates, "T", null ).getString( "action" ) );
		// In the rendered text, the compare row's label is directly followed by its value.
		assertTrue( html( updates ).replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " ).contains( "EU vs AS 2207" ) );

		// GetCompare returns the comparison stored for the level, with its label and both
		// conditions.
		JSONObject got = update( run( "GetCompare", "{\"crosstabComparison\":{\"levelName\":\"Region/region\"}}" ),
				IDAConstants.DA_SELECTED_COMPARE_DIALOG_JS, "crosstabComparison" ).getJSONObject( "data" ).getJSONObject( "crosstabComparison" );
		assertEquals( "EU vs AS", got.getString( "label" ) );
		assertEquals( "Asia", got.getJSONObject( "secondCondition" ).getJSONArray( "crosstabComparisonValue" ).getJSONObject( 0 ).getString( "value" ) );

		// CheckCompare with no data reports a row comparison on Region/region and none on columns.
		JSONObject check = json( run( "CheckCompare", null ), "DAViewer", "json" );
		assertTrue( check.getBoolean( "rowCompareAvail" ) );
		assertEquals( "Region/region", check.getString( "rowCompareLevelName" ) );
		assertFalse( check.getBoolean( "colCompareAvail" ) );
	}
}
