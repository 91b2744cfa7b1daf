package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.IDAConstants;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.chart.impl.DAChartModelHelper;
import com.obvivio.da.model.chart.impl.DAChartType;
import com.obvivio.da.model.chart.impl.DAChartWithAxesModelHelper;
import com.obvivio.da.model.crosstab.IDACrosstabChartView;
import com.obvivio.schemas.ChartAppearance;
import com.obvivio.schemas.ChartProperties;
import com.obvivio.schemas.ChartType;

import java.util.Iterator;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.emf.common.util.EList;

/**
 * A chart shown as a view of a crosstab, on the crosstab's cube and bindings: its categories are
 * the members of the crosstab's inner-most row level, its series groups those of the inner-most
 * column level, and each value series shows a measure of the crosstab (the series' identifier is
 * the measure's name) by the binding of the measure's cell.
 */
public class DACrosstabChartView implements IDACrosstabChartView
{

	private static final String CHART_PROPERTY = "chart.instance"; //$NON-NLS-1$

	private final ExtendedItemHandle handle;

	private final DACrosstab crosstab;

	private Chart model;

	public DACrosstabChartView( ReportDesignHandle designHandle,
			ExtendedItemHandle handle, DACrosstab crosstab )
	{
		this.handle = handle;
		this.crosstab = crosstab;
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
		return crosstab.getMeasureCount( ) > 0 && crosstab.getInnerMostLevelView( ICrosstabConstants.ROW_AXIS_TYPE ) != null
				&& crosstab.getInnerMostLevelView( ICrosstabConstants.ROW_AXIS_TYPE ).getCell( ) != null
				&& crosstab.getInnerMostLevelView( ICrosstabConstants.ROW_AXIS_TYPE ).getCell( ).getDataItem( ) != null
				&& crosstab.getMeasureView( 0 ).getCell( ).getDataItem( ) != null;
	}

