package com.obvivio.da.service.actionhandler;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.Page;
import com.obvivio.schemas.UpdateDataAction;

import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * Action handler for getting total number of pages of the report document.
 */
public class DAGetPageCountActionHandler extends AbstractViewingActionHandler
{

	/**
	 * number of current page
	 */
	protected long pageNumber;

	/**
	 * total number of pages
	 */
	protected long totalPageNumber;
	
	protected String docName;
	
	/**
	 * True only when the context holds a non-blank report design name.
	 */
	protected boolean hasReportDesign;

	/** The report execution status is completed. */
	protected boolean isCompleted = true;

	/**
	 * @param context
	 * @param operation
	 * @param response
	 * @param nextAction
	 */
	public DAGetPageCountActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction )
	{
		super( context, operation, response, nextAction );
	}

	/**
	 * The order matters. Fields are read from the context first, then the page count is fetched,
	 * then the response is built from those fields.
	 */
	@Override
	protected IActionHandler doExecute( ) throws DAExecutionException
	{
		prepareParameters( );
		doExecution( );
		prepareResponse( );
		return null;
	}

	/**
	 * Prepare input parameters from operation.
	 */
	protected void prepareParameters( )
	{
		// get parameters from context
		docName = context.getReportDocumentName( );
		String reportDesignName = context.getReportDesignName( );
		hasReportDesign = reportDesignName != null
				&& reportDesignName.trim( ).length( ) > 0;
		// This is the page stored by prepareExecution. If the operand was missing or not numeric,
		// it is whatever the context already held.
		pageNumber = context.getPageNoFromSoap( );
	}

	/**
	 * Get the page count from the report service and store the completed
	 * flag and connection handle in the context.
	 */
	protected void doExecution( ) throws DAExecutionException
	{
		InputOptions reportServiceInputOptions = context.getReportServiceInputOptions( );

		OutputOptions outputOptions = new OutputOptions( );
		try
		{
			totalPageNumber = context.getReportService( )
					.getPageCount( docName,
							reportServiceInputOptions,
							outputOptions );
		}
		catch ( ReportServiceException e )
		{
			throw new DAExecutionException( e );
		}

		// The context's completed flag changes only when the service reports one.
		Boolean optionValue = (Boolean) outputOptions.getOption( "completed" );
		if ( optionValue != null )
		{
			boolean completed = optionValue.booleanValue( );
			context.setCompleted( completed );
			isCompleted = completed;
		}

		String connectionHandle = (String) outputOptions.getOption( "connectionhandle" );
		// A null or blank handle leaves the previously stored handle in place.
		if ( connectionHandle != null
				&& connectionHandle.trim( ).length( ) > 0 )
		{
			context.setConnectionHandle( connectionHandle );
		}
	}

	@Override
	public void prepareExecution( ) throws DAExecutionException
	{
		super.prepareExecution( );
		// A non-numeric "page" operand is ignored, so the context keeps its earlier page.
		String pageNo = DAParameterAccessor.getSoapOperand( operation.getOprand(), "page" );
		if ( pageNo != null )
		{
			try{
				context.setPageNoFromSoap( Integer.parseInt( pageNo ) );
			}catch(NumberFormatException ex)
			{
				// not a valid page number
			}	
		}
	}

	/**
	 * Prepare the response.
	 */
	protected void prepareResponse( ) throws DAExecutionException
	{
		Page page = new Page( );
		// Numbers are sent as strings, e.g. page 3 of 12 gives "3" and "12".
		page.setPageNumber( String.valueOf( pageNumber ) );
		page.setTotalPage( String.valueOf( totalPageNumber ) );
		page.setCompleted( Boolean.valueOf( isCompleted ) );

		Data data = new Data( );
		data.setPage( page );

		appendUpdate( response,
				createUpdateData( "DAViewer", UpdateDataAction.None, data ) );
	}
}
