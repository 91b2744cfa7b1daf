/*
 * One BirtViewerReportService serves the servlet's whole lifetime, and each HTTP session holds one
 * DAWebContext. GET and POST both pass through getUpdatedObjects, which puts the context in
 * DAThreadLocal and turns each operation into an IActionHandler chain through createHandler. It
 * drives each chain by calling prepareExecution and then execute until a handler returns null.
 * Handlers write their results into the one shared response object. POST locks the context while
 * its chain runs, and the request is attached to the context only during that run.
 */
package com.obvivio.da.service;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.DAWebContext;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.crosstab.DAAddMeasureActionHandler;
import com.obvivio.da.controller.actionhandler.crosstab.DAApplyCompareActionHandler;
import com.obvivio.da.controller.actionhandler.crosstab.DACheckCompareActionHandler;
import com.obvivio.da.controller.actionhandler.crosstab.DADeleteMeasureActionHandler;
import com.obvivio.da.controller.actionhandler.crosstab.DAGetCompareActionHandler;
import com.obvivio.da.controller.actionhandler.crosstab.DAGetCompareDrillActionHandler;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.exception.DAWarning;
import com.obvivio.da.model.data.impl.DADataMart;
import com.obvivio.da.service.actionhandler.DAApplyDatamartCubeActionHandler;
import com.obvivio.da.presentation.aggregation.layout.DASharedResourceFragment;
import com.obvivio.da.service.actionhandler.DAGetPageCountActionHandler;
import com.obvivio.da.service.actionhandler.DAReRunReportActionHandler;
import com.obvivio.da.service.actionhandler.DARenderReportActionHandler;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjects;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.Oprand;
import com.obvivio.schemas.UpdateData;
import com.obvivio.schemas.UpdateDataAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertyFilter;

import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * The DA request pipeline. GET ?design=NAME opens a report design of the
 * reports folder in a new DA context of the user's session, runs it and shows
 * its first page. POST takes a GetUpdatedObjects request as JSON, runs each
 * operation's handler chain on the session's context and answers the
 * GetUpdatedObjectsResponse as JSON.
 */
