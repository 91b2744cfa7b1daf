/*
 * Runs the ApplyDatamartCube operation through the same path the DA servlet uses. Each call builds
 * a JSON request string, parses it with DAServlet.parseRequest, runs it through getUpdatedObjects
 * against a DAServerContext that holds the crosstab design open, and reads the first update's data
 * back out of the serialized response. A successful call is checked by rendering the report
 * document it names and inspecting the crosstab at the top of that report's body. A failed call is
 * checked by the numeric code in its answer. One BirtViewerReportService is shared by all tests in
 * the class, while each test gets a fresh context.
 */
package com.obvivio.da.service.actionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.data.impl.DADataMart;
import com.obvivio.da.service.DAServlet;
import com.obvivio.schemas.GetUpdatedObjectsResponse;

import java.io.File;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.util.ResourceLocatorImpl;
import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Opening a cube or a linked data model of the sample data mart, through the DA servlet's pipeline. */
public class DAApplyDatamartCubeActionHandlerTest
{

	/**
	 * Created once before the class and destroyed after it, so every test and context share the
	 * one service.
	 */
	static BirtViewerReportService service;
	DAServerContext context;

	@BeforeClass
	public static void startService( ) throws Exception
	{
		// Designs and libraries are resolved from the webapp's reports folder, and each run of the
		// class gets a new temporary directory as the second argument.
		service = new BirtViewerReportService( new File( "src/main/webapp/reports" ),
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
		// The instance initializer of this anonymous subclass sets resourceLocator. The last test
		// shows that a context built without it fails to find the template, with code 72.
		context = new DAServerContext( service ) {

			{
				resourceLocator = new ResourceLocatorImpl( );
			}
		};
		// Each test starts again from the crosstab sample, so a design opened by an earlier test
		// does not carry over.
		context.openReportDesign( "crosstab.rptdesign" );
	}

	private static String request( String dataMart, String json )
	{
		// The data's JSON is embedded as a string value, so its double quotes are escaped; for
		// example {"name":"SalesCube"} is sent as "{\"name\":\"SalesCube\"}".
		return "{\"operation\":[{\"operator\":\"ApplyDatamartCube\",\"oprand\":[{\"name\":\"dataMart\",\"value\":\""
				+ dataMart + "\"}],\"data\":{\"json\":\"" + json.replace( "\"", "\\\"" ) + "\"}}]}";
	}

	/** The first update of ApplyDatamartCube on a data mart with the data's JSON. */
	private JSONObject apply( String dataMart, String json )
	{
		GetUpdatedObjectsResponse response = DAServlet.getUpdatedObjects( context,
				DAServlet.parseRequest( request( dataMart, json ) ) );
		// The response is serialized with toJson and parsed again, so assertions see the JSON a
		// client receives; only the first entry of updateData is read.
		return JSONObject.fromObject( DAServlet.toJson( response ) )
				.getJSONArray( "updateData" ).getJSONObject( 0 ).getJSONObject( "data" );
	}

	private static int code( JSONObject data )
	{
		// The data's json field is itself a JSON string, so it is parsed a second time to read
		// code.
		return JSONObject.fromObject( data.getString( "json" ) ).getInt( "code" );
	}

	/** The crosstab of the report a Refresh update shows. */
	private ExtendedItemHandle crosstabOf( JSONObject data ) throws Exception
	{
		JSONObject refresh = JSONObject.fromObject( data.getString( "json" ) );
		assertEquals( "Refresh", refresh.getString( "action" ) );
		String document = refresh.getString( "reportDocument" );
		// Rendering page 1 and finding a table shows that the new report document exists and runs
		// before its design is inspected.
		assertTrue( service.getPage( document, "1", new InputOptions( ) ).toString( "UTF-8" ).contains( "<table" ) );
		ReportDesignHandle design = (ReportDesignHandle) ( (IReportRunnable) service.getReportDesignHandle( document,
				new InputOptions( ) ).getDesignObject( ) ).getDesignHandle( );
		// The crosstab is expected to be the first element of the generated report's body.
		return (ExtendedItemHandle) design.getBody( ).get( 0 );
	}

	@Test
	public void openingACubeOrALinkedDataModelShowsANewReportBoundToIt( ) throws Exception
	{
		JSONObject data = apply( "salesmart.rptlibrary", "{\"name\":\"SalesCube\"}" );
		ExtendedItemHandle crosstab = crosstabOf( data );
		assertEquals( "SalesCube", crosstab.getCube( ).getName( ) );
		// the new report's first measure shows its value, though the first run held no data of the cube
		context.openReportDesign( JSONObject.fromObject( data.getString( "json" ) ).getString( "reportDocument" ) );
		String added = DAServlet.toJson( DAServlet.getUpdatedObjects( context, DAServlet.parseRequest(
				"{\"operation\":[{\"operator\":\"AddMeasure\",\"data\":{\"measureView\":{\"measureName\":\"units\",\"index\":0}}}]}" ) ) );
		// The whole answer is passed as the assertion message, so a failure shows what AddMeasure
		// returned.
		assertTrue( added, added.contains( "850" ) );

		// With dataType linkedDataModel the crosstab is bound to a data set of that name instead
		// of a cube, so getCube gives null.
		crosstab = crosstabOf( apply( "salesmart.rptlibrary",
				"{\"name\":\"SalesModel\",\"dataType\":\"linkedDataModel\"}" ) );
		assertNull( crosstab.getCube( ) );
		assertEquals( "SalesModel", crosstab.getDataSet( ).getName( ) );
	}

	@Test
	public void aMissingNameCubeModelDataMartOrTemplateAnswersItsError( ) throws Exception
	{
		// An empty object has no name and answers 111; a name that is neither a cube nor a model
		// answers 70, and the name appears in the answer text.
		assertEquals( 111, code( apply( "salesmart.rptlibrary", "{}" ) ) );
		JSONObject error = apply( "salesmart.rptlibrary", "{\"name\":\"NoCube\"}" );
		assertEquals( 70, code( error ) );
		assertTrue( error.getString( "json" ).contains( "NoCube" ) );
		// a cube is no linked data model
		assertEquals( 112, code( apply( "salesmart.rptlibrary",
				"{\"name\":\"SalesCube\",\"dataType\":\"LinkedDataModel\"}" ) ) );
		// An unknown data mart library answers 125.
		assertEquals( 125, code( apply( "nomart.rptlibrary", "{\"name\":\"SalesCube\"}" ) ) );

		// without a resource locator the template is not found
		DADataMart dataMart = DADataMart.open( new ResourceLocatorImpl( ),
				context.getReportDesignHandle( ),
				"salesmart.rptlibrary" );
		try
		{
			// Building the handler directly skips DAServlet. The data mart is passed in already
			// opened, the response is new and the fourth argument is null. Here the failure
			// surfaces as a DAExecutionException carrying the code, rather than as an update.
			new DAApplyDatamartCubeActionHandler( new DAServerContext( service ),
					DAServlet.parseRequest( request( "", "{\"name\":\"SalesCube\"}" ) ).getOperation( )[0],
					new GetUpdatedObjectsResponse( ),
					null,
					dataMart ).execute( );
			// Reached only if execute returns normally.
			fail( );
		}
		catch ( DAExecutionException e )
		{
			assertEquals( 72, e.getCode( ) );
		}
	}
}
