package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.IDAConstants;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDAMeasureView;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.MeasureView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * A measure view of a crosstab: a cube measure, or a computed measure (a calculation over other
 * bindings, or on a linked data model an aggregation of a data set column).
 */
public class DAMeasureView extends DACrosstabItem implements IDAMeasureView
{

	/**
	 * User property of a computed measure that keeps its aggregation function.
	 */
	public static final String FUNCTION_PROP = "__DA_CALC_FUNCTION"; //$NON-NLS-1$

	public DAMeasureView( ReportDesignHandle designHandle, MeasureViewHandle handle )
	{
		super( designHandle, handle );
	}

	public DAMeasureView( ReportDesignHandle designHandle, ExtendedItemHandle handle )
	{
		super( designHandle, handle );
	}

	public MeasureViewHandle getMeasureViewHandle( )
	{
		return (MeasureViewHandle) getReportItem( );
	}

	public String getMeasureName( )
	{
		return getMeasureViewHandle( ).getCubeMeasureName( );
	}

	public boolean isComputedMeasure( )
	{
		return getMeasureViewHandle( ) instanceof ComputedMeasureViewHandle;
	}

	/**
	 * A computed measure of a crosstab on a linked data model that aggregates a data set column.
	 */
	public boolean isLinkedDataModelMeasureView( )
	{
		DAAggregationCell cell = getCell( );
		DAColumnBinding binding = cell == null ? null : cell.getColumnBinding( );
		return isComputedMeasure( ) && binding != null
				&& binding.getAggregateFunction( ) != null
				&& getCrosstab( ).isLinkedDataModel( );
	}

	/**
	 * The data set column a linked data model measure aggregates, else the cube measure shown;
	 * null for a calculation.
	 */
	public String getRefMeasureName( )
	{
		if ( isLinkedDataModelMeasureView( ) )
		{
			return getCell( ).getColumnBinding( ).getRefMeasureName( true );
		}
		return isComputedMeasure( ) ? null : getMeasureName( );
	}

	public String getAggregateFunction( )
	{
		if ( isComputedMeasure( ) && !isLinkedDataModelMeasureView( ) )
		{
			Object function = designElementHandle.getProperty( FUNCTION_PROP );
			return function == null ? null : function.toString( );
		}
		DAAggregationCell cell = getCell( );
		DAColumnBinding binding = cell == null ? null : cell.getColumnBinding( );
		return binding == null ? null : binding.getAggregateFunction( );
	}

