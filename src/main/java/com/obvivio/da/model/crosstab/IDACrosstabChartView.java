package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAReportItem;
import com.obvivio.schemas.ChartProperties;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * The chart view of a crosstab.
 */
public interface IDACrosstabChartView extends IDAReportItem
{

	/**
	 * Brings the chart in step with the crosstab after a change of the crosstab.
	 */
	void syncWithCrosstab( ) throws DAExecutionException;

	/**
	 * Removes the chart view from the crosstab.
	 */
	default void drop( ) throws DAExecutionException
	{
		ReportItemHandle chart = getElementHandle( );
		try
		{
			chart.getViewHost( ).dropView( chart );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The chart's type, sub type, dimension, axis titles, value axis type and measures.
	 */
	Object getBasicMetadata( ) throws DAExecutionException;

	void update( ChartProperties properties, JSONObject daMetaData ) throws DAExecutionException;

	void fillChartViewMenuData( JSONObject menuData ) throws DAExecutionException;

	void addOrUpdateValueSeries( int seriesIndex, String measureName ) throws DAExecutionException;

	void removeValueSeries( int seriesIndex ) throws DAExecutionException;
}
