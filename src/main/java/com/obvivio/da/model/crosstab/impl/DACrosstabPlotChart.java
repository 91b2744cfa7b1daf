package com.obvivio.da.model.crosstab.impl;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.extension.IReportItem;

/**
 * A chart drawn in an aggregation cell of a crosstab in place of the cell's value.
 */
public class DACrosstabPlotChart
{

	private final ExtendedItemHandle chart;

	private DACrosstabPlotChart( ExtendedItemHandle chart )
	{
		this.chart = chart;
	}

	/**
	 * The plot chart of a cell, null if it has none.
	 */
	public static DACrosstabPlotChart getCrosstabPlotChart( AggregationCellHandle cell )
	{
		for ( Object content : cell.getContents( ) )
		{
			if ( ChartCubeUtil.isPlotChart( (DesignElementHandle) content ) )
			{
				return new DACrosstabPlotChart( (ExtendedItemHandle) content );
			}
		}
		return null;
	}

	/**
	 * Makes the chart's value series aggregate with the given function.
	 */
	public void updateAggregateFunction( String function )
	{
		try
		{
			IReportItem item = chart.getReportItem( );
			Chart model = ( (Chart) item.getProperty( "chart.instance" ) ).copyInstance( ); //$NON-NLS-1$
			for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( model ) )
			{
				sd.getGrouping( ).setAggregateExpression( function );
			}
			item.setProperty( "chart.instance", model ); //$NON-NLS-1$
		}
		catch ( BirtException e )
		{
			// the chart keeps its function
		}
	}
}
