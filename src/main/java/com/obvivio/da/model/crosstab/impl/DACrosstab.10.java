package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CrosstabComparisonCondition;
import com.obvivio.schemas.CrosstabComparisonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;
import org.eclipse.birt.report.model.metadata.StringPropertyType;

public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants
{
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	/**
	 * A total binding with no measure of its own that refers to exactly one other binding is
	 * pointed at the cell binding of that binding's measure. Bindings that refer to zero or
	 * several names are left unchanged.
	 */
	private void synchronizeTotalBindings( ) throws DAExecutionException
	{
		List<DAColumnBinding> totalBindings = getTotalBindings( );
		for(DAColumnBinding binding:totalBindings)
		{
			DAMeasureView view = null;
			if(binding.getRefMeasureName(isLinkedDataModel()) == null)
			{
				Set cBindingNames = DAExpressionUtil.getColumnBindingNames( binding.getExpression( ) );
				if ( cBindingNames.size( ) == 1 )
				{
					DAColumnBinding reference = null;
					// The set holds a single name here, so only the first element is looked up.
					for(Iterator it = cBindingNames.iterator( );it.hasNext();)
					{
						String bindingName = (String) it.next( );
						reference = getColumnBinding( bindingName );
						break;
					}
					if(reference != null)
					{
						String refMeasureName = reference.getRefMeasureName(isLinkedDataModel());
						if(refMeasureName != null)
						{
							view = getMeasureView( refMeasureName );
						}
					}
				}
			}
			if ( view != null
					&& view.getCell( ) != null
					&& view.getCell( ).getColumnBinding( ) != null )
			{
				String name = view.getCell( ).getColumnBinding( ).getName( );
				if(name != null)
				{
					binding.setExpression( ExpressionUtil.createJSDataExpression( name ),null,null );
				}
			}
		}
	}
	@Override
	public boolean isLinkedDataModel()
	{
		// Any failure while resolving the cube is reported as not linked.
		try
		{
			return getCube( )!=null && getCube( ).isLinkedDataModel( );
		}
		catch ( DAExecutionException e )
		{
			//Do nothing
		}
		return false;
	}
	/**
	 * Applies the crosstab cell size to a chosen set of cells, substituting header cells when
	 * level or measure cells are absent.
	 */
	@Override
	public void setCellsWidth( ) throws DAExecutionException
	{
		List<DACrosstabCell> cells = new ArrayList<DACrosstabCell>( );

		boolean needSetRowHeaderLevelCell = false;
		boolean needSetMeasureHeaderCell = false;

		getLevelViewCells( cells, 0 );
		int rowLevelCellCount = cells.size( );
		if ( rowLevelCellCount == 0 )
		{
			needSetRowHeaderLevelCell = true;
		}

		getMeasureViewCells( cells, true );
		// The list is shared, so the measure count is the growth since the level cells were added.
		// With the header included, each measure adds two cells: 3 level cells and 2 measures give
		// 7 - 3 = 4.
		int measureCellCount = cells.size( ) - rowLevelCellCount;

		if ( measureCellCount == 0 )
		{
			needSetMeasureHeaderCell = true;
		}

		// Without level cells on axis 0, the crosstab header cells take the width instead.
		if ( needSetRowHeaderLevelCell )
		{
			getHeaderCells( cells );
		}

		// Without measure cells, the last level cell on axis 1 takes the width instead.
		if ( needSetMeasureHeaderCell )
		{
			List<DALevelView> columnlevelViews = getLevelViews( 1 );
			if ( columnlevelViews.size( ) > 0 )
				cells.add( columnlevelViews.get( columnlevelViews.size( ) - 1 )
						.getCell( ) );
		}

		cells.addAll( getGrandTotalCells( 1 ) );

		getSubTotalCells( cells, 1 );

		for ( DACrosstabCell cell : cells )
		{
			cell.setWidth( getCellSize( ), getCellSizeUnit( ) );
		}
	}

	/**
	 * The cell collectors below append to the given list and return it. A null list starts a new
	 * one, so calls can be chained on one list.
	 */
	protected List<DACrosstabCell> getHeaderCells( List<DACrosstabCell> cells )
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		for ( int i = 0, l = crosstabHandle.getHeaderCount( ); i < l; i++ )
		{
			cells.add( new DACrosstabCell( this.designHandle,
					crosstabHandle.getHeader( i ) ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getLevelViewCells( List<DACrosstabCell> cells, int aggregationType )
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		List<DALevelView> levelViews = getLevelViews( aggregationType );
		for ( DALevelView levelView : levelViews )
		{
			cells.add( levelView.getCell( ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getMeasureViewCells( List<DACrosstabCell> cells,
			boolean addHeader )
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		List<DAMeasureView> measureViews = getMeasureViews( );
		for ( DAMeasureView view : measureViews )
		{
			cells.add( view.getCell( ) );
			if ( addHeader )
				cells.add( view.getHeader( ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getSubTotalCells( List<DACrosstabCell> cells,
			int aggregationType ) throws DAExecutionException
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}

		// Set level sub total aggregation cells.
		List<DALevelView> levelViews = getLevelViews( aggregationType );
		for ( DALevelView levelView : levelViews )
		{
			// The double cast bridges the element type returned by the level view to this list's
			// element type.
			cells.addAll( (Collection<? extends DACrosstabCell>) (Collection) levelView.getSubTotalAggreagtionCells( ) );
		}
		return cells;
	}

	/**
	 * Gathers every cell kind on both axes so that clearing width reaches all of them.
	 */
	protected List<DACrosstabCell> getCrosstabCells( ) throws DAExecutionException
	{
		List<DACrosstabCell> cells = new ArrayList<DACrosstabCell>( );
		getHeaderCells( cells );
		getLevelViewCells( cells, 0 );
		getLevelViewCells( cells, 1 );
		getMeasureViewCells( cells, true );

		cells.addAll( getGrandTotalCells( 0 ) );

		cells.addAll( getGrandTotalCells( 1 ) );

		// Set level sub total aggregation cells.
		getSubTotalCells( cells, 0 );
		getSubTotalCells( cells, 1 );
		return cells;
	}

	@Override
	public void clearCellsWidth( ) throws DAExecutionException
	{
		List<DACrosstabCell> cells = getCrosstabCells( );
		for ( DACrosstabCell cell : cells )
		{
			cell.cleanWidth( );
		}
	}

	/**
	 * Drops the ten user properties kept for comparison number index. Each is dropped
	 * independently.
	 */
	private void removeCompareUserProp( int index ) throws DAExecutionException
	{
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_FIRST_CONDITION" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_SECOND_CONDITION" );

		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_FIRST_EXPR" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_SECOND_EXPR" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_SUB_TOTAL" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_SHOW_ALL" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_LEVEL_NAME" );

		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_FIRST_CONDITION_LABEL" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_SECOND_CONDITION_LABEL" );
		removeUserProperty( designElementHandle, "__DA_" + index
				+ "_COMPARISON_LABEL" );
	}

	private void removeUserProperty( DesignElementHandle handle,
			String propName )
	{
		// A property that cannot be dropped is skipped, so the remaining drops still run.
		try
		{
			handle.dropUserPropertyDefn( propName );
		}
		catch ( Exception e )
		{
			// ignore the exception
		}
	}

	/**
	 * Stores the condition's level/value pairs as one string property. A null condition or one
	 * with no values leaves the property untouched.
	 */
	private void addCompareConditionProperty( String propName,
			CrosstabComparisonCondition cond ) throws DAExecutionException
	{
		if ( cond == null )
			return;
		String value = "";
		CrosstabComparisonValue[] comparisonValues = cond.getCrosstabComparisonValue( );
		for ( int i = 0; i < comparisonValues.length; i++ )
		{
			CrosstabComparisonValue c = comparisonValues[i];
			value += c.getLevelName( ) + "=" + c.getValue( ) + "::";
		}
		if ( value.length( ) > 0 )
		{
			// Strips the trailing "::" separator, so values A=1 and B=2 give "A=1::B=2" rather
			// than "A=1::B=2::".
			value = value.substring( 0, value.length( ) - 2 );
			addStringUserProperty( propName, value );
		}
	}

	private void addStringUserProperty( String propName, String propValue )
			throws DAExecutionException
	{
		try
		{
			// Defines the property only once, then overwrites its value on later calls.
			if ( designElementHandle.getUserPropertyDefnHandle( propName ) == null )
			{
				UserPropertyDefn userProp = new UserPropertyDefn( );
				userProp.setName( propName );
				userProp.setType( new StringPropertyType( ) );
				designElementHandle.addUserPropertyDefn( userProp );
			}
			designElementHandle.setStringProperty( propName, propValue );
		}
		catch ( SemanticException e )
		{
			// Semantic errors from the design model are rethrown wrapped.
			throw new DAExecutionException( e );
		}
	}

	private void addBooleanUserProperty( String propName, boolean propValue )
			throws DAExecutionException
	{
		try
		{
			if ( designElementHandle.getUserPropertyDefnHandle( propName ) == null )
			{
				UserPropertyDefn userProp = new UserPropertyDefn( );
				userProp.setName( propName );
				userProp.setType( new BooleanPropertyType( ) );
				// A newly defined flag defaults to false before the given value is set.
				userProp.setDefault( false );
				designElementHandle.addUserPropertyDefn( userProp );
			}
			designElementHandle.setBooleanProperty( propName, propValue );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
