package com.obvivio.da.model.crosstab.helper;

import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDAFilterOwner;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADesignElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionListHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;

/**
 * Filters of the crosstab, its level views and measure views (their "filter" elements). A
 * filter made for a comparison carries a marker property and is not one of the user's filters.
 */
public class DAFilterHelper
{

	private static final String ROW_COMPARE_PROP = "__DA_ROW_COMPARE"; //$NON-NLS-1$

	private static final String COLUMN_COMPARE_PROP = "__DA_COLUMN_COMPARE"; //$NON-NLS-1$

	private static final List<String> TOP_BOTTOM = java.util.Arrays.asList( "top-n", //$NON-NLS-1$
			"bottom-n", "top-percent", "bottom-percent" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	static List<FilterConditionElementHandle> getFilterHandles( IDAFilterOwner owner )
	{
		List<FilterConditionElementHandle> list = new ArrayList<FilterConditionElementHandle>( );
		for ( Object o : owner.getElementHandle( ).getContents( owner.getFilterPropName( ) ) )
		{
			list.add( (FilterConditionElementHandle) o );
		}
		return list;
	}

	public static boolean isRowCompareFilter( FilterConditionElementHandle filter )
	{
		return Boolean.TRUE.equals( filter.getProperty( ROW_COMPARE_PROP ) );
	}

	public static boolean isColumnCompareFilter( FilterConditionElementHandle filter )
	{
		return Boolean.TRUE.equals( filter.getProperty( COLUMN_COMPARE_PROP ) );
	}

	public static void setIsRowCompareFilter( FilterConditionElementHandle filter, boolean value )
			throws DAExecutionException
	{
		setMarker( filter, ROW_COMPARE_PROP, value );
	}

	public static void setIsColumnCompareFilter( FilterConditionElementHandle filter,
			boolean value ) throws DAExecutionException
	{
		setMarker( filter, COLUMN_COMPARE_PROP, value );
	}

	private static void setMarker( FilterConditionElementHandle filter, String prop,
			boolean value ) throws DAExecutionException
	{
		try
		{
			if ( filter.getUserPropertyDefnHandle( prop ) == null )
			{
				UserPropertyDefn defn = new UserPropertyDefn( );
				defn.setName( prop );
				defn.setType( new BooleanPropertyType( ) );
				filter.addUserPropertyDefn( defn );
			}
			filter.setProperty( prop, Boolean.valueOf( value ) );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The expression that reads a level of the cube (a data set column on a linked data model).
	 */
	public static String createCubeLevelExpression( IDACube cube, String dimension, String level )
	{
		return cube != null && cube.isLinkedDataModel( ) ? ExpressionUtil.createJSDataSetRowExpression( level )
				: ExpressionUtil.createJSDimensionExpression( dimension, level );
	}

	/**
	 * True if a filter of another level view refers to one of the levels, itself or through a
	 * binding.
	 */
	public static boolean checkLevelUsed( List<String> levelNames, List<DALevelView> levelViews,
			List<DAColumnBinding> bindings )
	{
		for ( DALevelView levelView : levelViews )
		{
			if ( levelNames.contains( levelView.getFullLevelName( ) ) )
			{
				continue;
			}
			for ( FilterConditionElementHandle filter : getFilterHandles( levelView ) )
			{
				if ( !Collections.disjoint( getReferencedLevels( filter.getExpr( ), bindings ), levelNames ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	private static Set<String> getReferencedLevels( String expression,
			List<DAColumnBinding> bindings )
	{
		Set<String> levels = new java.util.HashSet<String>( );
		try
		{
			for ( IDimLevel level : ExpressionUtil.getReferencedDimLevel( expression ) )
			{
				levels.add( CubeUtil.getFullLevelName( level.getDimensionName( ), level.getLevelName( ) ) );
			}
		}
		catch ( BirtException e )
		{
			// refers to no level directly
		}
		List<String> names = DADesignElement.getBindingNames( expression );
		for ( DAColumnBinding binding : bindings )
		{
			if ( names.contains( binding.getName( ) ) )
			{
				levels.addAll( binding.getRefLevelViewNames( false ) );
			}
		}
		return levels;
	}

	/**
	 * Drops the owner's filters that use one of the bindings.
	 */
	public static void deleteFilterByRefKeyBindings( IDAFilterOwner owner,
			Set<String> bindingNames ) throws DAExecutionException
	{
		try
		{
			for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
			{
				if ( !Collections.disjoint( DADesignElement.getBindingNames( filter.getExpr( ) ),
						bindingNames ) )
				{
					filter.drop( );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Sets the target of the owner's filters, or clears it.
	 */
	public static void modifyFiltersTarget( IDAFilterOwner owner, String target,
			boolean isRemove ) throws DAExecutionException
	{
		try
		{
			for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
			{
				if ( isRemove )
				{
					filter.clearProperty( "filterTarget" ); //$NON-NLS-1$
				}
				else
				{
					filter.setFilterTarget( target );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public static Collection<? extends DAFilter> getFilters( DACrosstab crosstab )
			throws DAExecutionException
	{
		return toFilters( crosstab, null, null, null, true, crosstab );
	}

	public static Collection<? extends DAFilter> getFilters( DAMeasureView measure )
			throws DAExecutionException
	{
		return getFilters( measure, null, true );
	}

	/**
	 * @param includeTopBottom
	 *            false to leave out top / bottom N filters, which depend on the crosstab's
	 *            totals
	 */
	public static Collection<? extends DAFilter> getFilters( DAMeasureView measure,
			List<DAColumnBinding> bindings, boolean includeTopBottom )
			throws DAExecutionException
	{
		return toFilters( measure, null, measure.getMeasureName( ), bindings,
				includeTopBottom, measure.getCrosstab( ) );
	}

	public static Collection<? extends DAFilter> getFilters( DALevelView level,
			List<DAColumnBinding> bindings ) throws DAExecutionException
	{
		return getFilters( level, bindings, true );
	}

	public static Collection<? extends DAFilter> getFilters( DALevelView level,
			List<DAColumnBinding> bindings, boolean includeTopBottom )
			throws DAExecutionException
	{
		return toFilters( level, level.getFullLevelName( ), null, bindings,
				includeTopBottom, level.getCrosstab( ) );
	}

	/**
	 * The owner's filters, but for comparison filters. A filter on a binding of a measure names
	 * that measure.
	 */
	private static List<DAFilter> toFilters( IDAFilterOwner owner, String levelName,
			String measureName, List<DAColumnBinding> bindings,
			boolean includeTopBottom, DACrosstab crosstab ) throws DAExecutionException
	{
		List<DAFilter> filters = new ArrayList<DAFilter>( );
		for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
		{
			if ( isRowCompareFilter( filter ) || isColumnCompareFilter( filter )
					|| !includeTopBottom && TOP_BOTTOM.contains( filter.getOperator( ) ) )
			{
				continue;
			}
			String measure = measureName;
			List<String> names = DADesignElement.getBindingNames( filter.getExpr( ) );
			for ( DAColumnBinding binding : bindings == null ? Collections.<DAColumnBinding> emptyList( )
					: bindings )
			{
				if ( measure == null && names.contains( binding.getName( ) ) )
				{
					measure = binding.getRefMeasureName( crosstab.isLinkedDataModel( ) );
				}
			}
			List<Expression> values = new ArrayList<Expression>( );
			ExpressionListHandle value1 = filter.getValue1ExpressionList( );
			if ( value1 != null && value1.getListValue( ) != null )
			{
				values.addAll( value1.getListValue( ) );
			}
			DAMemberValue member = filter.getMember( ) == null ? null
					: new DAMemberValue( filter.getMember( ), crosstab.getCube( ) );
			filters.add( new DAFilter( String.valueOf( filter.getID( ) ), levelName, measure,
					new DAFilterCondition( new Expression( filter.getExpr( ), "javascript" ), //$NON-NLS-1$
							filter.getOperator( ), values.toArray( new Expression[values.size( )] ),
							member, Boolean.valueOf( filter.updateAggregation( ) ) ) ) );
		}
		return filters;
	}
}
