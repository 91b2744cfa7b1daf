package com.obvivio.da.context;

import java.util.List;

/**
 * What one request of the DA pipeline keeps for its thread: the user's
 * context and the flags of the running operation.
 */
public class DAThreadLocal
{

	private static class State
	{

		IDAContext context;
		boolean refreshData;
		boolean syncChartView = true;
		List outerLevelViewNames;
	}

	private static final ThreadLocal<State> STATE = new ThreadLocal<State>( ) {

		@Override
		protected State initialValue( )
		{
			return new State( );
		}
	};

	public static IDAContext getContext( )
	{
		return STATE.get( ).context;
	}

	public static void setContext( IDAContext context )
	{
		STATE.get( ).context = context;
	}

	/** Whether the next run refreshes the data of the report document. */
	public static boolean isRefreshData( )
	{
		return STATE.get( ).refreshData;
	}

	public static void setRefreshData( boolean refreshData )
	{
		STATE.get( ).refreshData = refreshData;
	}

	/** Whether changes of the crosstab are copied to its chart view. */
	public static boolean isSyncChartView( )
	{
		return STATE.get( ).syncChartView;
	}

	public static void setSyncChartView( boolean sync )
	{
		STATE.get( ).syncChartView = sync;
	}

	/** Names of the outermost level views before and after a layout change. */
	public static List getOuterLevelViewNames( )
	{
		return STATE.get( ).outerLevelViewNames;
	}

	public static void setOuterLevelViewNames( List names )
	{
		STATE.get( ).outerLevelViewNames = names;
	}

	/** Forgets everything kept for this thread (at the end of a request). */
	public static void clear( )
	{
		STATE.remove( );
	}
}
