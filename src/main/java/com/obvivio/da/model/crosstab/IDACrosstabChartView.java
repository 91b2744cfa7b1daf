package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAReportItem;
import com.obvivio.schemas.ChartProperties;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * The chart view of a crosstab. The chart operations (series, properties, menu data) belong to
 * the chart view's implementation; a view without them refuses them (error 79).
 */
public interface IDACrosstabChartView extends IDAReportItem
{

	/**
	 * Brings the chart in step with the crosstab after a change of the crosstab. A chart that
	 * only reads the crosstab's bindings by name has nothing to do.
	 */
	default void syncWithCrosstab( ) throws DAExecutionException
	{
	}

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

	default Object getBasicMetadata( ) throws DAExecutionException
	{
		throw new DAExecutionException( 79, null );
	}

	default void update( ChartProperties properties, JSONObject daMetaData )
			throws DAExecutionException
	{
		throw new DAExecutionException( 79, null );
	}

	default void fillChartViewMenuData( JSONObject menuData ) throws DAExecutionException
	{
		throw new DAExecutionException( 79, null );
	}

	default void addOrUpdateValueSeries( int seriesIndex, String measureName )
			throws DAExecutionException
	{
		throw new DAExecutionException( 79, null );
	}

	default void removeValueSeries( int seriesIndex ) throws DAExecutionException
	{
		throw new DAExecutionException( 79, null );
	}
}