	/**
	 * Adds to the crosstab a column chart view of its first measure.
	 */
	public static DACrosstabChartView createDefault( DACrosstab crosstab,
			DimensionValue width, DimensionValue height ) throws DAExecutionException
	{
		ExtendedItemHandle view = crosstab.getDesignHandle( )
				.getElementFactory( )
				.newExtendedItem( null, "Chart" ); //$NON-NLS-1$
		DACrosstabChartView chartView = new DACrosstabChartView( crosstab.getDesignHandle( ), view, crosstab );
		chartView.model = DAChartModelHelper.createChart( );
		try
		{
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
		chartView.bind( DAChartModelHelper.getInstance( chartView.model ) );
		return chartView;
	}

	/**
	 * A helper on a copy of the chart's model (kept in model until setChart saves it).
	 */
	private DAChartWithAxesModelHelper getHelper( ) throws DAExecutionException
	{
		try
		{
			model = ( (Chart) handle.getReportItem( ).getProperty( CHART_PROPERTY ) ).copyInstance( );
		}
		catch ( BirtException e )
		{
			throw new DAExecutionException( e );
		}
		return DAChartModelHelper.getInstance( model );
	}

	private void setChart( ) throws DAExecutionException
	{
		try
		{
			handle.getReportItem( ).setProperty( CHART_PROPERTY, model );
		}
		catch ( BirtException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Points the chart at the crosstab's levels and measures (a series of a measure the crosstab
	 * no longer shows is dropped; with none left, the first measure is shown), then saves it.
	 */
	private void bind( DAChartWithAxesModelHelper helper ) throws DAExecutionException
	{
		if ( !canCreateDefaultChartView( crosstab ) )
		{
			return;
		}
		SeriesDefinition category = SeriesDefinitionImpl.createDefault( );
		category.getSeries( ).add( SeriesImpl.create( ) );
		category.getDesignTimeSeries( ).getDataDefinition( ).add( QueryImpl.create( levelExpression( ICrosstabConstants.ROW_AXIS_TYPE ) ) );
		helper.setCategorySeriesDefinition( category );
		for ( Iterator<SeriesDefinition> it = helper.getValueSeriesDefinitions( ).iterator( ); it.hasNext( ); )
		{
			SeriesDefinition sd = it.next( );
			String measureName = String.valueOf( sd.getDesignTimeSeries( ).getSeriesIdentifier( ) );
			if ( measureExpression( measureName ) == null )
			{
				it.remove( );
			}
			else
			{
				setMeasure( sd, measureName );
			}
		}
		if ( helper.getValueSeriesDefinitions( ).isEmpty( ) )
		{
			addValueSeries( helper, crosstab.getMeasureView( 0 ).getMeasureName( ) );
		}
		helper.verifyNotPrimaryAxes( crosstab.getAvailableBindings( ) );
		setChart( );
	}

	private String levelExpression( int axis )
	{
		DALevelView level = crosstab.getInnerMostLevelView( axis );
		return level == null || level.getCell( ) == null || level.getCell( ).getDataItem( ) == null ? "" //$NON-NLS-1$
				: ExpressionUtil.createJSDataExpression( level.getCell( ).getDataItem( ).getResultSetColumn( ) );
	}

	private String measureExpression( String measureName )
	{
		DAMeasureView measure = crosstab.getMeasureView( measureName );
		return measure == null || measure.getCell( ) == null || measure.getCell( ).getDataItem( ) == null ? null
				: ExpressionUtil.createJSDataExpression( measure.getCell( ).getDataItem( ).getResultSetColumn( ) );
	}

	private void setMeasure( SeriesDefinition sd, String measureName )
	{
		Series series = sd.getDesignTimeSeries( );
		series.setSeriesIdentifier( measureName );
		series.getDataDefinition( ).clear( );
		series.getDataDefinition( ).add( QueryImpl.create( measureExpression( measureName ) ) );
		sd.setQuery( QueryImpl.create( levelExpression( ICrosstabConstants.COLUMN_AXIS_TYPE ) ) );
	}

	private void addValueSeries( DAChartWithAxesModelHelper helper, String measureName )
	{
		SeriesDefinition sd = SeriesDefinitionImpl.createDefault( );
		DAChartType type = helper.getChartType( );
		sd.getSeries( ).add( ( type == null ? DAChartType.TYPES[0] : type ).createSeries( ) );
		sd.getDesignTimeSeries( ).setStacked( helper.isStacked( ) );
		setMeasure( sd, measureName );
		helper.getValueSeriesDefinitions( ).add( sd );
	}

	public void syncWithCrosstab( ) throws DAExecutionException
	{
		bind( getHelper( ) );
	}

	public Object getBasicMetadata( ) throws DAExecutionException
	{
		DAChartWithAxesModelHelper helper = getHelper( );
		JSONObject metadata = new JSONObject( );
		metadata.put( "chartType", helper.getChartType( ) == null ? model.getType( ) : helper.getChartType( ).name ); //$NON-NLS-1$
		metadata.put( "subType", model.getSubType( ) ); //$NON-NLS-1$
		metadata.put( "dimension", model.getDimension( ).getName( ) ); //$NON-NLS-1$
		metadata.put( "xAxisTitle", title( helper.getCategoryAxis( ).getTitle( ) ) ); //$NON-NLS-1$
		metadata.put( "yAxisTitle", title( helper.getValueAxis( ).getTitle( ) ) ); //$NON-NLS-1$
		metadata.put( "valueAxisType", helper.getValueAxisType( ).getName( ) ); //$NON-NLS-1$
		JSONArray measures = new JSONArray( );
		for ( SeriesDefinition sd : helper.getValueSeriesDefinitions( ) )
		{
			measures.add( String.valueOf( sd.getDesignTimeSeries( ).getSeriesIdentifier( ) ) );
		}
		metadata.put( "measures", measures ); //$NON-NLS-1$
		return metadata;
	}

	private static String title( Label title )
	{
		return title.isVisible( ) ? title.getCaption( ).getValue( ) : null;
	}

	/**
	 * Sets what the properties give: type, sub type and dimension, then (with appearance and
	 * labels) the axes' titles, labels, fonts and scale and the value axis type, which must be
	 * linear or date-time (error 84). The chart's new metadata go into daMetaData.
	 */
	public void update( ChartProperties properties, JSONObject daMetaData )
			throws DAExecutionException
	{
		DAChartWithAxesModelHelper helper = getHelper( );
		ChartType type = properties.getChartType( );
		if ( type != null && type.getType( ) != null
				&& DAChartType.get( type.getType( ) ) != helper.getChartType( ) )
		{
			helper.setChartType( DAChartType.get( type.getType( ) ) );
		}
		if ( type != null && type.getSubType( ) != null )
		{
			helper.setChartSubType( type.getSubType( ) );
		}
		if ( type != null && type.getDimension( ) != null )
		{
			ChartDimension dimension = ChartDimension.getByName( type.getDimension( ) );
			if ( dimension == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CHART_TYPE, new Object[]{type.getDimension( )} );
			}
			helper.setDimension( dimension );
		}
		ChartAppearance appearance = properties.getApperance( );
		if ( appearance != null && properties.getLabels( ) != null )
		{
			helper.setAxisAppearance( properties, properties.getLabels( ).getXAxisTitle( ),
					properties.getLabels( ).getYAxisTitle( ) );
			String name = appearance.getYAxes( ).getYAxis( 0 ).getAxisType( );
			AxisType axisType = AxisType.getByName( name );
			if ( name != null && axisType == null || !DAChartWithAxesModelHelper.isValidValueAxisType( axisType ) )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_INCOMPATIBLE_AXIS_TYPE, new Object[]{name} );
			}
			if ( axisType != null )
			{
				helper.setValueAxisType( axisType );
			}
		}
		setChart( );
		if ( daMetaData != null )
		{
			daMetaData.putAll( (JSONObject) getBasicMetadata( ) );
		}
	}

	/**
	 * The menu's choices (chart types with their sub types, dimensions, value axis types, the
	 * crosstab's measures) and the chart's metadata.
	 */
	public void fillChartViewMenuData( JSONObject menuData ) throws DAExecutionException
	{
		JSONArray types = new JSONArray( );
		for ( DAChartType type : DAChartType.TYPES )
		{
			JSONObject item = new JSONObject( );
			item.put( "type", type.name ); //$NON-NLS-1$
			item.put( "subTypes", type.getSubTypes( ) ); //$NON-NLS-1$
			types.add( item );
		}
		menuData.put( "chartTypes", types ); //$NON-NLS-1$
		menuData.put( "dimensions", new String[]{ChartDimension.TWO_DIMENSIONAL_LITERAL.getName( ), //$NON-NLS-1$
				ChartDimension.THREE_DIMENSIONAL_LITERAL.getName( )} );
		menuData.put( "valueAxisTypes", new String[]{AxisType.LINEAR_LITERAL.getName( ), //$NON-NLS-1$
				AxisType.DATE_TIME_LITERAL.getName( )} );
		JSONArray measures = new JSONArray( );
		for ( int i = 0; i < crosstab.getMeasureCount( ); i++ )
		{
			measures.add( crosstab.getMeasureView( i ).getMeasureName( ) );
		}
		menuData.put( "measures", measures ); //$NON-NLS-1$
		menuData.put( "chart", getBasicMetadata( ) ); //$NON-NLS-1$
	}

	/**
	 * Shows a measure of the crosstab (error 103 for another) in the value series at that index,
	 * or in a new one at the index after the last (error 86 for another index).
	 */
	public void addOrUpdateValueSeries( int seriesIndex, String measureName )
			throws DAExecutionException
	{
		if ( measureExpression( measureName ) == null )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_CHART_VIEW_INVALID_MEAUSRE_VIEW, new Object[]{measureName} );
		}
		DAChartWithAxesModelHelper helper = getHelper( );
		EList<SeriesDefinition> values = helper.getValueSeriesDefinitions( );
		if ( seriesIndex < 0 || seriesIndex > values.size( ) )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CHART_VIEW_VALUE_SERIES, new Object[]{seriesIndex} );
		}
		if ( seriesIndex == values.size( ) )
		{
			addValueSeries( helper, measureName );
		}
		else
		{
			setMeasure( values.get( seriesIndex ), measureName );
		}
		setChart( );
	}

	public void removeValueSeries( int seriesIndex ) throws DAExecutionException
	{
		EList<SeriesDefinition> values = getHelper( ).getValueSeriesDefinitions( );
		if ( seriesIndex < 0 || seriesIndex >= values.size( ) )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CHART_VIEW_VALUE_SERIES, new Object[]{seriesIndex} );
		}
		values.remove( seriesIndex );
		setChart( );
	}

	public void loadColumnBindingNames( Set<String> names ) throws DAExecutionException
	{
		getHelper( ).loadColumnBindingNames( names );
	}
}
