package com.obvivio.da.service.actionhandler;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.data.IDADataMart;
import com.obvivio.da.model.impl.DADesign;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;

import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;

/**
 * Base of the handlers that make a report design from a data mart of the user.
 */
public abstract class AbstractDatamartActionHandler implements IActionHandler
{

	/** The file type of the documents of a crosstab analysis (cube views). */
	protected static final String CUBE_VIEW_FILE_TYPE = "cubeview"; //$NON-NLS-1$

	protected IDAContext context;
	protected Operation operation;
	protected GetUpdatedObjectsResponse response;

	/** The handler that runs after this one. */
	protected IActionHandler nextAction;

	/** The data mart the handler works from. */
	protected IDADataMart daDataMart;

	/** The design the handler makes. */
	protected DADesign daDesign;

	public AbstractDatamartActionHandler( IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response,
			IActionHandler nextAction )
	{
		this.context = context;
		this.operation = operation;
		this.response = response;
		this.nextAction = nextAction;
	}

	public void prepareExecution( ) throws DAExecutionException
	{
	}

	public IActionHandler execute( ) throws DAExecutionException
	{
		return doExecute( );
	}

	protected abstract IActionHandler doExecute( ) throws DAExecutionException;

	/** Gives the design handle's file name the cube view file type in place of its own. */
	protected void hackToCubeViewFileType( IViewerReportDesignHandle designHandle )
	{
		String fileName = designHandle.getFileName( );
		if ( fileName != null )
			designHandle.setFileName( fileName.replaceFirst( "\\.[^./\\\\]*$", "" ) //$NON-NLS-1$ //$NON-NLS-2$
					+ "." + CUBE_VIEW_FILE_TYPE ); //$NON-NLS-1$
	}
}
