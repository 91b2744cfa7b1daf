package com.obvivio.da.model.crosstab.impl.util;

import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.impl.DADesignElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SortElementHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.NotificationEvent;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentEvent;
import org.eclipse.birt.report.model.api.core.IDesignElement;
import org.eclipse.birt.report.model.api.core.Listener;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;
import org.eclipse.birt.report.model.metadata.IntegerPropertyType;
import org.eclipse.birt.report.model.metadata.PropertyType;

/**
 * Helpers on the BIRT crosstab: its levels, measures, level headers (the split header cells
 * labelled with the level names), hidden text items and charts.
 */
public class DACrosstabUtil
{

	/** A data item that shows no binding of the crosstab. */
	public static final int DATAITM_TYPE_INVALID = -1;

	/** A data item that shows the level of its cell. */
	public static final int DATAITM_TYPE_LEVEL = 0;

	/** A data item that shows an attribute of the level of its cell. */
	public static final int DATAITM_TYPE_ATTRIBUTE = 1;

	/** Any other data item. */
	public static final int DATAITM_TYPE_OTHER = 2;

	private static final String HIDDEN_TEXT_PROP = "__DA_HIDDEN_TEXT"; //$NON-NLS-1$

	private static final String HIDDEN_TEXT_ID_PROP = "__DA_HIDDEN_TEXT_ID"; //$NON-NLS-1$

	public static List<String> getLevelNames( CrosstabReportItemHandle xtab, int axis )
	{
		List<String> names = new ArrayList<String>( );
		for ( LevelViewHandle level : CrosstabUtil.getLevelList( xtab, axis ) )
		{
			names.add( level.getCubeLevelName( ) );
		}
		return names;
	}

	public static List<String> getAllLevelNames( CrosstabReportItemHandle xtab )
	{
		List<String> names = getLevelNames( xtab, ICrosstabConstants.ROW_AXIS_TYPE );
		names.addAll( getLevelNames( xtab, ICrosstabConstants.COLUMN_AXIS_TYPE ) );
		return names;
	}

	public static List<String> getAllDimensionNames( CrosstabReportItemHandle xtab )
	{
		List<String> names = new ArrayList<String>( );
		for ( int axis = 0; axis < 2; axis++ )
		{
			for ( int i = 0; i < xtab.getDimensionCount( axis ); i++ )
			{
				names.add( xtab.getDimension( axis, i ).getCubeDimensionName( ) );
			}
		}
		return names;
	}

	/**
	 * @param skipComputed
	 *            true to leave out the computed measures
	 */
	public static List<String> getAllMeasureNames( CrosstabReportItemHandle xtab,
			boolean skipComputed )
	{
		List<String> names = new ArrayList<String>( );
		for ( MeasureViewHandle measure : xtab.getAllMeasures( ) )
		{
			if ( !skipComputed || !( measure instanceof org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle ) )
			{
				names.add( measure.getCubeMeasureName( ) );
			}
		}
		return names;
	}

	public static String generateMeasureBindingName( String measureName,
			String rowLevelName, String columnLevelName )
	{
		StringBuilder name = new StringBuilder( measureName );
		if ( rowLevelName != null )
		{
			name.append( '_' ).append( rowLevelName );
		}
		if ( columnLevelName != null )
		{
			name.append( '_' ).append( columnLevelName );
		}
		return name.toString( );
	}

	public static String getDefaultDisplayName( DAMeasureView measureView )
	{
		return measureView.getMeasureName( );
	}

