package com.obvivio.da.model.crosstab.helper;

import com.obvivio.da.IDAConstants;

import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAFilterConditionValue;
import com.obvivio.da.datatype.DAFilterOperatorAndValue;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDAFilterOwner;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.da.model.crosstab.impl.DACrosstabItem;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADesignElement;
import com.obvivio.schemas.CrosstabFilter;
import com.obvivio.schemas.CrosstabFilterCondition;
import com.obvivio.schemas.CrosstabMemberValue;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ExpressionListHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;
import org.eclipse.birt.report.model.metadata.StringPropertyType;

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

	/**
	 * The analysis's "to date" operators on a date: from the start of the year (quarter,
	 * month) of a reference date up to it. A BIRT filter holds them as "between".
	 */
	private static final List<String> TO_DATE = java.util.Arrays.asList( "year-to-date", //$NON-NLS-1$
			"quarter-to-date", "month-to-date" ); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String TO_DATE_OPER_PROP = "__DA_TO_DATE_OPERATOR"; //$NON-NLS-1$

	private static final String REF_DATE_PROP = "__DA_REF_DATE"; //$NON-NLS-1$

	private static final String DA_FILTER_PROP = "__DA_FILTER"; //$NON-NLS-1$

	private static final String BINDING_INFO_PROP_PREFIX = "__DA_BINDING_INFO_"; //$NON-NLS-1$

	private static final String ISO_DATE = "yyyy-MM-dd"; //$NON-NLS-1$

	private static final String ISO_TIME = "HH:mm:ss"; //$NON-NLS-1$

	/**
	 * Picks filters of an owner.
	 */
	public interface FilterSelector
	{

		boolean match( FilterConditionElementHandle filterHandle )
				throws DAExecutionException;
	}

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
			filters.add( toDAFilter( filter, filter.getExpr( ), levelName, measureName,
					bindings, crosstab ) );
		}
		return filters;
	}

	/**
	 * A filter as the analysis model sees it; a "to date" filter shows its operator and
	 * reference date. A filter on a binding of a measure names that measure.
	 */
	private static DAFilter toDAFilter( FilterConditionElementHandle filter, String expr,
			String levelName, String measureName, List<DAColumnBinding> bindings,
			DACrosstab crosstab ) throws DAExecutionException
	{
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
		String operator = filter.getOperator( );
		List<Expression> values = new ArrayList<Expression>( );
		if ( getFilterToDateOper( filter ) != null && getFilterRefDateValue( filter ) != null )
		{
			operator = getFilterToDateOper( filter );
			values.add( new Expression( getFilterRefDateValue( filter ), "constant" ) ); //$NON-NLS-1$
		}
		else
		{
			ExpressionListHandle value1 = filter.getValue1ExpressionList( );
			if ( value1 != null && value1.getListValue( ) != null )
			{
				values.addAll( value1.getListValue( ) );
			}
			ExpressionHandle value2 = filter.getExpressionProperty( FilterConditionElementHandle.VALUE2_PROP );
			if ( value2 != null && value2.getStringExpression( ) != null )
			{
				values.add( new Expression( value2.getStringExpression( ), value2.getType( ) ) );
			}
		}
		DAMemberValue member = filter.getMember( ) == null ? null
				: new DAMemberValue( filter.getMember( ), crosstab.getCube( ) );
		DAFilterCondition condition = new DAFilterCondition( new Expression( expr, "javascript" ), //$NON-NLS-1$
				operator, values.toArray( new Expression[values.size( )] ), member,
				Boolean.valueOf( filter.updateAggregation( ) ) );
		condition.setType( filter.getType( ) );
		condition.setFilterTarget( filter.getFilterTarget( ) );
		condition.setDAFilter( Boolean.TRUE.equals( getUserProperty( filter, DA_FILTER_PROP ) ) );
		return new DAFilter( getFilterId( filter ), levelName, measure, condition );
	}

	/**
	 * The filter of an owner as a DAFilter, its condition on the given (JavaScript) expression.
	 */
	public static DAFilter toDAFilter( IDAFilterOwner owner,
			FilterConditionElementHandle filter, String jsExpr,
			List<DAColumnBinding> bindings ) throws DAExecutionException
	{
		return toDAFilter( filter, jsExpr,
				owner instanceof DALevelView ? ( (DALevelView) owner ).getFullLevelName( ) : null,
				owner instanceof DAMeasureView ? ( (DAMeasureView) owner ).getMeasureName( ) : null,
				bindings, ( (DACrosstabItem) owner ).getCrosstab( ) );
	}

	/**
	 * The id of a filter while the design is open (filters have no element id of their own).
	 */
	public static String getFilterId( FilterConditionElementHandle filter )
	{
		return String.valueOf( System.identityHashCode( filter.getElement( ) ) );
	}

	/**
	 * The owner's filter of that id, null if it has none.
	 */
	public static FilterConditionElementHandle getFilterConditionElementHandle(
			IDAFilterOwner owner, String filterId )
	{
		for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
		{
			if ( getFilterId( filter ).equals( filterId ) )
			{
				return filter;
			}
		}
		return null;
	}

	/**
	 * The owner's first filter (not a comparison's) that the selector picks, null if none.
	 */
	public static FilterConditionElementHandle getFilterConditionElementHandle(
			IDAFilterOwner owner, FilterSelector selector ) throws DAExecutionException
	{
		List<FilterConditionElementHandle> filters = getFilterConditionElementHandleList( owner,
				selector );
		return filters.isEmpty( ) ? null : filters.get( 0 );
	}

	/**
	 * The owner's filters (not a comparison's) that the selector picks.
	 */
	public static List<FilterConditionElementHandle> getFilterConditionElementHandleList(
			IDAFilterOwner owner, FilterSelector selector ) throws DAExecutionException
	{
		List<FilterConditionElementHandle> filters = new ArrayList<FilterConditionElementHandle>( );
		for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
		{
			if ( !isRowCompareFilter( filter ) && !isColumnCompareFilter( filter )
					&& selector.match( filter ) )
			{
				filters.add( filter );
			}
		}
		return filters;
	}

	/**
	 * Drops the owner's filters that the selector picks.
	 * 
	 * @param includeCompareFilters
	 *            whether a comparison's filters may go too
	 * @param includeTopBottom
	 *            whether top / bottom N filters may go too
	 */
	public static void deleteFiltersBySelector( IDAFilterOwner owner,
			FilterSelector selector, boolean includeCompareFilters,
			boolean includeTopBottom ) throws DAExecutionException
	{
		try
		{
			for ( FilterConditionElementHandle filter : getFilterHandles( owner ) )
			{
				if ( ( includeCompareFilters || !isRowCompareFilter( filter )
						&& !isColumnCompareFilter( filter ) )
						&& ( includeTopBottom || !TOP_BOTTOM.contains( filter.getOperator( ) ) )
						&& selector.match( filter ) )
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
	 * Drops the owner's filter of that id; an unknown id changes nothing.
	 */
	public static void deleteFilter( IDAFilterOwner owner, String filterId )
			throws DAExecutionException
	{
		FilterConditionElementHandle filter = getFilterConditionElementHandle( owner, filterId );
		try
		{
			if ( filter != null )
			{
				filter.drop( );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * A new filter of the owner with the condition (and the member it is bound to).
	 */
	public static FilterConditionElementHandle createFilter( IDAFilterOwner owner,
			DAFilterCondition condition ) throws DAExecutionException
	{
		ReportItemHandle element = owner.getElementHandle( );
		FilterConditionElementHandle filter = element.getElementFactory( )
				.newFilterConditionElement( );
		try
		{
			element.add( owner.getFilterPropName( ), filter );
			if ( condition.getMemberValue( ) != null )
			{
				filter.add( FilterConditionElementHandle.MEMBER_PROP,
						condition.getMemberValue( ).createMemberValueHandle( element.getElementFactory( ) ) );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
		applyFilterOperatorAndValue( filter, condition, owner );
		return filter;
	}

	/**
	 * Sets a filter's expression, operator and operands (and the rest of the condition). A "to
	 * date" operator becomes "between" the start of the period and its reference date.
	 * 
	 * @param owner
	 *            the filter's owner, null if unknown (the filter is changed in place)
	 */
	public static void applyFilterOperatorAndValue( FilterConditionElementHandle filter,
			DAFilterCondition condition, IDAFilterOwner owner ) throws DAExecutionException
	{
		DAFilterOperatorAndValue operatorAndValue = condition.getOperatorAndValue( );
		String operator = operatorAndValue.getOperator( );
		List<Expression> value1 = operatorAndValue.getValue1( );
		Expression value2 = operatorAndValue.getValue2( );
		try
		{
			filter.setExpressionProperty( FilterConditionElementHandle.EXPR_PROP,
					condition.getExpression( ) );
			boolean toDate = isDateTimeToDateOperator( operator ) && !value1.isEmpty( );
			setUserProperty( filter, TO_DATE_OPER_PROP, toDate ? operator : null );
			setUserProperty( filter, REF_DATE_PROP,
					toDate ? value1.get( 0 ).getStringExpression( ) : null );
			if ( toDate )
			{
				value2 = value1.get( 0 );
				value1 = java.util.Arrays.asList( new Expression( getPeriodStart( operator,
						value2.getStringExpression( ) ), "constant" ) ); //$NON-NLS-1$
				operator = "between"; //$NON-NLS-1$
			}
			filter.setOperator( operator );
			filter.setValue1( value1 );
			filter.setExpressionProperty( FilterConditionElementHandle.VALUE2_PROP, value2 );
			filter.setUpdateAggregation( condition.getUpdateAggregation( ) );
			if ( condition.getFilterTarget( ) != null )
			{
				filter.setFilterTarget( condition.getFilterTarget( ) );
			}
			filter.setType( condition.getType( ) );
			setUserProperty( filter, DA_FILTER_PROP,
					condition.isDAFilter( ) ? Boolean.TRUE : null );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Applies a condition the client has no filter id for: the owner's filter on the same
	 * expression and member is changed, else a new filter is made.
	 */
	public static void applyFilter( IDAFilterOwner owner, final DAFilterCondition condition )
			throws DAExecutionException
	{
		final String expr = condition.getExpression( ).getStringExpression( );
		FilterConditionElementHandle filter = getFilterConditionElementHandle( owner,
				new FilterSelector( ) {

					public boolean match( FilterConditionElementHandle handle )
					{
						return expr.equals( handle.getExpr( ) )
								&& ( handle.getMember( ) == null ) == ( condition.getMemberValue( ) == null );
					}
				} );
		if ( filter == null )
		{
			createFilter( owner, condition );
		}
		else
		{
			applyFilterOperatorAndValue( filter, condition, owner );
		}
	}

	/**
	 * The owner's filter on a cell's data expression, for the client's filter dialog: bound to
	 * the given member, or (without one) bound to no member.
	 * 
	 * @param axisType
	 *            the axis of the member, null without one
	 * @param search
	 *            without a member: true to take a filter bound to any member too
	 */
	public static DAFilter getFilter( IDAFilterOwner owner, final String jsDataExpr,
			final DAMemberValue member, Integer axisType, final Boolean search )
			throws DAExecutionException
	{
		FilterConditionElementHandle filter = getFilterConditionElementHandle( owner,
				new FilterSelector( ) {

					public boolean match( FilterConditionElementHandle handle )
					{
						if ( !jsDataExpr.equals( handle.getExpr( ) ) )
						{
							return false;
						}
						if ( member == null )
						{
							return handle.getMember( ) == null || Boolean.TRUE.equals( search );
						}
						return handle.getMember( ) != null
								&& same( member.getLevelName( ), handle.getMember( ).getCubeLevelName( ) )
								&& same( member.getValue( ), handle.getMember( ).getValue( ) );
					}
				} );
		return filter == null ? null : toDAFilter( owner, filter, filter.getExpr( ), null );
	}

	private static boolean same( Object a, Object b )
	{
		return a == null ? b == null : a.equals( b );
	}

	/**
	 * Name of the user property of a filter that holds the JSON of the complex operand read by
	 * a binding.
	 */
	public static String getBindingInfoPropName( String bindingName )
	{
		return BINDING_INFO_PROP_PREFIX + bindingName;
	}

	/**
	 * The user property of the complex operand an expression data["x"] reads; null for any
	 * other expression.
	 */
	public static String getFilterConditionValuePropName( String expr )
	{
		try
		{
			String name = expr == null ? null : ExpressionUtil.getColumnBindingName( expr );
			return name == null ? null : getBindingInfoPropName( name );
		}
		catch ( BirtException e )
		{
			return null;
		}
	}

	/**
	 * The complex operand an expression of the filter reads, from the JSON saved on the filter;
	 * null if none was saved.
	 */
	public static DAFilterConditionValue getFilterConditionValue( String expr,
			FilterConditionElementHandle filter )
	{
		Object json = getUserProperty( filter, getFilterConditionValuePropName( expr ) );
		return json == null ? null : DAFilterConditionValue.fromJson( json.toString( ) );
	}

	public static String getFilterToDateOper( FilterConditionElementHandle filter )
	{
		Object operator = getUserProperty( filter, TO_DATE_OPER_PROP );
		return operator == null ? null : operator.toString( );
	}

	public static String getFilterRefDateValue( FilterConditionElementHandle filter )
	{
		Object date = getUserProperty( filter, REF_DATE_PROP );
		return date == null ? null : date.toString( );
	}

	public static boolean isDateTimeToDateOperator( String operator )
	{
		return TO_DATE.contains( operator );
	}

	public static boolean isTopBottomOperator( String operator )
	{
		return TOP_BOTTOM.contains( operator );
	}

	private static Object getUserProperty( DesignElementHandle element, String name )
	{
		return name == null || element.getUserPropertyDefnHandle( name ) == null ? null
				: element.getProperty( name );
	}

	/**
	 * Sets a string (or boolean) user property, defining it first; null drops it.
	 */
	private static void setUserProperty( DesignElementHandle element, String name,
			Object value ) throws SemanticException
	{
		if ( value == null )
		{
			if ( element.getUserPropertyDefnHandle( name ) != null )
			{
				element.clearProperty( name );
				element.dropUserPropertyDefn( name );
			}
			return;
		}
		if ( element.getUserPropertyDefnHandle( name ) == null )
		{
			UserPropertyDefn defn = new UserPropertyDefn( );
			defn.setName( name );
			defn.setType( value instanceof Boolean ? new BooleanPropertyType( )
					: new StringPropertyType( ) );
			element.addUserPropertyDefn( defn );
		}
		element.setProperty( name, value );
	}

	/**
	 * The first day of the year, quarter or month of a date (yyyy-MM-dd).
	 */
	private static String getPeriodStart( String operator, String date )
			throws DAExecutionException
	{
		Calendar calendar = Calendar.getInstance( );
		calendar.setTime( parse( date, new SimpleDateFormat( ISO_DATE ) ) );
		calendar.set( Calendar.DAY_OF_MONTH, 1 );
		if ( "year-to-date".equals( operator ) ) //$NON-NLS-1$
		{
			calendar.set( Calendar.MONTH, Calendar.JANUARY );
		}
		else if ( "quarter-to-date".equals( operator ) ) //$NON-NLS-1$
		{
			calendar.set( Calendar.MONTH, calendar.get( Calendar.MONTH ) / 3 * 3 );
		}
		return new SimpleDateFormat( ISO_DATE ).format( calendar.getTime( ) );
	}

	private static java.util.Date parse( String text, DateFormat format )
			throws DAExecutionException
	{
		format.setLenient( false );
		ParsePosition position = new ParsePosition( 0 );
		java.util.Date date = text == null ? null : format.parse( text.trim( ), position );
		if ( date == null || position.getIndex( ) != text.trim( ).length( ) )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_FILTER_VALUE_INVALID, new Object[]{
				text
			} );
		}
		return date;
	}

	/**
	 * Data type of a level of the crosstab's cube, null for an unknown level.
	 */
	public static String getLevelDataType( IDACrosstab crosstab, String dimension,
			String level ) throws DAExecutionException
	{
		LevelHandle handle = crosstab.getCube( ).findLevel( dimension, level );
		return handle == null ? null : handle.getDataType( );
	}

	/**
	 * Data type of a measure of the crosstab's cube, null for an unknown measure.
	 */
	public static String getMeasureDataType( IDACrosstab crosstab, String measure )
			throws DAExecutionException
	{
		MeasureHandle handle = crosstab.getCube( ).findMeasure( measure );
		return handle == null ? null : handle.getDataType( );
	}

	private static String getDataType( IDACrosstab crosstab, String levelName )
			throws DAExecutionException
	{
		if ( levelName == null || levelName.indexOf( '/' ) < 0 )
		{
			return null;
		}
		String[] names = CubeUtil.splitLevelName( levelName );
		return getLevelDataType( crosstab, names[0], names[1] );
	}

	/**
	 * The values, typed by a user of the locale, in the locale-neutral text that filters keep
	 * (numbers plain, dates yyyy-MM-dd, times HH:mm:ss); a value that does not read as its type
	 * is kept as it is.
	 * 
	 * @param pattern
	 *            a date pattern the values are written in, null for the locale's
	 */
	public static String[] getDefaultLocaleValues( String[] values, String dataType,
			String pattern, Locale locale )
	{
		if ( values == null )
		{
			return null;
		}
		String[] result = new String[values.length];
		for ( int i = 0; i < values.length; i++ )
		{
			result[i] = convert( values[i], dataType, pattern, locale, false );
		}
		return result;
	}

	/**
	 * Converts the values of a member path (typed in the locale) to locale-neutral text.
	 */
	public static void convertDefaultLocaleValues( CrosstabMemberValue member,
			IDACrosstab crosstab, Locale locale ) throws DAExecutionException
	{
		for ( ; member != null; member = member.getMembers( ) == null
				|| member.getMembers( ).getMember( ) == null
				|| member.getMembers( ).getMember( ).length == 0 ? null
				: member.getMembers( ).getMember( )[0] )
		{
			member.setValue( convert( member.getValue( ),
					getDataType( crosstab, member.getLevelName( ) ), null, locale, false ) );
		}
	}

	/**
	 * Converts the operands of a filter for the client: from locale-neutral text to the text of
	 * the user's locale, by the data type of the filter's level (or measure).
	 */
	public static void convertDisplayValues( CrosstabFilter filter, IDACrosstab crosstab )
			throws DAExecutionException
	{
		CrosstabFilterCondition condition = filter.getCondition( );
		if ( condition == null || condition.getValue( ) == null )
		{
			return;
		}
		String dataType = null;
		if ( isTopBottomOperator( condition.getOperator( ) ) )
		{
			dataType = "integer"; //$NON-NLS-1$
		}
		else if ( isDateTimeToDateOperator( condition.getOperator( ) ) )
		{
			dataType = "date"; //$NON-NLS-1$
		}
		else if ( filter.getLevelName( ) != null )
		{
			dataType = getDataType( crosstab, filter.getLevelName( ) );
		}
		else if ( condition.getKey( ) != null && condition.getKey( ).getLevelName( ) != null )
		{
			dataType = getDataType( crosstab, condition.getKey( ).getLevelName( ) );
		}
		else if ( filter.getMeasureName( ) != null || condition.getKey( ) != null
				&& condition.getKey( ).getMeasureName( ) != null )
		{
			dataType = getMeasureDataType( crosstab, filter.getMeasureName( ) != null ? filter.getMeasureName( )
					: condition.getKey( ).getMeasureName( ) );
		}
		IDAContext context = DAThreadLocal.getContext( );
		Locale locale = context == null ? Locale.getDefault( ) : context.getLocale( );
		String[] values = condition.getValue( );
		for ( int i = 0; i < values.length; i++ )
		{
			values[i] = convert( values[i], dataType, null, locale, true );
		}
	}

	/**
	 * Rewrites date values (yyyy-MM-dd) of a filter on a date-time level as the level's part of
	 * the date (year, quarter, month, day ...); other values stay.
	 */
	public static void parseDateTimeLevelTypeValues( String[] values,
			String dateTimeLevelType )
	{
		int field = -1;
		int offset = 0;
		if ( "year".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.YEAR;
		else if ( "quarter".equals( dateTimeLevelType ) || "month".equals( dateTimeLevelType ) ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			field = Calendar.MONTH;
			offset = 1;
		}
		else if ( "week-of-year".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.WEEK_OF_YEAR;
		else if ( "week-of-month".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.WEEK_OF_MONTH;
		else if ( "day-of-year".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.DAY_OF_YEAR;
		else if ( "day-of-month".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.DAY_OF_MONTH;
		else if ( "day-of-week".equals( dateTimeLevelType ) ) //$NON-NLS-1$
			field = Calendar.DAY_OF_WEEK;
		for ( int i = 0; values != null && field >= 0 && i < values.length; i++ )
		{
			try
			{
				Calendar calendar = Calendar.getInstance( );
				calendar.setTime( parse( values[i], new SimpleDateFormat( ISO_DATE ) ) );
				int part = calendar.get( field ) + offset;
				values[i] = String.valueOf( "quarter".equals( dateTimeLevelType ) ? ( part - 1 ) / 3 + 1 //$NON-NLS-1$
						: part );
			}
			catch ( DAExecutionException e )
			{
				// not a date: kept
			}
		}
	}

	/**
	 * One value between the text of a locale and the locale-neutral text of its data type.
	 * 
	 * @param display
	 *            true from neutral to the locale's text, false the other way
	 */
	private static String convert( String value, String dataType, String pattern,
			Locale locale, boolean display )
	{
		if ( value == null || dataType == null )
		{
			return value;
		}
		List<java.text.Format> locales = new ArrayList<java.text.Format>( );
		java.text.Format neutral;
		if ( "integer".equals( dataType ) || "float".equals( dataType ) //$NON-NLS-1$ //$NON-NLS-2$
				|| "decimal".equals( dataType ) ) //$NON-NLS-1$
		{
			NumberFormat number = NumberFormat.getInstance( locale );
			number.setGroupingUsed( false );
			number.setMaximumFractionDigits( 340 );
			locales.add( number );
			if ( !display )
			{
				locales.add( NumberFormat.getInstance( locale ) );
			}
			neutral = new java.text.DecimalFormat( "0.###############", //$NON-NLS-1$
					java.text.DecimalFormatSymbols.getInstance( Locale.ENGLISH ) );
		}
		else if ( "date".equals( dataType ) || "date-time".equals( dataType ) //$NON-NLS-1$ //$NON-NLS-2$
				|| "time".equals( dataType ) ) //$NON-NLS-1$
		{
			int kind = "date".equals( dataType ) ? 0 : "time".equals( dataType ) ? 1 : 2; //$NON-NLS-1$ //$NON-NLS-2$
			for ( int style : new int[]{
					DateFormat.MEDIUM, DateFormat.SHORT
			} )
			{
				locales.add( kind == 0 ? DateFormat.getDateInstance( style, locale )
						: kind == 1 ? DateFormat.getTimeInstance( style, locale )
								: DateFormat.getDateTimeInstance( style, style, locale ) );
			}
			if ( pattern != null )
			{
				locales.add( 0, new SimpleDateFormat( pattern, locale ) );
			}
			neutral = new SimpleDateFormat( kind == 0 ? ISO_DATE : kind == 1 ? ISO_TIME
					: ISO_DATE + " " + ISO_TIME ); //$NON-NLS-1$
		}
		else
		{
			return value;
		}
		List<java.text.Format> from = display ? Collections.singletonList( neutral )
				: locales;
		java.text.Format to = display ? locales.get( 0 ) : neutral;
		for ( java.text.Format format : from )
		{
			if ( format instanceof DateFormat )
			{
				( (DateFormat) format ).setLenient( false );
			}
			ParsePosition position = new ParsePosition( 0 );
			Object parsed = format.parseObject( value.trim( ), position );
			if ( parsed != null && position.getIndex( ) == value.trim( ).length( ) )
			{
				return to.format( parsed );
			}
		}
		return value;
	}
}
