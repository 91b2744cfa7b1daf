package com.obvivio.da.model.crosstab.impl;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.BRDExpression;
import com.obvivio.schemas.BoundDataColumn;
import com.obvivio.schemas.BoundDataColumnList;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.CrosstabComparisonCondition;
import com.obvivio.schemas.CrosstabComparisonValue;
import com.obvivio.schemas.MeasureView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * Crosstab model over a BIRT crosstab report item. Axis type 0 is the row axis and 1 is the column
 * axis; any value other than 0 is treated as the column axis when a comparison filter is created.
 */
final public class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants
{
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	
	/**
	 * Drops the comparison filter of the given axis (0 = row, 1 = column).
	 */
	private void removeComparisonFilter( int axisType ) throws DAExecutionException
	{
		try
		{
			ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) getElementHandle().getProperty( "filter" );
			if( filters != null )
			{
				for( FilterConditionElementHandle filter : filters )
				{
					if( axisType == 0 && DAFilterHelper.isRowCompareFilter( filter ) )
						filter.drop();
					else if( axisType == 1 && DAFilterHelper.isColumnCompareFilter( filter ) )
						filter.drop();
				}
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	/**
	 * Updates the comparison filter of the given axis (0 = row, 1 = column), creating it if missing.
	 */
	private void addUpdateComparisonFilter( int axisType, String filterString, String comparisonFilterString ) throws DAExecutionException
	{
		boolean isFound = false;
		try
		{
			DesignElementHandle elementHandle = getElementHandle();
			ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) elementHandle.getProperty( "filter" );
			if( filters != null && filters.size() > 0 )
			{
				for( FilterConditionElementHandle filter : filters )
				{
					if( axisType == 0 && DAFilterHelper.isRowCompareFilter( filter ) )
					{
						isFound = true;
						// Every row comparison filter on the element gets the same expression, so
						// duplicates stay in step rather than being removed.
						filter.setExpr( filterString + "|| " + comparisonFilterString );
					}
					else if( axisType == 1 && DAFilterHelper.isColumnCompareFilter( filter ) )
					{
						isFound = true;
						filter.setExpr( filterString + "|| " + comparisonFilterString );
					}
				}
				// A new filter is flagged for its axis so that later lookups by isRowCompareFilter
				// or isColumnCompareFilter find it instead of creating another one.
				if( !isFound )
				{
					FilterConditionElementHandle newFilter = elementHandle.getElementFactory().newFilterConditionElement();
					newFilter.setExpr( filterString + "|| " + comparisonFilterString );
					if( axisType == 0 )
						DAFilterHelper.setIsRowCompareFilter( newFilter, true );
					else
						DAFilterHelper.setIsColumnCompareFilter( newFilter, true );
					filters.add( newFilter );
					elementHandle.setProperty( "filter", filters );
				}
			}
			else
			{
				// With no filter list yet, the filter is added through the element rather than
				// written back as a list.
				FilterConditionElementHandle newFilter = getElementHandle().getElementFactory().newFilterConditionElement();
				newFilter.setExpr( filterString + "|| " + comparisonFilterString );
				if( axisType == 0 )
					DAFilterHelper.setIsRowCompareFilter( newFilter, true );
				else
					DAFilterHelper.setIsColumnCompareFilter( newFilter, true );
				elementHandle.add( "filter", newFilter );
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	private void removeAllComparisonFilter() throws DAExecutionException
	{
		ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) getElementHandle().getProperty( "filter" );
		if( filters != null )
		{
			for( FilterConditionElementHandle filter : filters )
			{
				try
				{
					if( DAFilterHelper.isRowCompareFilter( filter ) || DAFilterHelper.isColumnCompareFilter( filter ) )
						filter.drop();
				}
				catch( SemanticException e )
				{
					throw new DAExecutionException( e );
				}
			}
		}
	}
	
	/**
	 * Clears the result set column of the corner grand total data items when the opposite axis has a grand total.
	 */
	private void updateGrandTotalCornerCell( MeasureViewHandle measureHandle, int axisType ) throws DAExecutionException
	{
		try
		{
			// Corner data items are only cleared when the opposite axis already shows a grand
			// total.
			if( getGrandTotalCell( CrosstabModelUtil.getOppositeAxisType( axisType ), measureHandle ) != null )
			{
				DAAggregationCell cornerCell = getCornerGrandTotalCell( measureHandle );
				if( cornerCell != null )
				{
					for( IDADataItem dataItem : cornerCell.getAllDataItems() )
					{
						dataItem.handle().setResultSetColumn( "" );
					}
				}
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	/**
	 * Builds one JS clause per comparison value and joins the clauses with "||". Within a clause,
	 * level names and values are split on "|" and paired by position. The other levels come first,
	 * joined with "&&", and the selected level comes last. For example, levels "D/a|D/b" with
	 * values "1|2" and selected level "D/b" give equalTo(a,"1") && equalTo(b, "2"). Returns null
	 * when there are no comparison values.
	 */
	private String createFilterString(String currenSelectedLevelName, CrosstabComparisonCondition crosstabComparisonCondition) throws DAExecutionException
	{
		StringBuilder filterConditionSB = new StringBuilder();
		
		if( crosstabComparisonCondition.getCrosstabComparisonValue().length == 0)
			return null;
		
		for( int i = 0; i < crosstabComparisonCondition.getCrosstabComparisonValue().length; i++ )
		{
			CrosstabComparisonValue comparisonValue = crosstabComparisonCondition.getCrosstabComparisonValue()[i];
			
			// Values with a blank level name add no clause.
			if( comparisonValue.getLevelName() != null && comparisonValue.getLevelName().trim().length() != 0 )
			{
				String splitLevelName[] = comparisonValue.getLevelName().split("\\|");
				String splitValue[] = comparisonValue.getValue().split("\\|");
				
				StringBuilder subFilterNonCurrent = new StringBuilder();
				StringBuilder subFilterCurrent = new StringBuilder();
				
				for( int j = 0; j < splitLevelName.length; j++ )
				{
					String currLevelName = splitLevelName[j];
					
					String currLevelValue = null;
					// A missing or blank value becomes null, which produces a "level == null" test
					// instead of an equalTo call.
					if( j < splitValue.length  )
						currLevelValue = splitValue[j];
					
					if( currLevelValue != null && currLevelValue.trim().length() == 0 )
						currLevelValue = null;
					
					
					String[] dimLevelSplit = CubeUtil.splitLevelName( currLevelName );

					String levelExpression = DAFilterHelper.createCubeLevelExpression( 
							getCube(), 
							dimLevelSplit[0],
							dimLevelSplit[1] );
					
					if( !currLevelName.equals(currenSelectedLevelName) )
					{
						if( currLevelValue != null )
							subFilterNonCurrent.append( "BirtComp.equalTo(" ).append( levelExpression ).append(",").append( JavascriptEvalUtil.transformToJsExpression( currLevelValue ) ).append(") && " );
						else
							subFilterNonCurrent.append( levelExpression ).append(" == ").append( currLevelValue ).append(" && " );
					}
					else
					{
						if( currLevelValue != null )
							subFilterCurrent.append( "BirtComp.equalTo(" ).append( levelExpression ).append(", ").append( JavascriptEvalUtil.transformToJsExpression( currLevelValue ) ).append(")");
						else
							subFilterCurrent.append( levelExpression ).append(" == ").append( currLevelValue );
					}
				}
				// Without the selected level, the clause ends in " && ", so it is cut back to the
				// last "&&".
				if( subFilterCurrent.length() == 0 )
				{
					subFilterNonCurrent = new StringBuilder( subFilterNonCurrent.subSequence(0, subFilterNonCurrent.toString().lastIndexOf("&&") ) );
					filterConditionSB.append( subFilterNonCurrent ).append( "||" );
				}
				else 
					filterConditionSB.append( subFilterNonCurrent ).append( subFilterCurrent ).append( "||" );
					
			}
		}
		// Drops the final "||".
		return filterConditionSB.substring(0, filterConditionSB.length() - 2 ).toString();
	}

	/**
	 * The map holds, per axis, the measure handles at index 0 and their JS measure flags at index 1.
	 */
	private void updateGrandTotalBindingExpr( Map<Integer, List[]> axisMeasureMap ) throws DAExecutionException
	{
		// The column axis is handled before the row axis because the row pass reads the column
		// grand total binding to decide the corner cell's expression kind. That binding must
		// already be updated.
		List[] columnMeasures = axisMeasureMap.get( 1 );
		if( columnMeasures != null )
			updateGrandTotalBindingExpr( 1, columnMeasures[0], columnMeasures[1] );
		
		List[] rowMeasures = axisMeasureMap.get( 0 );
		if( rowMeasures != null )
			updateGrandTotalBindingExpr( 0, rowMeasures[0], rowMeasures[1] );
	}
	
	private void updateGrandTotalBindingExpr( int axisType, List<MeasureViewHandle> measureHandles, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		if( measureHandles == null || jsMeasureList == null )
			return;
		// Measures and flags are parallel lists. On a size mismatch nothing is updated.
		if( measureHandles.size() != jsMeasureList.size() )
			return;
		
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandles )
		{
			DAAggregationCell grandTotalCell = getGrandTotalCell( axisType, measureHandle );
			if( grandTotalCell != null )
			{
				updateTotalBindingExpr( grandTotalCell.getColumnBinding(), jsMeasureList.get( index ).booleanValue() );
				DAAggregationCell cornerCell = getCornerGrandTotalCell( measureHandle );
				if( axisType == 1 )
				{
					if( cornerCell != null )
						updateTotalBindingExpr( cornerCell.getColumnBinding(), jsMeasureList.get( index ).booleanValue() );
				}
				else
				{
					// the corner cell follows the expression kind of the opposite axis grand total
					DAAggregationCell oppositeGrandTotalCell = getGrandTotalCell( CrosstabModelUtil.getOppositeAxisType( axisType ), measureHandle );
					if( oppositeGrandTotalCell != null )
					{
						DAColumnBinding oppositeBinding = oppositeGrandTotalCell.getColumnBinding();
						if( oppositeBinding != null )
						{
							boolean isJSMeasure = DAExpressionUtil.isJSMeasureExpr( oppositeBinding, isLinkedDataModel() );
							updateTotalBindingExpr( cornerCell.getColumnBinding(), isJSMeasure );
						}
					}
				}
			}
			// Advanced for every measure, including those without a grand total cell, so flags
			// stay aligned by position.
			index++;
		}
	}
	
	private void updateSubTotalBinding( IDALevelView levelView, List<MeasureViewHandle> measureHandles, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		if( levelView == null || measureHandles == null )
			return;
		// Measures and JS flags are paired by position. Sizes must match, or nothing is updated.
		if( measureHandles.size() != jsMeasureList.size() )
			return;
		
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandles )
		{
			DAAggregationCell subTotalCell = levelView.getSubTotalAggreagtionCell( measureHandle );
			if( subTotalCell != null )
			{
				DAColumnBinding binding = subTotalCell.getColumnBinding();
				if( binding != null )
				{
					updateTotalBindingExpr( binding, jsMeasureList.get( index ).booleanValue() );
					String displayName = binding.getDisplayName();
					// A display name is only filled in when it is blank, so a name set by the user
					// is kept.
					if( displayName == null || displayName.isEmpty() )
					{
						String defaultDisplayName = DACrosstabUtil.getDefaultDisplayName( new DAMeasureView( designHandle, measureHandle ) );
						if( defaultDisplayName != null && !defaultDisplayName.isEmpty() )
							binding.setDisplayName( defaultDisplayName );
					}
				}
			}
			
			// A column level syncs its own corner cells. A row level instead syncs the corner
			// cells of every aggregation level on the column axis.
			if( levelView.getAxisType() == 1 )
			{
				levelView.syncCornerSubTotalAggrCellBindingExpr( measureHandle );
			}
			else
			{
				List<LevelViewHandle> aggregationLevels = (List<LevelViewHandle>) (List) CrosstabModelUtil.getAllAggregationLevels( getReportItem(),
						CrosstabModelUtil.getOppositeAxisType( levelView.getAxisType() ) );
				for( LevelViewHandle levelHandle : aggregationLevels )
				{
					new DALevelView( getDesignHandle(), levelHandle ).syncCornerSubTotalAggrCellBindingExpr( measureHandle );
				}
			}
			// Advanced even when a measure has no subtotal cell, keeping flags aligned.
			index++;
		}
	}

	@Override
	public void removeGrandTotal( int axisType, List<Integer> indexes, boolean isRemoveAll ) throws DAExecutionException
	{
		removeComparisonBindings( axisType );
		
		// A non-header axis with isRemoveAll drops every grand total in one call. Otherwise only
		// the listed measure indexes are removed.
		if( !isHeaderAxisType( axisType ) && isRemoveAll )
		{
			try
			{
				crosstabHandle.removeGrandTotal( axisType );
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		else
		{
			for( Integer index : indexes )
			{
				try
				{
					crosstabHandle.removeGrandTotal( axisType, index );
				}
				catch (SemanticException e)
				{
					throw new DAExecutionException(e);
				}
			}
		}
	}

	@Override
	public void removeAllGrandTotals( int axisType ) throws DAExecutionException
	{
		removeComparisonBindings( axisType );
		if( !isHeaderAxisType( axisType ) )
		{
			try
			{
				crosstabHandle.removeGrandTotal( axisType );
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		else
		{
			for( int i = 0, size = getMeasureCount(); i < size; i++ )
			{
				try
				{
					crosstabHandle.removeGrandTotal( axisType, i );
				}
				catch (SemanticException e)
				{
					throw new DAExecutionException(e);
				}
			}
		}
	}
	
	@Override
	public void removeAllSubTotals( int axisType ) throws DAExecutionException
	{
		List<DALevelView> levelViewList = getLevelViews( axisType );
		
		for( DALevelView levelView : levelViewList )
		{
			// Innermost levels are skipped because addSubTotal rejects them.
			if( levelView.isInnerMost() )
				continue;
			
			levelView.removeSubTotal();
		}
	}

	@Override
	public void addAllSubTotals( int axisType ) throws DAExecutionException
	{
		List<MeasureViewHandle> mViewHandleList = getMeasureViewHandleList();
		int size = mViewHandleList.size();
		// One default aggregation function per measure, in measure order.
		List<String> aggrFunIndexList = new ArrayList<String>( mViewHandleList.size() );
		for( int i = 0; i < size; i++ )
		{
			aggrFunIndexList.add( CrosstabModelUtil.getDefaultMeasureAggregationFunction( mViewHandleList.get( i ) ) );
		}
		List<DALevelView> levelViewList = getLevelViews( axisType );
		
		for( DALevelView levelView : levelViewList )
		{
			if( levelView.isInnerMost() )
				continue;
			
			levelView.addSubTotal( mViewHandleList, aggrFunIndexList );
		}
	}

	@Override
	public void addSubTotal( IDALevelView levelView, List<Integer> measureIndexList, List<String> aggregationFuncList, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		// Subtotals are not allowed on the innermost level (error 56).
		if( levelView.isInnerMost() )
			throw new DAExecutionException( 56, null );
		
		List<MeasureViewHandle> measureHandlesToBeAggregation = getMeasureViewHandleList( measureIndexList );
		List<MeasureViewHandle> measuresTobeApplyStyle = new ArrayList<MeasureViewHandle>( );
		String level = levelView.getFullLevelName();
		int axisType = levelView.getAxisType();
		// This must run before addSubTotal. Afterwards every measure would report aggregation on
		// this level, and the measures whose cells are new could no longer be told apart.
		for( MeasureViewHandle handle : measureHandlesToBeAggregation )
		{
			if( !CrosstabModelUtil.isAggregationOn( handle , level, axisType ) )
				measuresTobeApplyStyle.add( handle );
		}
		
		levelView.addSubTotal( measureHandlesToBeAggregation, aggregationFuncList );
		updateSubTotalBinding( levelView, getMeasureViewHandleList(measureIndexList), jsMeasureList );
		
		updatePlotChatAggregateFunction( level, axisType, measureHandlesToBeAggregation, aggregationFuncList );
		
		// A separate copy, so entries can be removed from it while looping over
		// measuresTobeApplyStyle.
		List<MeasureViewHandle> measuresDestStyle = new ArrayList<MeasureViewHandle>( measuresTobeApplyStyle );

		for( MeasureViewHandle measureHandle : measuresTobeApplyStyle )
		{
			DAMeasureView measureView = new DAMeasureView( designHandle, measureHandle );
			DAMeasureView newMeasureView = measureView.getAdjacentMeasureView( measuresDestStyle );

			List<DAAggregationCell> aggregationCells = measureView.getAggregationCells( axisType, level );
			applyStyle( aggregationCells, newMeasureView );
			measuresDestStyle.remove( measureHandle );
		}

	}

	private void updatePlotChatAggregateFunction( String levelToBeAggregation, int axisType, List<MeasureViewHandle> measureHandlesToBeAggregation, List<String> aggrFunIndexList ) throws DAExecutionException
	{
		// aggrFunIndexList is parallel to the measures. A null entry skips that measure, but the
		// index still advances.
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandlesToBeAggregation )
		{
			String aggrFuncString = aggrFunIndexList.get( index );
			if( null != aggrFuncString )
			{
				for ( int colIndex = 0; colIndex < measureHandle.getAggregationCount(); colIndex++ )
				{
					AggregationCellHandle aggr = measureHandle.getAggregationCell( colIndex );
					String level = aggr.getLevelName( axisType );
					
					// A null level on both sides matches the grand total cells of the axis.
					if(( levelToBeAggregation == null && level == null  ) ||
						  ( levelToBeAggregation != null && levelToBeAggregation.equals( level ) ))
					{
						DACrosstabPlotChart crosstabPlotChart = DACrosstabPlotChart.getCrosstabPlotChart( aggr );
						if( crosstabPlotChart != null )
						{
							crosstabPlotChart.updateAggregateFunction( aggrFuncString );
						}
					}
				}
			}
			index++;
			
		}
	}

	@Override
	public void removeSubTotal(IDALevelView levelView, List<Integer> indexList) throws DAExecutionException
	{
		int axisType = levelView.getAxisType();
		
		if( !isHeaderAxisType(axisType) )
		{
			levelView.removeSubTotal();
		}
		else
			levelView.removeSubTotal( indexList );
	}
	
	private List<MeasureViewHandle> getMeasureViewHandleList( List<Integer> indexList )throws DAExecutionException
	{
		List<MeasureViewHandle> measureHanles = new ArrayList<MeasureViewHandle>( indexList.size() );
		
		for( Integer index : indexList )
		{
			// All indexes must resolve. The first index with no measure aborts with error 51 and
			// that index.
			MeasureViewHandle mViewHandle = crosstabHandle.getMeasure( index );
			if( mViewHandle != null )
				measureHanles.add( mViewHandle );
			else
				throw new DAExecutionException( 51, new Integer[]{index} );
		}
		return measureHanles;
	}	

	protected List<MeasureViewHandle> getMeasureViewHandleList()
	{
		return crosstabHandle.getAllMeasures();
	}

	@Override
	public int getMeasureCount()
	{
		return crosstabHandle.getMeasureCount();
	}

	@Override
	public DAMeasureView getMeasureView(int index)
	{
		MeasureViewHandle measureHandle = crosstabHandle.getMeasure( index );
		if( measureHandle != null )
			return new DAMeasureView( designHandle, measureHandle );
		return null;
	}
	
	private List<DAMeasureView> getMeasureViews()
	{
		int size = getMeasureCount();
		List<DAMeasureView> measureViewList = new ArrayList<DAMeasureView>( size );
		for( int i = 0; i < size; i++ )
		{
			measureViewList.add( getMeasureView(i));
		}
		return measureViewList;
	}

	@Override
	public DACrosstabCell getGrandTotalHeaderCell(int axisType )
	{
		CrosstabCellHandle cellHandle = crosstabHandle.getGrandTotal( axisType );
		if( cellHandle != null )
		{
			return new DACrosstabCell( designHandle, cellHandle );
		}
		return null;
	}

	@Override
	public List<DAAggregationCell> getGrandTotalCells( int axisType ) throws DAExecutionException
	{
		List<DAAggregationCell> grandTotalCells = new LinkedList<DAAggregationCell>();

		// Only measures aggregated on this axis are checked. Measures without a grand total cell
		// are left out.
		List<MeasureViewHandle> measures = getReportItem().getAggregationMeasures( axisType );

		if ( !measures.isEmpty( ) )
		{
			for ( MeasureViewHandle measure : measures )
			{
				DAAggregationCell dAAggregationCell = getGrandTotalCell( axisType, measure );

				if ( dAAggregationCell != null )
				{
					grandTotalCells.add( dAAggregationCell );
				}
			}
		}
		return grandTotalCells;
	}
	
	private DAAggregationCell getGrandTotalCell( int axisType, MeasureViewHandle measureViewHandle ) throws DAExecutionException
	{
		if ( measureViewHandle != null )
		{
			// A grand total cell has no level on its own axis and the innermost level of the
			// opposite axis on the other. Dimension names are passed as null.
			String levelName = null;
			LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(getReportItem(),
					CrosstabModelUtil.getOppositeAxisType(axisType));
			if (levelViewHandle != null)
			{
				levelName = levelViewHandle.getCubeLevelName();
			}

			String oppositeLevelName = null;

			String measureDirectionLevelName = null;
			// axis type 0 is the row axis
			if ( axisType == 0 )
			{
				oppositeLevelName = levelName;
			}
			else
			{
				measureDirectionLevelName = levelName;
			}
			AggregationCellHandle aggrCellHandle = measureViewHandle.getAggregationCell( null,
					measureDirectionLevelName, null, oppositeLevelName );
			if ( aggrCellHandle != null )
			{
				return new DAAggregationCell( designHandle, aggrCellHandle );
			}
		}
		return null;
	}
	
	private DAAggregationCell getCornerGrandTotalCell( MeasureViewHandle measureViewHandle )
	{
		if ( measureViewHandle != null )
		{
			// With every level null, this is the cell where the row and column grand totals meet.
			AggregationCellHandle aggrCellHandle = measureViewHandle.getAggregationCell( null,
					null, null, null );
			if ( aggrCellHandle != null )
			{
				return new DAAggregationCell( designHandle, aggrCellHandle );
			}
		}
		return null;
	}
	
	/**
	 * levelIndex counts levels across all dimensions of the axis in order. With dimensions of 2
	 * and 3 levels, index 3 maps to dimension 1, level 1. An index past the last level fails with
	 * error 59.
	 */
	private LevelViewHandle getLevelViewHandle( int axisType, int levelIndex ) throws DAExecutionException
	{
		int levelCount = 0; 
		int dimensionCount = crosstabHandle.getDimensionCount( axisType );
		for (int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++)
		{
			DimensionViewHandle dimension = crosstabHandle.getDimension( axisType, dimensionIndex );
			int levels = dimension.getLevelCount( );
			if (levelCount + levels > levelIndex)
				return dimension.getLevel( levelIndex - levelCount );
			levelCount += levels;
		}
		throw new DAExecutionException( 59, new Object[]{ levelIndex } ); 
	}
	
	@Override
	public BoundDataColumnList getBoundDataColumns() throws DAExecutionException
	{
		List<DAColumnBinding> bindingList = getAvailableBindings(); 
		int size = bindingList.size();  
		List<BoundDataColumn> birtBridgeDataBindingList = new ArrayList<BoundDataColumn>( size );
		for( DAColumnBinding binding : bindingList )
		{
			BoundDataColumn column = new BoundDataColumn();
			column.setName( binding.getName() );
			column.setExpression( binding.getExpression().getStringExpression() );
			// The data type is resolved against the cube.
			column.setDataType( binding.getDataTypeCode( getCube() ) );
			birtBridgeDataBindingList.add( column );
		}
		
		BoundDataColumnList boundDataColumnList = new BoundDataColumnList();
		boundDataColumnList.setBoundDataColumn( birtBridgeDataBindingList.toArray(new BoundDataColumn[ size ] ) );
		return boundDataColumnList;
	}

	@Override
	public BRDExpression validateBRD( MeasureView measureView, boolean isLinkedDataModel ) throws DAExecutionException
	{
		BRDExpression birtBRDExpression = new BRDExpression();

		String measureName = null;
		// With no measure view or no aggregation, the result is valid and carries no expression.
		if( measureView != null )
		{
			measureName = measureView.getMeasureName();
			birtBRDExpression.setBindingName( measureName );
		}
		try
		{
			CrosstabAggregation aggregation = measureView != null ? measureView.getAggregation() : null;
			
			if( aggregation != null )
			{
				String expr = aggregation.getExpression();
				birtBRDExpression.setExpression( expr );
				String aggrFunction = aggregation.getFunction();
				// Measure bindings referenced by the expression are added before validation, so
				// they exist when the expression is checked.
				addCubeBindings(expr);
				
				//validate the aggregation expression
				validateBRDExpression(measureName, expr, aggrFunction, isLinkedDataModel, false);
			}
			birtBRDExpression.setIsValid( true );
		}
		catch ( BirtExpressionParseException e )
		{
			birtBRDExpression.setIsValid( false );
			birtBRDExpression.setParserError( e.getLocalizedMessage() );
		}
		return birtBRDExpression;
	}

	
	
	/**
	 * Adds the cube measure bindings referenced by the given expression.
	 * @param expression
	 * @throws DAExecutionException
	 */
	private void addCubeBindings( String expression ) throws DAExecutionException
	{
		if( expression != null )
		{
			List<String> measureNameSet = DACalculationHelper.getCubeMeasureBindingNames( expression );
			
			List<DABoundDataColumn> measure = DACalculationHelper.createCubeMeasureBindings( measureNameSet, getReportItem());
			
			addCubeMeasureBinding( measure );
			
		}
	}
	
	
	
}
