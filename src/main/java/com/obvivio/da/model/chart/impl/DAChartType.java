package com.obvivio.da.model.chart.impl;

import com.obvivio.da.IDAConstants;

import com.obvivio.da.exception.DAExecutionException;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;

/**
 * A chart type the analysis offers (the client's name, e.g. "Column Chart"): the chart model's
 * type it is drawn as, whether its axes are transposed, and its sub types, the default first.
 */
public class DAChartType
{

	public static final DAChartType[] TYPES = {
			new DAChartType( DAChartWithAxesModelHelper.ChartType_Column_Literal, "Bar Chart", false, "Side-by-side" ), //$NON-NLS-1$ //$NON-NLS-2$
			new DAChartType( DAChartWithAxesModelHelper.ChartType_Bar_Literal, "Bar Chart", true, "Side-by-side" ), //$NON-NLS-1$ //$NON-NLS-2$
			new DAChartType( DAChartWithAxesModelHelper.ChartType_Line_Literal, "Line Chart", false, "Overlay" ), //$NON-NLS-1$ //$NON-NLS-2$
			new DAChartType( DAChartWithAxesModelHelper.ChartType_Area_Literal, "Area Chart", false, "Overlay" )}; //$NON-NLS-1$ //$NON-NLS-2$

	public final String name;

	public final String defaultSubType;

	final String modelType;

	final boolean transposed;

	private DAChartType( String name, String modelType, boolean transposed, String defaultSubType )
	{
		this.name = name;
		this.modelType = modelType;
		this.transposed = transposed;
		this.defaultSubType = defaultSubType;
	}

	public String[] getSubTypes( )
	{
		return new String[]{defaultSubType, "Stacked", "Percent Stacked"}; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The type of that name; error 85 for a type the analysis does not offer.
	 */
	public static DAChartType get( String name ) throws DAExecutionException
	{
		for ( DAChartType type : TYPES )
		{
			if ( type.name.equals( name ) )
			{
				return type;
			}
		}
		throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CHART_TYPE, new Object[]{name} );
	}

	/**
	 * The type a chart model is drawn as, null if none.
	 */
	static DAChartType of( Chart chart )
	{
		for ( DAChartType type : TYPES )
		{
			if ( type.modelType.equals( chart.getType( ) )
					&& type.transposed == ( (ChartWithAxes) chart ).isTransposed( ) )
			{
				return type;
			}
		}
		return null;
	}

	public Series createSeries( )
	{
		return modelType.startsWith( "Bar" ) ? BarSeriesImpl.create( ) //$NON-NLS-1$
				: modelType.startsWith( "Line" ) ? LineSeriesImpl.create( ) : AreaSeriesImpl.create( ); //$NON-NLS-1$
	}
}
