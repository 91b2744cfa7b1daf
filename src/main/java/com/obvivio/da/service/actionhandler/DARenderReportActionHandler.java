/*
 * Fetches one page of the context's report document from the report service, decodes it as UTF-8
 * HTML and appends it as a DAViewer update. It then hands control to the next handler.
 */
package com.obvivio.da.service.actionhandler;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

import java.io.UnsupportedEncodingException;

import org.eclipse.birt.report.service.api.ReportServiceException;

/**
 * Renders the context's current page of the report document as HTML into
 * the response (update of the viewer).
 */
public class DARenderReportActionHandler extends AbstractViewingActionHandler
{

	public DARenderReportActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction )
	{
		super( context, operation, response, nextAction );
	}

	@Override
	protected IActionHandler doExecute( ) throws DAExecutionException
	{
		Data data = new Data( );
		try
		{
			// The page requested is the context's getPageNoFromSoap value, passed as text.
			data.setHtml( context.getReportService( )
					.getPage( context.getReportDocumentName( ),
							String.valueOf( context.getPageNoFromSoap( ) ),
							context.getReportServiceInputOptions( ) )
					.toString( "UTF-8" ) );
		}
		catch ( ReportServiceException e )
		{
			// Both failures stop the operation; the needCheckException flag of the base class is
			// not consulted here.
			throw new DAExecutionException( e );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new DAExecutionException( e );
		}
		appendUpdate( response,
				createUpdateData( "DAViewer", UpdateDataAction.None, data ) );
		// Returning null ends the caller's chain loop.
		return nextAction;
	}
}
