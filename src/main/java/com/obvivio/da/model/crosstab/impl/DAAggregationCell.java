package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDAAggregationCell;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.impl.DAColumnBinding;

import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * An aggregation cell of a measure view: its detail cell or a sub or grand total.
 */
public class DAAggregationCell extends DACrosstabCell implements
		IDAAggregationCell
{

	public DAAggregationCell( ReportDesignHandle designHandle,
			AggregationCellHandle handle )
	{
		super( designHandle, handle );
	}

	protected AggregationCellHandle getReportItem( )
	{
		return (AggregationCellHandle) super.getReportItem( );
	}

	/**
	 * The binding of the cell's data item, null if it has none.
	 */
	public DAColumnBinding getColumnBinding( )
	{
		IDADataItem item = getDataItem( );
		return item == null ? null : item.getColumnBinding( );
	}

	public String getLevelName( int axisType )
	{
		return getReportItem( ).getLevelName( axisType );
	}

	public IDALevelView getLevelView( int axisType ) throws DAExecutionException
	{
		String levelName = getLevelName( axisType );
		return levelName == null ? null : getCrosstab( ).getLevelView( levelName );
	}
}
