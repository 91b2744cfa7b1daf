package com.obvivio.da.service.actionhandler;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * Base of the handlers that work on the report document of the user's
 * context (run, count and render pages).
 */
public abstract class AbstractViewingActionHandler implements IActionHandler
{

	private static final Logger logger = Logger.getLogger( AbstractViewingActionHandler.class.getName( ) );

	protected IDAContext context;
	protected Operation operation;
	protected GetUpdatedObjectsResponse response;

	/** The handler that runs after this one. */
	protected IActionHandler nextAction;

	/** Whether a failure of the report service stops the operation. */
	protected boolean needCheckException;

	public AbstractViewingActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction )
	{
		this.context = context;
		this.operation = operation;
		this.response = response;
		this.nextAction = nextAction;
	}

	/** Checks that the context has a report document to work on. */
	public void prepareExecution( ) throws DAExecutionException
	{
		if ( context.getReportDocumentName( ) == null )
			throw new DAExecutionException( 123, null );
	}

	public IActionHandler execute( ) throws DAExecutionException
	{
		return doExecute( );
	}

	protected abstract IActionHandler doExecute( ) throws DAExecutionException;

	/**
	 * A failure of the report service stops the operation when the exception
	 * check is on; otherwise it is only logged.
	 */
	protected void handleReportServiceException( ReportServiceException e )
			throws DAExecutionException
	{
		if ( needCheckException )
			throw new DAExecutionException( 120, new Object[]{
				e.getMessage( )
			} );
		logger.log( Level.WARNING, e.getMessage( ), e );
	}
}
