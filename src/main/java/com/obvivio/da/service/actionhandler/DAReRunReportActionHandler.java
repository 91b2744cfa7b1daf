/*
 * Regenerates the report document named in the context through the report service. It applies the
 * progress, cube fetch limit, data refresh and reportlet bookmark options taken from the context
 * and from thread-local state. Before the run, it cancels any unfinished generation that has a
 * known connection handle. A data refresh that comes with a bookmark is split into two passes by
 * queueing another instance of this handler. A pending render request hands control to a render
 * handler after the run.
 */
package com.obvivio.da.service.actionhandler;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.helper.DAReportHelper;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;

import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * Regenerates the report document from the current document, optionally
 * refreshing its data.
 */
public class DAReRunReportActionHandler extends AbstractViewingActionHandler
{
	public DAReRunReportActionHandler( IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response, IActionHandler nextAction )
	{
		super( context, operation, response, nextAction );
		needCheckException = true;
	}
	
	@Override
	protected IActionHandler doExecute( ) throws DAExecutionException
	{
		InputOptions reportServiceInputOptions = context.getReportServiceInputOptions( );
		reportServiceInputOptions.setOption( "sourceDocument",
				context.getReportDocumentName( ) );
		reportServiceInputOptions.setOption( "EnableProgressViewing",
				Boolean.valueOf( context.isProgressive( ) ).toString( ) );

		// Each edge limit is sent only when positive, so 0 or a negative value adds no fetch limit
		// option.
		if ( context.getCubeRowEdgeLimit( ) > 0 )
		{
			reportServiceInputOptions.setOption( "BIRTCubeFetchLimitOnRowEdge",
					context.getCubeRowEdgeLimit( ) );
		}
		if ( context.getCubeColumnEdgeLimit( ) > 0 )
		{
			reportServiceInputOptions.setOption( "BIRTCubeFetchLimitOnColumnEdge",
					context.getCubeColumnEdgeLimit( ) );
		}

		boolean reRun = false;
		// Example: refresh on and bookmark b1 gives a first run with refreshed data and no
		// bookmark option, after which the flag is cleared and a new instance is queued. That
		// second instance sees refresh off, sends reportletBookMark b1, then clears the bookmark.
		if ( DAThreadLocal.isRefreshData( ) )
		{
			if( context.getReportletBookmark( ) != null)
			{
				DAThreadLocal.setRefreshData( false );
				reRun = true;
				nextAction = new DAReRunReportActionHandler(context, operation, response, nextAction);
			}
			
			reportServiceInputOptions.setOption( "BIRTDocumentRefreshData",
					Boolean.TRUE );
		}
		else if ( context.getReportletBookmark( ) != null )
		{
			reportServiceInputOptions.setOption( "reportletBookMark",
					context.getReportletBookmark( ) );
		}

		OutputOptions outputOptions = new OutputOptions( );

		// This reads back the context's document name set above, which is the document that a
		// cancel targets.
		String documentName = (String) reportServiceInputOptions.getOption( "sourceDocument" );

		try
		{
			// Cancelling first stops an earlier generation of the same document that has not
			// completed, before a new one starts.
			cancelCubeViewGeneration( documentName,
					reportServiceInputOptions,
					context );

			// generate document
			context.getReportService( )
					.runReport( context.getReportViewerDesignHandle( ),
							null,
							reportServiceInputOptions,
							null,
							outputOptions );
		}
		catch ( ReportServiceException e )
		{
			handleReportServiceException( e );
		}

		// Check completed flag
		boolean completed = true;
		Boolean optionValue = (Boolean) outputOptions.getOption( "completed" );
		if ( optionValue != null )
		{
			completed = optionValue.booleanValue( );
		}

		String connectionHandle = (String) outputOptions.getOption( "connectionhandle" );
		// The handle is stored even when absent, so a null handle replaces the one held before.
		context.setConnectionHandle( connectionHandle );
		context.setCompleted( completed );

		// The render handoff is skipped on the first pass of a split rerun, so rendering happens
		// only after the queued pass has applied the bookmark.
		if (context.isNeedRender( ) && !reRun)
		{
			//clear book mark
			clearBookMark( );
			// if need to render review then automatically render it
			context.setNeedRender( false );
			return new DARenderReportActionHandler(context, operation, response, nextAction);
		}
		
		// On the first pass of a split rerun the bookmark is kept so that the queued handler can
		// still read it.
		if(!reRun)
			clearBookMark( );

		return nextAction;
	}

	/**
	 * Cancel the generation of the document if it has not completed and a
	 * connection handle is known.
	 * 
	 * @param documentName
	 * @param options
	 * @param context
	 */
	protected void cancelCubeViewGeneration( String documentName,
			InputOptions options, IDAContext context )
	{
		// A completed generation has nothing to cancel.
		if ( context.isCompleted( ) )
			return;

		// The input options are checked first and the context's stored handle second; with
		// neither, nothing is cancelled, and any exception from cancelReport is swallowed so the
		// rerun goes on.
		String connectionHandle = (String) options.getOption( "connectionHandle" );
		if ( connectionHandle == null )
			connectionHandle = context.getConnectionHandle( );

		if ( connectionHandle == null )
			return;

		try
		{
			context.getReportService( )
					.cancelReport( documentName, options );
		}
		catch ( Exception ex )
		{
			// do nothing
		}
	}

	/** clear reportlet bookmark */
	protected void clearBookMark( )
	{
		context.setReportletBookmark( null );
		// The bookmark is also removed from the operation's operands, so reading the operation
		// again does not bring it back.
		DAParameterAccessor.setSoapOperand( operation.getOprand( ), "bookmark", null );
	}
    
	/**
	 * Before execution, only checks the data source connection for the context's report design and
	 * passes the operation along.
	 */
	@Override
	public void prepareExecution( ) throws DAExecutionException
	{
		// Verify the datasource connection
		DAReportHelper.validateDataSource( context,
				operation,
				context.getReportDesignHandle( ) );
	}
}
