/*
 * Checks whether a report item's named column binding is an aggregation.
 */
package com.obvivio.erni.controller.adapter.helper.util;

import java.util.Iterator;

import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;

public class AggregationUtil
{
	/** Whether the item's column binding of that name computes an aggregation. */
	public static boolean isAggregationComplexComputedColumn( ReportItemHandle item, String columnName )
	{
		for ( Iterator it = item.columnBindingsIterator( ); it.hasNext( ); )
		{
			ComputedColumnHandle binding = (ComputedColumnHandle) it.next( );
			if ( binding.getName( ).equals( columnName ) )
			{
				// The first binding with that name decides; a name that no binding has gives
				// false.
				return binding.getAggregateFunction( ) != null;
			}
		}
		return false;
	}
}
