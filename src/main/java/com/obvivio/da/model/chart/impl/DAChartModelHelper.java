package com.obvivio.da.model.chart.impl;

import com.obvivio.da.IDAConstants;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DADesignElement;

import java.util.Set;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.util.StringUtil;
import org.eclipse.emf.common.util.EList;

/**
 * Edits a chart model of the analysis: its type and sub type, titles and the bindings its
 * series use.
 */
public abstract class DAChartModelHelper
{

	/**
	 * The helper of a chart model; the analysis offers charts with axes only (error 79 for
	 * another).
	 */
	public static DAChartWithAxesModelHelper getInstance( Chart chart ) throws DAExecutionException
	{
		if ( !( chart instanceof ChartWithAxes ) )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_NOT_SUPPORTED_CHART_VIEW_TYPE, new Object[]{chart.getType( )} );
		}
		return new DAChartWithAxesModelHelper( (ChartWithAxes) chart );
	}

	/**
	 * A new chart model, set up by initialChart.
	 */
	public static Chart createChart( )
	{
		ChartWithAxes chart = ChartWithAxesImpl.createDefault( );
		new DAChartWithAxesModelHelper( chart ).initialChart( );
		return chart;
	}

	protected abstract Chart getChart( );

	/**
	 * A new chart: a column chart without a title.
	 */
	protected void initialChart( )
	{
		setChartType( DAChartType.TYPES[0] );
		setLabelTitle( getChart( ).getTitle( ).getLabel( ), null );
	}

	/**
	 * The chart's type, null for a type the analysis does not offer.
	 */
	public DAChartType getChartType( )
	{
		return DAChartType.of( getChart( ) );
	}

	/**
	 * Draws the chart as that type: its value series become series of the type (keeping their
	 * data and names) and it takes the type's default sub type.
	 */
	public void setChartType( DAChartType type )
	{
		Chart chart = getChart( );
		chart.setType( type.modelType );
		( (ChartWithAxes) chart ).setTransposed( type.transposed );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( chart ) )
		{
			Series old = sd.getDesignTimeSeries( );
			Series series = type.createSeries( );
			series.setSeriesIdentifier( old.getSeriesIdentifier( ) );
			series.getDataDefinition( ).addAll( old.getDataDefinition( ) );
			sd.getSeries( ).set( 0, series );
		}
		setChartSubType( type.defaultSubType );
	}

	public boolean isStacked( )
	{
		return String.valueOf( getChart( ).getSubType( ) ).contains( "Stacked" ); //$NON-NLS-1$
	}

	/**
	 * A "Stacked" or "Percent Stacked" sub type stacks the value series.
	 */
	public void setChartSubType( String type )
	{
		getChart( ).setSubType( type );
		for ( SeriesDefinition sd : ChartUtil.getAllOrthogonalSeriesDefinitions( getChart( ) ) )
		{
			sd.getDesignTimeSeries( ).setStacked( isStacked( ) );
		}
	}

	/**
	 * A title shows its text; no text hides it.
	 */
	protected void setLabelTitle( Label title, String text )
	{
		title.getCaption( ).setValue( text );
		title.setVisible( !StringUtil.isEmpty( text ) );
	}

	protected void loadColumnBindingNamesFromSeriesDefinitions( EList<SeriesDefinition> sds,
			Set<String> columnBindingNames )
	{
		for ( SeriesDefinition sd : sds )
		{
			if ( sd.getQuery( ) != null )
			{
				columnBindingNames.addAll( DADesignElement.getBindingNames( sd.getQuery( ).getDefinition( ) ) );
			}
			for ( Query query : sd.getDesignTimeSeries( ).getDataDefinition( ) )
			{
				columnBindingNames.addAll( DADesignElement.getBindingNames( query.getDefinition( ) ) );
			}
		}
	}
}
