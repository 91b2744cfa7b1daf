package com.obvivio.da.controller.actionhandler;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.crosstab.DACheckCompareActionHandler;
import com.obvivio.da.controller.facade.DACrosstabFacade;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.service.actionhandler.DAGetPageCountActionHandler;
import com.obvivio.da.service.actionhandler.DAReRunReportActionHandler;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

import org.eclipse.birt.report.model.api.CommandStack;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Base of the handlers that work on a crosstab of the user's design through its facade. The
 * crosstab is named by the operand "crosstab" (its element id or name); without it the design's
 * first crosstab is taken. The flags say what runs around the handler's own step: the step runs
 * in a transaction of the design (undoable, or persistent for look-ups); then the crosstab
 * layout and themes panel are refreshed, the comparison availability is checked and the report
 * is run again (rendered when asked). When the viewing exception check is on, a run that fails
 * undoes the step.
 */
public abstract class AbstractDAModelActionHandler implements IActionHandler
{

	protected IDAContext context;
	protected Operation operation;
	protected GetUpdatedObjectsResponse response;

	/** The facade of the operation's crosstab, null if the design has none. */
	protected DACrosstabFacade crosstabFacade;

	/** Run the step in a transaction that can be undone. */
	protected boolean needStartTrans = true;

	/** Run the step in a transaction that is kept out of the undo history. */
	protected boolean needStartPersistentTrans = false;

	/** Run the report again after the step. */
	protected boolean needRerun = false;

	/** Render the page after the run. */
	protected boolean needRender = true;

	/** Report the comparison availability after the step. */
	protected boolean needCheckCompare = true;

	/** Undo the step when the run after it fails. */
	protected boolean needCheckViewingException = false;

	/** Send the crosstab's new description to the crosstab layout view. */
	protected boolean needRefreshCrosstabLayout = true;

	/** Send the themes and the current theme to the themes panel. */
	protected boolean needRefreshThemesPanel = true;

	public AbstractDAModelActionHandler( IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response )
	{
		this.context = context;
		this.operation = operation;
		this.response = response;
	}

	/** The step itself; returns the handler to run after it, or null. */
	protected abstract IActionHandler doExecute( ) throws DAExecutionException;

	/** The operator, also the label of the step's transaction. */
	protected abstract String getActionName( );

	/** Builds the facade of the operation's crosstab. */
	public void prepareExecution( ) throws DAExecutionException
	{
		ReportDesignHandle design = context.getReportDesignHandle( );
		if ( design == null )
			throw new DAExecutionException( 123, null );
		String name = DAParameterAccessor.getSoapOperand( operation.getOprand( ),
				"crosstab" );
		ExtendedItemHandle crosstab = null;
		if ( name != null )
		{
			DesignElementHandle element = name.matches( "\\d+" ) ? design.getElementByID( Long.parseLong( name ) )
					: design.findElement( name );
			if ( !isCrosstab( element ) )
				throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_ELEMENT_ID, new Object[]{
					name
				} );
			crosstab = (ExtendedItemHandle) element;
		}
		else
			crosstab = findCrosstab( design );
		crosstabFacade = crosstab == null ? null : new DACrosstabFacade( design,
				crosstab );
	}

	public IActionHandler execute( ) throws DAExecutionException
	{
		CommandStack stack = context.getReportDesignHandle( ).getCommandStack( );
		boolean trans = needStartTrans || needStartPersistentTrans;
		if ( needStartTrans )
			stack.startTrans( getActionName( ) );
		else if ( needStartPersistentTrans )
			stack.startPersistentTrans( IDAConstants.NON_UNDOABLE_LABEL_PREFIX
					+ getActionName( ) );
		IActionHandler next;
		try
		{
			next = doExecute( );
			if ( trans )
				stack.commit( );
		}
		catch ( DAExecutionException e )
		{
			if ( trans )
				stack.rollback( );
			throw e;
		}
		catch ( RuntimeException e )
		{
			if ( trans )
				stack.rollback( );
			throw e;
		}

		if ( crosstabFacade != null && needRefreshCrosstabLayout )
		{
			Data data = new Data( );
			data.setJson( crosstabFacade.getCrosstabMetadata( ).toString( ) );
			appendUpdate( response, createUpdateData( IDAConstants.DA_CROSSTAB_LAYOUT_VIEW_JS,
					UpdateDataAction.None,
					data ) );
		}
		if ( crosstabFacade != null && needRefreshThemesPanel )
		{
			Data data = new Data( );
			data.setJson( crosstabFacade.loadThemes( ).toString( ) );
			appendUpdate( response, createUpdateData( IDAConstants.DA_THEME_PANEL_VIEW_JS,
					UpdateDataAction.None,
					data ) );
		}
		if ( crosstabFacade != null && needCheckCompare )
			next = new DACheckCompareActionHandler( context, operation, response, next );
		if ( !needRerun )
			return next;

		context.setNeedRender( needRender );
		IActionHandler rerun = new DAReRunReportActionHandler( context,
				operation,
				response,
				then( new DAGetPageCountActionHandler( context, operation, response, null ),
						next ) );
		if ( !needCheckViewingException )
			return rerun;
		try
		{
			rerun.prepareExecution( );
			return rerun.execute( );
		}
		catch ( DAExecutionException e )
		{
			// the design goes back to what was viewed last
			if ( needStartTrans && stack.canUndo( ) )
				stack.undo( );
			context.setNeedRender( false );
			throw e;
		}
	}

	/**
	 * A handler that runs the chain of the first handler to its end, then goes on with the
	 * other (the page count ends its chain).
	 */
	private static IActionHandler then( final IActionHandler first,
			final IActionHandler after )
	{
		if ( after == null )
			return first;
		return new IActionHandler( ) {

			public void prepareExecution( ) throws DAExecutionException
			{
				first.prepareExecution( );
			}

			public IActionHandler execute( ) throws DAExecutionException
			{
				for ( IActionHandler handler = first.execute( ); handler != null; handler = handler.execute( ) )
					handler.prepareExecution( );
				return after;
			}
		};
	}

	private static boolean isCrosstab( DesignElementHandle element )
	{
		return element instanceof ExtendedItemHandle
				&& IDAConstants.EXTENDED_ITEM_CROSSTAB.equals( ( (ExtendedItemHandle) element ).getExtensionName( ) );
	}

	/** The first crosstab in the element's slots, depth first; null if there is none. */
	private static ExtendedItemHandle findCrosstab( DesignElementHandle element )
	{
		if ( isCrosstab( element ) )
			return (ExtendedItemHandle) element;
		for ( int slot = 0; slot < element.getDefn( ).getSlotCount( ); slot++ )
		{
			for ( Object content : element.getSlot( slot ).getContents( ) )
			{
				ExtendedItemHandle crosstab = findCrosstab( (DesignElementHandle) content );
				if ( crosstab != null )
					return crosstab;
			}
		}
		return null;
	}
}