public class DAServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	/** Session attribute of the user's DA context. */
	public static final String CONTEXT_ATTRIBUTE = "DAContext";

	/**
	 * Transient, so it is not serialized with the servlet; init creates it and destroy releases
	 * it.
	 */
	private transient BirtViewerReportService reportService;

	@Override
	public void init( ) throws ServletException
	{
		// Designs are read from the webapp's /reports folder, and the service's documents go into
		// a da-documents subfolder of the container's temp directory.
		File tempDir = (File) getServletContext( ).getAttribute( "javax.servlet.context.tempdir" );
		reportService = new BirtViewerReportService( new File( getServletContext( ).getRealPath( "/reports" ) ),
				new File( tempDir, "da-documents" ) );
	}

	@Override
	public void destroy( )
	{
		reportService.destroy( );
	}

	@Override
	protected void doGet( HttpServletRequest request,
			HttpServletResponse response ) throws ServletException, IOException
	{
		String design = request.getParameter( "design" );
		// Without a design name there is nothing to open, so the request ends with 400 and the
		// session's context is left untouched.
		if ( design == null )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST,
					"Name a report design: ?design=crosstab.rptdesign" );
			return;
		}
		// Each GET builds a fresh context, which replaces the session's earlier one only once
		// setAttribute below runs.
		DAWebContext context = new DAWebContext( reportService,
				getServletContext( ) );
		context.setRequest( request );
		try
		{
			// A design that fails to open ends in 404 before the session is updated, so any
			// earlier context of the session stays in place.
			context.openReportDesign( design );
		}
		catch ( ReportServiceException e )
		{
			response.sendError( HttpServletResponse.SC_NOT_FOUND,
					e.getMessage( ) );
			return;
		}
		request.getSession( ).setAttribute( CONTEXT_ATTRIBUTE, context );

		// The first view goes through the same pipeline as POST: a single ReRunReport operation
		// with render=true. createHandler sets the need-render flag for it and chains a page-count
		// handler after the rerun.
		GetUpdatedObjects open = new GetUpdatedObjects( );
		open.setOperation( new Operation[]{
			operation( "ReRunReport", "render", "true" )
		} );
		// A failing operation comes back as an error or warning dialog update rather than an
		// exception, so the page below shows its JSON.
		GetUpdatedObjectsResponse answer = getUpdatedObjects( context, open );

		response.setContentType( "text/html;charset=UTF-8" );
		PrintWriter out = response.getWriter( );
		out.println( "<!DOCTYPE html><html><head><title>" + design + "</title></head><body>" );
		// Each update is written by its first filled part: HTML as it is, else the page number and
		// total, else the raw JSON text, such as an error's code and message.
		for ( UpdateData update : answer.getUpdateData( ) )
		{
			Data data = update.getData( );
			if ( data.getHtml( ) != null )
				out.println( data.getHtml( ) );
			else if ( data.getPage( ) != null )
				out.println( "<p>Page " + data.getPage( ).getPageNumber( )
						+ " of " + data.getPage( ).getTotalPage( ) + "</p>" );
			else
				out.println( "<p>" + data.getJson( ) + "</p>" );
		}
		// The shared resources fragment goes after all updates, at the end of the body.
		new DASharedResourceFragment( ).render( out );
		out.println( "</body></html>" );
	}

	@Override
	protected void doPost( HttpServletRequest request,
			HttpServletResponse response ) throws ServletException, IOException
	{
		// Set first, so the 409 answer below is labeled as JSON too.
		response.setContentType( "application/json;charset=UTF-8" );
		DAWebContext context = (DAWebContext) request.getSession( )
				.getAttribute( CONTEXT_ATTRIBUTE );
		// POST works only on a context that an earlier GET stored in this session; otherwise it
		// answers 409 with a JSON error.
		if ( context == null )
		{
			response.setStatus( HttpServletResponse.SC_CONFLICT );
			response.getWriter( ).print( "{\"error\":\"Open a report design first: GET ?design=NAME\"}" );
			return;
		}
		// The body is read line by line, and each line ending becomes '\n'.
		StringBuilder json = new StringBuilder( );
		BufferedReader reader = request.getReader( );
		for ( String line; ( line = reader.readLine( ) ) != null; )
			json.append( line ).append( '\n' );
		GetUpdatedObjects objects = parseRequest( json.toString( ) );
		GetUpdatedObjectsResponse answer;
		// Locking the session's context serializes concurrent POSTs of one session, so the request
		// set on the context belongs to the chain being run. Clearing it afterwards detaches the
		// finished request from the context.
		synchronized ( context )
		{
			context.setRequest( request );
			answer = getUpdatedObjects( context, objects );
			context.setRequest( null );
		}
		// Written after the lock is released, because the finished answer is no longer shared.
		response.getWriter( ).print( toJson( answer ) );
	}

	/** The request of a JSON text: {"operation":[{"operator":..,"oprand":[{"name":..,"value":..}]}]}. */
	public static GetUpdatedObjects parseRequest( String json )
	{
		JSONObject object = JSONObject.fromObject( json );
		// json-lib's toBean fills the schema beans from the JSON properties by name, keeping array
		// order.
		GetUpdatedObjects request = (GetUpdatedObjects) JSONObject.toBean( object,
				GetUpdatedObjects.class );
		// json-lib reads a string holding JSON as an object: an operation's data json keeps its text
		JSONArray operations = object.optJSONArray( "operation" );
		// Index i of the JSON array matches index i of the bean's operation array. For example, if
		// operation 1 has data {"json":"{\"a\":1}"}, its json is set back to the text {"a":1}.
		for ( int i = 0; operations != null && i < operations.size( ); i++ )
		{
			JSONObject data = operations.getJSONObject( i ).optJSONObject( "data" );
			if ( data != null && data.containsKey( "json" ) )
				request.getOperation( )[i].getData( ).setJson( data.getString( "json" ) );
		}
		return request;
	}

	/** The JSON text of a response, without the properties that are not set. */
	public static String toJson( GetUpdatedObjectsResponse response )
	{
		JsonConfig config = new JsonConfig( );
		// Returning true drops a property, so every null value, such as an update's unset html or
		// page, is left out instead of sent as null.
		config.setJsonPropertyFilter( new PropertyFilter( ) {

			public boolean apply( Object source, String name, Object value )
			{
				return value == null;
			}
		} );
		return JSONObject.fromObject( response, config ).toString( );
	}

	/**
	 * Runs the operations in order on the context; a failing operation adds an
	 * update of the error (or warning) dialog instead of its own updates.
	 */
	public static GetUpdatedObjectsResponse getUpdatedObjects(
			IDAContext context, GetUpdatedObjects request )
	{
		GetUpdatedObjectsResponse response = new GetUpdatedObjectsResponse( );
		// Set before any operation runs, so a response made only of error updates still carries
		// the locale.
		response.setLocale( context.getLocale( ).toString( ) );
		// Handlers reach the context and the refresh flag through DAThreadLocal. The finally block
		// clears it even when a runtime exception escapes, so the thread does not keep this
		// context for its next request.
		DAThreadLocal.setContext( context );
		try
		{
			Operation[] operations = request.getOperation( );
			for ( int i = 0; operations != null && i < operations.length; i++ )
			{
				Operation operation = operations[i];
				// Each operation has its own try, so a DAExecutionException ends only that chain
				// and later operations still run. Updates its handlers appended before the failure
				// stay in the response.
				try
				{
					IActionHandler handler = createHandler( context,
							operation,
							response );
					// A handler whose doExecute returns another handler lengthens the chain, as
					// the RenderReport case in createHandler does; returning null ends it.
					while ( handler != null )
					{
						handler.prepareExecution( );
						handler = handler.execute( );
					}
				}
				catch ( DAExecutionException e )
				{
					// The dialog gets {"code":..,"message":..}; a DAWarning targets the warning
					// dialog, and every other failure targets the error dialog.
					JSONObject error = new JSONObject( );
					error.put( "code", e.getCode( ) );
					error.put( "message", e.getMessage( ) );
					Data data = new Data( );
					data.setJson( error.toString( ) );
					UpdateData update = new UpdateData( );
					update.setTarget( e instanceof DAWarning
							? IDAConstants.DA_WARNING_DIALOG_JS
							: IDAConstants.DA_ERROR_DIALOG_JS );
					update.setAction( UpdateDataAction.None );
					update.setData( data );
					UpdateData[] old = response.getUpdateData( );
					// The array grows by one per failure. With two earlier updates, the copy has
					// length three and the error goes last, after the handlers' own updates.
					UpdateData[] updates = new UpdateData[old == null ? 1 : old.length + 1];
					if ( old != null )
						System.arraycopy( old, 0, updates, 0, old.length );
					updates[updates.length - 1] = update;
					response.setUpdateData( updates );
				}
			}
		}
		finally
		{
			DAThreadLocal.clear( );
		}
		return response;
	}

	/**
	 * The first handler of an operation's chain. The operands refreshData,
	 * bookmark and render set the run's refresh flag, the context's reportlet
	 * bookmark and whether the next run is rendered.
	 */
	protected static IActionHandler createHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response )
			throws DAExecutionException
	{
		Oprand[] operands = operation.getOprand( );
		// Set for every operation: false unless the operand refreshData is exactly "true", so a
		// flag from an earlier operation never carries over.
		DAThreadLocal.setRefreshData( "true".equals( DAParameterAccessor.getSoapOperand( operands,
				"refreshData" ) ) );
		String bookmark = DAParameterAccessor.getSoapOperand( operands,
				"bookmark" );
		// A missing bookmark keeps the context's earlier bookmark; the render operand only ever
		// turns the flag on, never off.
		if ( bookmark != null )
			context.setReportletBookmark( bookmark );
		if ( "true".equals( DAParameterAccessor.getSoapOperand( operands,
				"render" ) ) )
			context.setNeedRender( true );

		String operator = operation.getOperator( );
		if ( "GetPageCount".equals( operator ) )
			return new DAGetPageCountActionHandler( context,
					operation,
					response,
					null );
		// The rerun handler is given a page-count handler as its next step.
		if ( "ReRunReport".equals( operator ) )
			return new DAReRunReportActionHandler( context,
					operation,
					response,
					new DAGetPageCountActionHandler( context,
							operation,
							response,
							null ) );
		// The page count runs first. The anonymous subclass ignores super's return and hands on a
		// render handler with no next step, so the chain ends after rendering.
		if ( "RenderReport".equals( operator ) )
			return new DAGetPageCountActionHandler( context,
					operation,
					response,
					null ) {

				@Override
				protected IActionHandler doExecute( )
						throws DAExecutionException
				{
					super.doExecute( );
					return new DARenderReportActionHandler( context,
							operation,
							response,
							null );
				}
			};
		// open a cube or linked data model of the data mart named by the operand dataMart
		if ( "ApplyDatamartCube".equals( operator ) )
			return new DAApplyDatamartCubeActionHandler( context,
					operation,
					response,
					null,
					DADataMart.open( context.getResourceLocator( ),
							context.getReportDesignHandle( ),
							DAParameterAccessor.getSoapOperand( operands, "dataMart" ) ) );
		// the crosstab's operations
		if ( "AddMeasure".equals( operator ) )
			return new DAAddMeasureActionHandler( context, operation, response );
		if ( "DeleteMeasure".equals( operator ) )
			return new DADeleteMeasureActionHandler( context, operation, response );
		if ( "GetCompare".equals( operator ) )
			return new DAGetCompareActionHandler( context, operation, response );
		if ( "GetCompareDrill".equals( operator ) )
			return new DAGetCompareDrillActionHandler( context, operation, response );
		if ( "CheckCompare".equals( operator ) )
			return new DACheckCompareActionHandler( context, operation, response );
		if ( "ApplyCompare".equals( operator ) )
			return new DAApplyCompareActionHandler( context, operation, response );
		// Operators match case-sensitively. An unknown or null operator fails with code 124 and
		// the operator as argument, which getUpdatedObjects turns into an error dialog update.
		throw new DAExecutionException( 124, new Object[]{
			operator
		} );
	}

	/**
	 * Builds an operation with one operand, as doGet needs for its opening ReRunReport.
	 */
	private static Operation operation( String operator, String name,
			String value )
	{
		Oprand operand = new Oprand( );
		operand.setName( name );
		operand.setValue( value );
		Operation operation = new Operation( );
		operation.setOperator( operator );
		operation.setOprand( new Oprand[]{
			operand
		} );
		return operation;
	}
}
