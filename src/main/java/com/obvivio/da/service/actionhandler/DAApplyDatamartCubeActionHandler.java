/*
 * Opens a data mart cube or linked data model in a new report built from a template. The
 * operation's JSON names the item, and doExecute checks that name against the held data mart
 * before it loads the template through the context's resource locator and turns it into a design.
 * The design gets its own data mart and a proxy for the named item. doExecute then saves it as a
 * transient design and runs it through the report service, and the new document goes to the viewer
 * as a refresh update. daDataMart is read throughout, so it must be non-null when doExecute runs,
 * and daDesign is assigned before the create helpers use it.
 */
package com.obvivio.da.service.actionhandler;

import com.obvivio.common.util.ProductFeatures;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.data.IDADataMart;
import com.obvivio.da.model.data.IDALinkedDataModel;
import com.obvivio.da.model.impl.DADesign;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

/** Handle the event of opening a cube or linked data model from DA. The process is
 * 1. Open a design from template file
 * 2. Add the cube or linked data model to the design
 * 3. Run the design
 * 4. Send a refresh update with the new document
 */
public class DAApplyDatamartCubeActionHandler extends AbstractDatamartActionHandler{

	/**
	 * Does not assign daDataMart itself, unlike the five-argument constructor below.
	 */
	public DAApplyDatamartCubeActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction )
	{
		super( context,
				operation,
				response,
				nextAction );
	}
	
	/**
	 * Pass in the data mart to use
	 * @param context
	 * @param operation
	 * @param response
	 * @param nextAction
	 * @param datamart
	 */
	public DAApplyDatamartCubeActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction, IDADataMart datamart)
	{
		super( context,
				operation,
				response,
				nextAction );
		
		// Runs after the super call, so this data mart replaces any value the base constructor may
		// have set.
		daDataMart = datamart;
	}

	@Override
	protected IActionHandler doExecute( ) throws DAExecutionException
	{
		// set locale
		response.setLocale( context.getLocale( ).toString( ) );
		
		// defnName is the name of a DA cube or linked data model
		String defnName = null;
		JSONObject dataObject = null;
		// A missing JSON string leaves dataObject null, which the next check reports as the null
		// cube or linked data model exception.
		String json = operation.getData( ).getJson( );
		dataObject = json != null
				? JSONObject.fromObject( json )
				: null;

		// The name key must be present and non-null, otherwise execution stops before any template
		// or design work.
		if ( dataObject == null
				|| !dataObject.containsKey( "name" )
				|| dataObject.get( "name" ) == null )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LINKEDDATAMODEL_ISNULL
					,
					null );
		}

		defnName = dataObject.getString( "name" );
		// dataType is optional, and only a case-insensitive match of linkedDataModel picks the
		// linked path; for example null or cube falls through to the cube lookup.
		String dataType = dataObject.containsKey( "dataType" ) ? dataObject.getString( "dataType" ) : null;
		boolean isCubeDataModel = true;

		if ( "linkedDataModel".equalsIgnoreCase( dataType ))
		{	
			isCubeDataModel = false;
			// The lookup only validates the name; the found model is not kept, because the design
			// later builds its own proxy by name.
			IDALinkedDataModel linkedDataModel = daDataMart.findLinkedDataModel( defnName);
			if ( linkedDataModel == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_LINKED_DATA_MODEL_NAME
						,
						new Object[] {
							defnName
						} );
			}
		}
		else
		{
			// The cube found here is also used only for validation and is then discarded.
			IDACube cube = daDataMart.findCube( defnName);
			if ( cube == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CUBENAME
						,
						new Object[] {
							defnName
						} );
			}
		}
		
		InputStream design = null;
		String templateFile = "/xtabAnalyzer.rpttemplate";
		// The same session info map is used for the template lookup and for the module options, so
		// both see the current session.
		Map localOptions = new HashMap( );
		localOptions.put( "JREMSessionInfo",
				context.getSessionInfo( ) );

		try
		{
			// Try to lookup the template file
			IResourceLocator resourceLocator = context.getResourceLocator( );

			// A null locator or a null URL both leave design null, which is reported as a missing
			// template, and an IOException while opening the stream maps to the same exception.
			if ( resourceLocator != null )
			{
				URL url = resourceLocator.findResource( daDataMart.getDataMartHandle( )
						.getModuleHandle( ),
						templateFile,
						IResourceLocator.OTHERS,
						localOptions );

				if ( url != null )
					design = url.openStream( );
			}

			if ( design == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_NO_TEMPLATE_FOUND
						,
						null );
			}
		}
		catch ( IOException e )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_NO_TEMPLATE_FOUND
					,
					null );
		}
		
		// Create report from the template
		ReportDesignHandle designHandle = null;

		try
		{
			ModuleOption options = new ModuleOption( );
			options.setResourceLocator( context.getResourceLocator( ) );
			options.setOptions( localOptions );

			designHandle = DADesign.createReportDesignFromTemplate( daDataMart.getDataMartHandle( )
					.getModule( ),
					templateFile,
					design,
					options );

		}
		finally
		{
			// The template stream is closed whether or not design creation throws; a failed close
			// is only printed, so it cannot hide the design result or its exception.
			if ( design != null )
			{
				try
				{
					design.close( );
				}
				catch ( IOException e )
				{
					e.printStackTrace( );

				}
			}
		}
		
		// daDesign must be assigned here because createCube and createLinkedDataModel return null
		// without it.
		daDesign = new DADesign( designHandle );
		daDesign.setLayout( "auto layout" );

		// Create cube or linked data model in the design
		if (isCubeDataModel )
			createCube( defnName );
		else
			createLinkedDataModel( defnName );
		
		
		InputOptions reportServiceInputOptions = context.getReportServiceInputOptions( );

		OutputOptions outputOptions = new OutputOptions( );

		String reportDocument = null;
		String connectionHandle = null;

		try
		{
			// The progressive flag is passed as the string true or false, not as a Boolean.
			reportServiceInputOptions.setOption( "EnableProgressViewing",
					Boolean.valueOf( context.isProgressive( ) ).toString( ) );

			// The design is saved as a transient design so the report service can open it by name.
			String designName = context.saveTransientReportDesign( designHandle );
			IViewerReportDesignHandle reportDesignHandle = context.getReportService( )
					.getReportDesignHandle( designName,
							reportServiceInputOptions );
			// A server context resolves the design object without arguments, while any other
			// context passes the portal session, servlet context, user info from the request and
			// the DA product option.
			if ( context instanceof DAServerContext )
			{
				reportDesignHandle.getDesignObject( );
			}
			else
			{
				reportDesignHandle.getDesignObject( context.getiPortalSession( ),
						context.getServletContext( ),
						DAParameterAccessor.getUserInfoBean( context.getRequest( ) ),
						ProductFeatures.Options.DA );
			}
			reportDesignHandle.setFileName( reportDesignHandle.getDocumentName( ) );

			hackToCubeViewFileType( reportDesignHandle );

			reportDocument = context.getReportService( )
					.runReport( reportDesignHandle,
							null,
							reportServiceInputOptions,
							null,
							outputOptions );

			// The connection handle may be absent, in which case the refresh update below omits
			// it.
			connectionHandle = (String) outputOptions.getOption( "connectionhandle" );
		}
		catch ( ReportServiceException e )
		{
			throw new DAExecutionException( e );
		}

		// Check completed flag
		boolean completed = true;
		// A missing completed option counts as completed, so false is stored only when the service
		// reports false.
		Boolean optionValue = (Boolean) outputOptions.getOption( "completed" );
		if ( optionValue != null )
		{
			completed = optionValue.booleanValue( );
		}

		context.setCompleted( completed );

		// Do a refresh
		if ( reportDocument != null )
		{
			// Pass the new document and connection handle to the viewer
			JSONObject value = new JSONObject( );
			// The payload looks like
			// {"action":"Refresh","reportDocument":"<doc>","connectionHandle":"<handle>"}; if
			// runReport returned null, no update is sent at all.
			value.put( "action", "Refresh" );
			value.put( "reportDocument", reportDocument ); //$NON-NLS-1$

			if ( connectionHandle != null )
			{
				value.put( "connectionHandle", connectionHandle ); //$NON-NLS-1$
			}

			Data data = new Data( );
			data.setJson( value.toString( ) );
			appendUpdate( response,
					createUpdateData( "DAViewer",
							UpdateDataAction.None,
							data ) );
		}
		
		// No follow-up handler is returned; the appended refresh update and the completed flag in
		// the context are the results.
		return null;
	}

	/**
	 * Create a cube in the design
	 */
	protected IDACube createCube(String cubeName) throws DAExecutionException
	{
		// Returns null and leaves the design unchanged when either value is missing; doExecute
		// ignores the return value, so only the change to daDesign matters there.
		if ( cubeName == null || daDesign == null )
			return null;
		
		// Every call adds a data mart to the design first, and the proxy cube is then looked up
		// through that data mart's data source name.
		IDADataMart dataMart = createDataMartInDesign( );
		return daDesign.getProxyCube( dataMart.getDataSourceName( ), cubeName );
	}

	/**
	 * Create a linked data model in the design
	 */
	protected IDALinkedDataModel createLinkedDataModel(String linkedDataModelName) throws DAExecutionException
	{
		if ( linkedDataModelName == null || daDesign == null )
			return null;
		
		// Same sequence as createCube, ending with a proxy linked data model instead of a proxy
		// cube.
		IDADataMart dataMart = createDataMartInDesign( );
		return daDesign.getProxyLinkedDataModel( dataMart.getDataSourceName( ), linkedDataModelName );
	}
	
    /**
     * Create the data mart in the new design from the URL, access type and
     * version of the current data mart.
     */
	protected IDADataMart createDataMartInDesign( ) throws DAExecutionException
	{
		// Copies the URL, access type and version from the held data mart, so the design's data
		// mart matches the one the name was validated against.
		return daDesign.createDataMart( null,
				daDataMart.getURL( ),
				daDataMart.getAccessType( ),
				daDataMart.getVersion( ) );
	}
}
