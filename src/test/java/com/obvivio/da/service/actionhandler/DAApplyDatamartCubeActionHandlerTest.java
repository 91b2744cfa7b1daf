package com.obvivio.da.service.actionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.service.DAServlet;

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

	static BirtViewerReportService service;
	DAServerContext context;

	@BeforeClass
	public static void startService( ) throws Exception
	{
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
		context = new DAServerContext( service ) {

			{
				resourceLocator = new ResourceLocatorImpl( );
			}
		};
		context.openReportDesign( "crosstab.rptdesign" );
	}

	/** Runs ApplyDatamartCube on the sample data mart with the data's JSON; its first update. */
	private JSONObject apply( String json )
	{
		String request = "{\"operation\":[{\"operator\":\"ApplyDatamartCube\",\"oprand\":[{\"name\":\"dataMart\",\"value\":\"salesmart.rptlibrary\"}],"
				+ "\"data\":{\"json\":\"" + json.replace( "\"", "\\\"" ) + "\"}}]}";
		System.out.println( request + " -> " + DAServlet.parseRequest( request ).getOperation( )[0].getData( ).getJson( ) );
		return JSONObject.fromObject( DAServlet.toJson( DAServlet.getUpdatedObjects( context, DAServlet.parseRequest( request ) ) ) )
				.getJSONArray( "updateData" ).getJSONObject( 0 );
	}

	private ExtendedItemHandle crosstabOf( JSONObject update ) throws Exception
	{
		assertEquals( "DAViewer", update.getString( "target" ) );
		JSONObject refresh = JSONObject.fromObject( update.getJSONObject( "data" ).getString( "json" ) );
		assertEquals( "Refresh", refresh.getString( "action" ) );
		String document = refresh.getString( "reportDocument" );
		assertTrue( new File( document ).isFile( ) );
		System.out.println( service.getPage( document, "1", new InputOptions( ) ).toString( "UTF-8" ) );
		ReportDesignHandle design = (ReportDesignHandle) ( (IReportRunnable) service.getReportDesignHandle( document, new InputOptions( ) )
				.getDesignObject( ) ).getDesignHandle( );
		return (ExtendedItemHandle) design.getBody( ).get( 0 );
	}

	@Test
	public void openingACubeOrALinkedDataModelShowsANewReportBoundToIt( ) throws Exception
	{
		ExtendedItemHandle crosstab = crosstabOf( apply( "{\"name\":\"SalesCube\"}" ) );
		assertEquals( "SalesCube", crosstab.getCube( ).getName( ) );

		crosstab = crosstabOf( apply( "{\"name\":\"SalesModel\",\"dataType\":\"linkedDataModel\"}" ) );
		assertNull( crosstab.getCube( ) );
		assertEquals( "SalesModel", crosstab.getDataSet( ).getName( ) );
	}
}
