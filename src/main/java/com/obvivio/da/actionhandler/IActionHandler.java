package com.obvivio.da.actionhandler;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.UpdateData;
import com.obvivio.schemas.UpdateDataAction;

/**
 * Runs one step of a client operation. The pipeline prepares a handler, runs
 * it, and goes on with the handler it returns until none is left.
 */
public interface IActionHandler
{

	/** Reads and checks what the step needs before it runs. */
	void prepareExecution( ) throws DAExecutionException;

	/** Runs the step; returns the next handler, or null at the end. */
	IActionHandler execute( ) throws DAExecutionException;

	/** Adds an update to the end of the response's updates. */
	default void appendUpdate( GetUpdatedObjectsResponse response,
			UpdateData update )
	{
		UpdateData[] old = response.getUpdateData( );
		int count = old == null ? 0 : old.length;
		UpdateData[] updates = new UpdateData[count + 1];
		if ( old != null )
			System.arraycopy( old, 0, updates, 0, count );
		updates[count] = update;
		response.setUpdateData( updates );
	}

	/** An update of the client object target. */
	default UpdateData createUpdateData( String target,
			UpdateDataAction action, Data data )
	{
		UpdateData update = new UpdateData( );
		update.setTarget( target );
		update.setAction( action );
		update.setData( data );
		return update;
	}
}