	/**
	 * The dimension a member filter expression refers to (the data set column on a linked data
	 * model); "" for none.
	 */
	public static String getRefDimensionName( String expression,
			boolean isLinkedDataModel )
	{
		try
		{
			if ( isLinkedDataModel )
			{
				List columns = ExpressionUtil.extractColumnExpressions( expression,
						ExpressionUtil.DATASET_ROW_INDICATOR );
				if ( !columns.isEmpty( ) )
				{
					return ( (org.eclipse.birt.core.data.IColumnBinding) columns.get( 0 ) ).getResultSetColumnName( );
				}
			}
			Set<IDimLevel> levels = ExpressionUtil.getReferencedDimLevel( expression );
			return levels.isEmpty( ) ? "" : levels.iterator( ).next( ).getDimensionName( ); //$NON-NLS-1$
		}
		catch ( BirtException e )
		{
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * What a data item in a level cell shows: the cell's level, an attribute of it, or something
	 * else. Results are cached in the given map (the context's cache).
	 */
	public static int getLevelDataItemType( ReportItemHandle xtabItem,
			DataItemHandle dataItem, Map cachedMap )
	{
		String key = "levelDataItemType:" + dataItem.getID( ) + ":" + dataItem.getResultSetColumn( ); //$NON-NLS-1$ //$NON-NLS-2$
		if ( cachedMap != null && cachedMap.get( key ) != null )
		{
			return (Integer) cachedMap.get( key );
		}
		int type = DATAITM_TYPE_OTHER;
		ComputedColumnHandle binding = dataItem.getResultSetColumn( ) == null ? null
				: xtabItem.findColumnBinding( dataItem.getResultSetColumn( ) );
		String cellLevel = getCellLevelName( dataItem );
		if ( binding == null )
		{
			type = DATAITM_TYPE_INVALID;
		}
		else if ( binding.getAggregateFunction( ) == null && cellLevel != null )
		{
			try
			{
				Set<IDimLevel> levels = ExpressionUtil.getReferencedDimLevel( binding.getExpression( ) );
				if ( levels.size( ) == 1 )
				{
					IDimLevel level = levels.iterator( ).next( );
					if ( cellLevel.equals( CubeUtil.getFullLevelName( level.getDimensionName( ),
							level.getLevelName( ) ) ) )
					{
						type = level.getAttrName( ) == null ? DATAITM_TYPE_LEVEL
								: DATAITM_TYPE_ATTRIBUTE;
					}
				}
			}
			catch ( BirtException e )
			{
				type = DATAITM_TYPE_OTHER;
			}
		}
		if ( cachedMap != null )
		{
			cachedMap.put( key, type );
		}
		return type;
	}

	private static String getCellLevelName( DesignElementHandle item )
	{
		for ( DesignElementHandle h = item.getContainer( ); h != null; h = h.getContainer( ) )
		{
			if ( h instanceof ExtendedItemHandle
					&& CrosstabUtil.getReportItem( h ) instanceof LevelViewHandle )
			{
				return ( (LevelViewHandle) CrosstabUtil.getReportItem( h ) ).getCubeLevelName( );
			}
		}
		return null;
	}

	/**
	 * True if the data item shows a measure value (an aggregation or a measure of the cube).
	 */
	public static boolean isMeasureDataItem( ReportItemHandle xtabItem,
			DataItemHandle dataItem, Map cachedMap )
	{
		ComputedColumnHandle binding = dataItem.getResultSetColumn( ) == null ? null
				: xtabItem.findColumnBinding( dataItem.getResultSetColumn( ) );
		if ( binding == null )
		{
			return false;
		}
		try
		{
			return binding.getAggregateFunction( ) != null
					|| ExpressionUtil.getReferencedMeasure( binding.getExpression( ) ) != null;
		}
		catch ( BirtException e )
		{
			return false;
		}
	}

	/**
	 * True if one of the bindings is used by the crosstab (its filters, sorts, conditional
	 * formats, other bindings' filters) or by its charts.
	 */
	public static boolean checkBindingsUsed( CrosstabReportItemHandle xtab,
			List<ExtendedItemHandle> charts, List<String> bindingNames )
	{
		Set<String> used = new HashSet<String>( );
		List<Iterator> filters = new ArrayList<Iterator>( );
		filters.add( xtab.filtersIterator( ) );
		for ( MeasureViewHandle measure : xtab.getAllMeasures( ) )
		{
			filters.add( measure.filtersIterator( ) );
		}
		for ( int axis = 0; axis < 2; axis++ )
		{
			for ( LevelViewHandle level : CrosstabUtil.getLevelList( xtab, axis ) )
			{
				filters.add( level.filtersIterator( ) );
				for ( Iterator it = level.sortsIterator( ); it.hasNext( ); )
				{
					used.addAll( DADesignElement.getBindingNames( ( (SortElementHandle) it.next( ) ).getKey( ) ) );
				}
			}
		}
		for ( Iterator filter : filters )
		{
			while ( filter.hasNext( ) )
			{
				used.addAll( DADesignElement.getBindingNames( ( (FilterConditionElementHandle) filter.next( ) ).getExpr( ) ) );
			}
		}
		ReportItemHandle holder = (ReportItemHandle) xtab.getModelHandle( );
		for ( Iterator it = holder.columnBindingsIterator( ); it.hasNext( ); )
		{
			ComputedColumnHandle binding = (ComputedColumnHandle) it.next( );
			if ( !bindingNames.contains( binding.getName( ) ) )
			{
				used.addAll( DADesignElement.getBindingNames( binding.getFilterExpression( ) ) );
			}
		}
		collectRuleBindings( holder, used );
		for ( ExtendedItemHandle chart : charts == null ? Collections.<ExtendedItemHandle> emptyList( ) : charts )
		{
			used.addAll( getChartBindingNames( chart ) );
		}
		return !Collections.disjoint( used, bindingNames );
	}

	private static void collectRuleBindings( DesignElementHandle element, Set<String> used )
	{
		try
		{
			new DADesignElement( (ReportDesignHandle) element.getRoot( ), element ).loadNonRequiredColumnBindingNames( used );
		}
		catch ( DAExecutionException e )
		{
			// reading rules does not fail
		}
		for ( Iterator props = element.getDefn( ).getContents( ).iterator( ); props.hasNext( ); )
		{
			String prop = ( (org.eclipse.birt.report.model.api.metadata.IElementPropertyDefn) props.next( ) ).getName( );
			for ( Object child : element.getContents( prop ) )
			{
				collectRuleBindings( (DesignElementHandle) child, used );
			}
		}
	}

	/**
	 * Names of the bindings a chart's series queries refer to.
	 */
	public static Set<String> getChartBindingNames( ExtendedItemHandle chart )
	{
		Set<String> names = new HashSet<String>( );
		Chart model = getChartModel( chart );
		if ( model != null )
		{
			List<SeriesDefinition> all = new ArrayList<SeriesDefinition>( ChartUtil.getBaseSeriesDefinitions( model ) );
			all.addAll( ChartUtil.getAllOrthogonalSeriesDefinitions( model ) );
			for ( SeriesDefinition sd : all )
			{
				for ( Query query : sd.getDesignTimeSeries( ).getDataDefinition( ) )
				{
					names.addAll( DADesignElement.getBindingNames( query.getDefinition( ) ) );
				}
				if ( sd.getQuery( ) != null )
				{
					names.addAll( DADesignElement.getBindingNames( sd.getQuery( ).getDefinition( ) ) );
				}
			}
		}
		return names;
	}

	private static Chart getChartModel( ExtendedItemHandle chart )
	{
		try
		{
			Object model = chart.getReportItem( ).getProperty( "chart.instance" ); //$NON-NLS-1$
			return model instanceof Chart ? (Chart) model : null;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * The charts in the cells of the crosstab.
	 */
	public static List<ExtendedItemHandle> findCharts( CrosstabReportItemHandle xtab )
	{
		List<ExtendedItemHandle> charts = new ArrayList<ExtendedItemHandle>( );
		for ( MeasureViewHandle measure : xtab.getAllMeasures( ) )
		{
			List<CrosstabCellHandle> cells = new ArrayList<CrosstabCellHandle>( );
			cells.add( measure.getCell( ) );
			for ( int i = 0; i < measure.getAggregationCount( ); i++ )
			{
				cells.add( measure.getAggregationCell( i ) );
			}
			for ( CrosstabCellHandle cell : cells )
			{
				for ( Object content : cell == null ? Collections.emptyList( ) : cell.getContents( ) )
				{
					if ( ChartCubeUtil.isPlotChart( (DesignElementHandle) content )
							|| ChartCubeUtil.isAxisChart( (DesignElementHandle) content ) )
					{
						charts.add( (ExtendedItemHandle) content );
					}
				}
			}
		}
		return charts;
	}

	/**
	 * When a plot chart is dropped from a measure cell, drops the axis chart that goes with it
	 * in the grand total cell.
	 */
	public static void createDeleteChartListener( List<ExtendedItemHandle> charts,
			CrosstabReportItemHandle xtab )
	{
		for ( ExtendedItemHandle chart : charts )
		{
			if ( !ChartCubeUtil.isPlotChart( chart ) || chart.getContainer( ) == null )
			{
				continue;
			}
			final Object cell = CrosstabUtil.getReportItem( chart.getContainer( ) );
			final IDesignElement element = chart.getElement( );
			Chart model = getChartModel( chart );
			final boolean transposed = model instanceof ChartWithAxes
					&& ( (ChartWithAxes) model ).isTransposed( );
			if ( cell instanceof AggregationCellHandle )
			{
				chart.getContainer( ).addListener( new Listener( ) {

					public void elementChanged( DesignElementHandle focus,
							NotificationEvent ev )
					{
						if ( ev instanceof ContentEvent
								&& ( (ContentEvent) ev ).getAction( ) == ContentEvent.REMOVE
								&& ( (ContentEvent) ev ).getContent( ) == element )
						{
							try
							{
								ChartCubeUtil.removeAxisChartInXTab( (AggregationCellHandle) cell,
										transposed, true );
							}
							catch ( BirtException e )
							{
								// the axis chart stays
							}
							focus.removeListener( this );
						}
					}
				} );
			}
		}
	}

	public static TextItemHandle findHiddenTextItem( CrosstabCellHandle cell )
	{
		for ( Object content : cell.getContents( ) )
		{
			if ( content instanceof TextItemHandle
					&& Boolean.TRUE.equals( ( (TextItemHandle) content ).getProperty( HIDDEN_TEXT_PROP ) ) )
			{
				return (TextItemHandle) content;
			}
		}
		return null;
	}

	/**
	 * A text item, not shown, that writes out the given binding; it keeps the binding in the
	 * report's results.
	 */
	public static TextItemHandle createHiddenTextItem( ReportDesignHandle design,
			String bindingName ) throws DAExecutionException
	{
		TextItemHandle text = design.getElementFactory( ).newTextItem( null );
		UserPropertyDefn defn = new UserPropertyDefn( );
		defn.setName( HIDDEN_TEXT_PROP );
		defn.setType( new BooleanPropertyType( ) );
		try
		{
			text.setContentType( "html" ); //$NON-NLS-1$
			text.setContent( "<VALUE-OF>" + ExpressionUtil.createJSDataExpression( bindingName ) + "</VALUE-OF>" ); //$NON-NLS-1$ //$NON-NLS-2$
			text.setProperty( "display", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
			text.addUserPropertyDefn( defn );
			text.setProperty( HIDDEN_TEXT_PROP, Boolean.TRUE );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
		return text;
	}

	public static String getHiddenTextColumnBinding( TextItemHandle text )
	{
		if ( text == null )
		{
			return null;
		}
		List<String> names = DADesignElement.getTextBindingNames( text.getContent( ) );
		return names.isEmpty( ) ? null : names.get( 0 );
	}

	/**
	 * The id of the hidden text item recorded on a cell, 0 if none.
	 */
	public static int getHiddenTextItemId( ReportItemHandle item )
	{
		Object id = item.getUserPropertyDefnHandle( HIDDEN_TEXT_ID_PROP ) == null ? null
				: item.getProperty( HIDDEN_TEXT_ID_PROP );
		return id instanceof Number ? ( (Number) id ).intValue( ) : 0;
	}

	public static void setHiddenTextItemId( ReportItemHandle item, long id )
			throws DAExecutionException
	{
		try
		{
			if ( item.getUserPropertyDefnHandle( HIDDEN_TEXT_ID_PROP ) == null )
			{
				UserPropertyDefn defn = new UserPropertyDefn( );
				defn.setName( HIDDEN_TEXT_ID_PROP );
				defn.setType( new IntegerPropertyType( ) );
				item.addUserPropertyDefn( defn );
			}
			item.setIntProperty( HIDDEN_TEXT_ID_PROP, (int) id );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * True if the crosstab comes from a library.
	 */
	public static boolean isLinkedElement( DesignElementHandle handle )
	{
		return handle.getExtends( ) != null;
	}

	/**
	 * Swaps the row and column views.
	 */
	public static void pivotCrosstab( ReportDesignHandle design,
			CrosstabReportItemHandle xtab ) throws DAExecutionException
	{
		try
		{
			xtab.pivotCrosstab( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Removes a grand total of the measure whose cell holds nothing.
	 */
	public static void removeEmptyGrandTotalCell( CrosstabReportItemHandle xtab,
			MeasureViewHandle measure ) throws SemanticException
	{
		for ( int axis = 0; axis < 2; axis++ )
		{
			LevelViewHandle inner = org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil.getInnerMostLevel( xtab,
					1 - axis );
			String innerName = inner == null ? null : inner.getCubeLevelName( );
			AggregationCellHandle cell = axis == ICrosstabConstants.ROW_AXIS_TYPE ? measure.getAggregationCell( null, null, null, innerName )
					: measure.getAggregationCell( null, innerName, null, null );
			if ( cell != null && cell.getContents( ).isEmpty( )
					&& xtab.getGrandTotal( axis ) != null )
			{
				xtab.removeGrandTotal( axis, measure.getIndex( ) );
			}
		}
	}

	/**
	 * True if the header shows the levels of the axis: it is split into level header cells and
	 * the axis has levels.
	 */
	public static boolean hasLevelHeader( CrosstabReportItemHandle xtab, int axis )
	{
		return xtab.getHeaderCount( ) > 1 && !CrosstabUtil.getLevelList( xtab, axis ).isEmpty( );
	}

	/**
	 * True if the header is one cell.
	 */
	public static boolean hasOneLevelHeader( CrosstabReportItemHandle xtab )
	{
		return xtab.getHeaderCount( ) == 1;
	}

	/**
	 * Ids of the level header cells labelled with a level of the axis.
	 */
	public static List<String> getLevelHeaderCellIids( CrosstabReportItemHandle xtab,
			int axis )
	{
		List<String> ids = new ArrayList<String>( );
		if ( !hasLevelHeader( xtab, axis ) )
		{
			return ids;
		}
		Set<String> names = new HashSet<String>( );
		for ( LevelViewHandle level : CrosstabUtil.getLevelList( xtab, axis ) )
		{
			names.add( level.getCubeLevel( ) == null ? level.getCubeLevelName( )
					: level.getCubeLevel( ).getName( ) );
		}
		for ( int i = 0; i < xtab.getHeaderCount( ); i++ )
		{
			CrosstabCellHandle cell = xtab.getHeader( i );
			for ( Object content : cell.getContents( ) )
			{
				if ( content instanceof LabelHandle
						&& names.contains( ( (LabelHandle) content ).getText( ) ) )
				{
					ids.add( String.valueOf( cell.getModelHandle( ).getID( ) ) );
					break;
				}
			}
		}
		return ids;
	}

	/**
	 * The level header cells before a layout change, with copies of their contents if they are
	 * to be kept; empty if the header is one cell.
	 */
	public static Map getLevelHeaderCells( CrosstabReportItemHandle xtab, boolean keep )
	{
		Map<CrosstabCellHandle, List<DesignElementHandle>> cells = new LinkedHashMap<CrosstabCellHandle, List<DesignElementHandle>>( );
		if ( xtab.getHeaderCount( ) > 1 )
		{
			for ( int i = 0; i < xtab.getHeaderCount( ); i++ )
			{
				List<DesignElementHandle> contents = new ArrayList<DesignElementHandle>( );
				if ( keep )
				{
					for ( Object content : xtab.getHeader( i ).getContents( ) )
					{
						contents.add( ( (DesignElementHandle) content ).copy( ).getHandle( xtab.getModuleHandle( ).getModule( ) ) );
					}
				}
				cells.put( xtab.getHeader( i ), contents );
			}
		}
		return cells;
	}

	/**
	 * As getLevelHeaderCells: the header cells of both axes are laid out together, so all are
	 * taken.
	 */
	public static Map getLevelHeaderCells( CrosstabReportItemHandle xtab, int axis,
			boolean keep )
	{
		return getLevelHeaderCells( xtab, keep );
	}

	/**
	 * After a layout change, splits the header again if it was split and puts back the kept
	 * contents when the cells are as many as before, else labels every level header anew.
	 */
	public static void synchronizeLevelHeader( CrosstabReportItemHandle xtab, Map cells )
			throws DAExecutionException
	{
		if ( cells == null || cells.isEmpty( ) )
		{
			return;
		}
		try
		{
			if ( xtab.getHeaderCount( ) <= 1 && CrosstabUtil.canSplitCrosstabHeaderCell( xtab ) )
			{
				CrosstabUtil.splitCrosstabHeaderCell( xtab );
			}
			List<List<DesignElementHandle>> kept = new ArrayList<List<DesignElementHandle>>( cells.values( ) );
			boolean restore = kept.size( ) == xtab.getHeaderCount( ) && !kept.get( 0 ).isEmpty( );
			for ( int i = 0; i < xtab.getHeaderCount( ); i++ )
			{
				CrosstabCellHandle cell = xtab.getHeader( i );
				for ( Object content : new ArrayList<Object>( cell.getContents( ) ) )
				{
					( (DesignElementHandle) content ).drop( );
				}
				if ( restore )
				{
					for ( DesignElementHandle content : kept.get( i ) )
					{
						cell.addContent( content );
					}
				}
			}
			if ( !restore )
			{
				CrosstabUtil.addAllHeaderLabel( xtab );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Shows the level headers: splits the header into labelled level header cells.
	 */
	public static void showLevelHeader( CrosstabReportItemHandle xtab, int axis )
			throws SemanticException
	{
		if ( !CrosstabUtil.getLevelList( xtab, axis ).isEmpty( )
				&& xtab.getHeaderCount( ) <= 1
				&& CrosstabUtil.canSplitCrosstabHeaderCell( xtab ) )
		{
			for ( Object content : new ArrayList<Object>( xtab.getHeader( ).getContents( ) ) )
			{
				( (DesignElementHandle) content ).drop( );
			}
			CrosstabUtil.splitCrosstabHeaderCell( xtab );
			CrosstabUtil.addAllHeaderLabel( xtab );
		}
	}

	/**
	 * Hides the level headers: merges the header cells into one.
	 */
	public static void hideLevelHeader( CrosstabReportItemHandle xtab, int axis )
			throws SemanticException
	{
		if ( xtab.getHeaderCount( ) > 1 && CrosstabUtil.canMergeCrosstabHeaderCell( xtab ) )
		{
			CrosstabUtil.mergeCrosstabHeaderCell( xtab );
		}
	}

	/**
	 * Full names of the outermost level views of the rows and of the columns (null for an
	 * axis without levels).
	 */
	public static List<String> getOuterLevelViewNames( IDACrosstab crosstab )
	{
		List<String> names = new ArrayList<String>( );
		for ( int axis = 0; axis < 2; axis++ )
		{
			List<? extends IDALevelView> levels = crosstab.getLevelViews( axis );
			names.add( levels.isEmpty( ) ? null : levels.get( 0 ).getFullLevelName( ) );
		}
		return names;
	}

	/**
	 * Defines a user property of the crosstab item.
	 */
	public static void createUserPropertyDefn( ExtendedItemHandle item, String name,
			PropertyType type ) throws SemanticException
	{
		UserPropertyDefn defn = new UserPropertyDefn( );
		defn.setName( name );
		defn.setType( type );
		item.addUserPropertyDefn( defn );
	}

	/**
	 * Forgets the hidden text item recorded on a cell (after the item was dropped).
	 */
	public static void clearHiddenTextProperty( DesignElementHandle cell )
			throws SemanticException
	{
		if ( cell != null && cell.getUserPropertyDefnHandle( HIDDEN_TEXT_ID_PROP ) != null )
		{
			cell.clearProperty( HIDDEN_TEXT_ID_PROP );
			cell.dropUserPropertyDefn( HIDDEN_TEXT_ID_PROP );
		}
	}
}
