package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDACrosstabChartView;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;

import java.util.Set;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;

/**
 * A chart shown as a view of a crosstab, on the crosstab's bindings.
 */
public class DACrosstabChartView implements IDACrosstabChartView
{

	private final ExtendedItemHandle handle;

	public DACrosstabChartView( ReportDesignHandle designHandle,
			ExtendedItemHandle handle, DACrosstab crosstab )
	{
		this.handle = handle;
	}

	public ReportItemHandle getElementHandle( )
	{
		return handle;
	}

	/**
	 * True for a chart that is a view of a report item.
	 */
	public static boolean isCrosstabChartView( DesignElementHandle view )
	{
		return view instanceof ExtendedItemHandle
				&& "Chart".equals( ( (ExtendedItemHandle) view ).getExtensionName( ) ) //$NON-NLS-1$
				&& view.getContainerPropertyHandle( ) != null
				&& "views".equals( view.getContainerPropertyHandle( ).getPropertyDefn( ).getName( ) ); //$NON-NLS-1$
	}

	/**
	 * A default chart needs a measure and a level on the rows.
	 */
	public static boolean canCreateDefaultChartView( DACrosstab crosstab )
	{
		return crosstab.getMeasureCount( ) > 0 && crosstab.getInnerMostLevelView( 0 ) != null
				&& crosstab.getInnerMostLevelView( 0 ).getCell( ) != null
				&& crosstab.getInnerMostLevelView( 0 ).getCell( ).getDataItem( ) != null
				&& crosstab.getMeasureView( 0 ).getCell( ).getDataItem( ) != null;
	}

	/**
	 * Adds to the crosstab a bar chart view of its first measure by its inner-most row level.
	 */
	public static DACrosstabChartView createDafault( DACrosstab crosstab,
			DimensionValue width, DimensionValue height ) throws DAExecutionException
	{
		IDADataItem category = crosstab.getInnerMostLevelView( 0 ).getCell( ).getDataItem( );
		IDADataItem value = crosstab.getMeasureView( 0 ).getCell( ).getDataItem( );
		ChartWithAxes chart = ChartWithAxesImpl.createDefault( );
		chart.setType( "Bar Chart" ); //$NON-NLS-1$
		chart.setSubType( "Side-by-side" ); //$NON-NLS-1$
		Axis base = chart.getPrimaryBaseAxes( )[0];
		base.getSeriesDefinitions( ).add( createSeriesDefinition( SeriesImpl.create( ),
				category.getResultSetColumn( ) ) );
		chart.getPrimaryOrthogonalAxis( base )
				.getSeriesDefinitions( )
				.add( createSeriesDefinition( BarSeriesImpl.create( ), value.getResultSetColumn( ) ) );
		ExtendedItemHandle view = crosstab.getDesignHandle( )
				.getElementFactory( )
				.newExtendedItem( null, "Chart" ); //$NON-NLS-1$
		try
		{
			view.getReportItem( ).setProperty( "chart.instance", chart ); //$NON-NLS-1$
			if ( width != null )
			{
				view.setWidth( width.toString( ) );
			}
			if ( height != null )
			{
				view.setHeight( height.toString( ) );
			}
			crosstab.getElementHandle( ).addView( view );
		}
		catch ( BirtException e )
		{
			throw new DAExecutionException( e );
		}
		return new DACrosstabChartView( crosstab.getDesignHandle( ), view, crosstab );
	}

	private static SeriesDefinition createSeriesDefinition( Series series, String binding )
	{
		SeriesDefinition sd = SeriesDefinitionImpl.create( );
		series.getDataDefinition( ).add( QueryImpl.create( ExpressionUtil.createJSDataExpression( binding ) ) );
		sd.getSeries( ).add( series );
		return sd;
	}

	public void loadColumnBindingNames( Set<String> names )
	{
		names.addAll( DACrosstabUtil.getChartBindingNames( handle ) );
	}
}