	/**
	 * Fails unless the crosstab is on a linked data model, the only place such a measure can be
	 * added.
	 */
	public void validateLinkedDataModelMeasureView( ) throws DAExecutionException
	{
		if ( !getCrosstab( ).isLinkedDataModel( ) )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_MEASURE_NAME_INVALID, new Object[]{getMeasureName( )} );
		}
	}

	public DAAggregationCell getCell( )
	{
		AggregationCellHandle cell = getMeasureViewHandle( ).getCell( );
		return cell == null ? null : wrap( cell );
	}

	private DAAggregationCell wrap( AggregationCellHandle cell )
	{
		DAAggregationCell daCell = new DAAggregationCell( designHandle, cell );
		daCell.setCrosstab( getCrosstab( ) );
		return daCell;
	}

	public DACrosstabCell getHeader( )
	{
		CrosstabCellHandle header = getMeasureViewHandle( ).getHeader( );
		return header == null ? null : new DACrosstabCell( designHandle, header );
	}

	/**
	 * The total cells of the measure.
	 */
	public List<DAAggregationCell> getAggregationCells( )
	{
		List<DAAggregationCell> cells = new ArrayList<DAAggregationCell>( );
		for ( int i = 0; i < getMeasureViewHandle( ).getAggregationCount( ); i++ )
		{
			cells.add( wrap( getMeasureViewHandle( ).getAggregationCell( i ) ) );
		}
		return cells;
	}

	/**
	 * The total cells that aggregate on the given level of an axis (null: the axis' grand
	 * totals).
	 */
	public List<DAAggregationCell> getAggregationCells( int axisType, String levelName )
	{
		List<DAAggregationCell> cells = new ArrayList<DAAggregationCell>( );
		for ( DAAggregationCell cell : getAggregationCells( ) )
		{
			if ( levelName == null ? cell.getLevelName( axisType ) == null
					: levelName.equals( cell.getLevelName( axisType ) ) )
			{
				cells.add( cell );
			}
		}
		return cells;
	}

	/**
	 * The detail or total cell that aggregates on the given row and column levels.
	 */
	public DAAggregationCell getAggregationCell( String rowLevelName,
			String columnLevelName )
	{
		List<DAAggregationCell> cells = getAggregationCells( );
		if ( getCell( ) != null )
		{
			cells.add( 0, getCell( ) );
		}
		for ( DAAggregationCell cell : cells )
		{
			if ( same( rowLevelName, cell.getLevelName( ICrosstabConstants.ROW_AXIS_TYPE ) )
					&& same( columnLevelName, cell.getLevelName( ICrosstabConstants.COLUMN_AXIS_TYPE ) ) )
			{
				return cell;
			}
		}
		return null;
	}

	private static boolean same( String a, String b )
	{
		return a == null ? b == null : a.equals( b );
	}

	/**
	 * The nearest measure before (else after) this one that is not among the given ones.
	 */
	public DAMeasureView getAdjacentMeasureView( List<MeasureViewHandle> excluded )
	{
		List<MeasureViewHandle> measures = getMeasureViewHandle( ).getCrosstab( ).getAllMeasures( );
		int index = getMeasureViewHandle( ).getIndex( );
		for ( int step : new int[]{-1, 1} )
		{
			for ( int i = index + step; i >= 0 && i < measures.size( ); i += step )
			{
				MeasureViewHandle measure = measures.get( i );
				if ( excluded == null || !excluded.contains( measure ) )
				{
					return new DAMeasureView( designHandle, measure );
				}
			}
		}
		return null;
	}

	/**
	 * The measure as the client sees it.
	 * 
	 * @param availableBindings
	 *            the crosstab's bindings, where the measure's binding is looked up
	 */
	public MeasureView getView( DALevelView rowInnerMostLevel,
			DALevelView columnInnerMostLevel, List<DAColumnBinding> availableBindings )
	{
		MeasureView view = new MeasureView( );
		view.setMeasureName( getMeasureName( ) );
		view.setIndex( getMeasureViewHandle( ).getIndex( ) );
		DAAggregationCell cell = getCell( );
		String bindingName = cell == null || cell.getDataItem( ) == null ? null
				: cell.getDataItem( ).getResultSetColumn( );
		DAColumnBinding binding = null;
		for ( DAColumnBinding b : availableBindings )
		{
			if ( b.getName( ).equals( bindingName ) )
			{
				binding = b;
			}
		}
		CrosstabAggregation aggregation = new CrosstabAggregation( );
		aggregation.setFunction( getAggregateFunction( ) );
		String dataType = getMeasureViewHandle( ).getDataType( );
		if ( binding != null )
		{
			dataType = binding.getDataType( null ) == null ? dataType : binding.getDataType( null );
			if ( isComputedMeasure( ) )
			{
				aggregation.setExpression( binding.getExpression( ).getStringExpression( ) );
			}
		}
		aggregation.setDataType( dataType );
		view.setDataType( dataType );
		view.setAggregation( aggregation );
		if ( isLinkedDataModelMeasureView( ) )
		{
			view.setDataField( getRefMeasureName( ) );
		}
		return view;
	}

	@Override
	public void loadColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		for ( DACrosstabCell cell : getCells( ) )
		{
			cell.loadColumnBindingNames( names );
		}
	}

	@Override
	public void loadNonRequiredColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		for ( DACrosstabCell cell : getCells( ) )
		{
			cell.loadNonRequiredColumnBindingNames( names );
		}
		for ( Iterator it = getMeasureViewHandle( ).filtersIterator( ); it.hasNext( ); )
		{
			names.addAll( getBindingNames( ( (FilterConditionElementHandle) it.next( ) ).getExpr( ) ) );
		}
	}

	private List<DACrosstabCell> getCells( )
	{
		List<DACrosstabCell> cells = new ArrayList<DACrosstabCell>( getAggregationCells( ) );
		if ( getCell( ) != null )
		{
			cells.add( getCell( ) );
		}
		if ( getHeader( ) != null )
		{
			cells.add( getHeader( ) );
		}
		return cells;
	}
}
