/*
 * Builds and maintains the column bindings behind computed measures in a BIRT crosstab.
 * prepareCalculationInfo turns a measure view description into a DACalculationInfo with three
 * parts: a direct binding holding the expression, one binding for each bracketed cube measure, and
 * user properties. addUserProperties writes those properties onto a design element, and
 * cleanUserProperties removes the prefixed ones. The rename methods rewrite binding expressions
 * and property values. The update methods reset the aggregate-on levels of percent, running and
 * plain cube measure bindings after the crosstab's levels change, wrapping any SemanticException
 * from model edits in DAExecutionException.
 */
package com.obvivio.da.model.crosstab.helper;

import com.obvivio.da.datatype.DABoundDataColumn;
import com.obvivio.da.datatype.DACalculationInfo;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CalculationTypeInfo;
import com.obvivio.schemas.Format;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.MeasureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.report.data.adapter.api.timeFunction.ITimeFunction;
import org.eclipse.birt.report.data.adapter.api.timeFunction.TimeFunctionManager;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.metadata.StringPropertyType;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;

/**
 * Computed measures. A computed measure is a BIRT report expression over the crosstab's
 * bindings ([name]), computed in each cell; its binding has the measure's name. A [name] that is
 * a cube measure not bound yet gets a binding of that measure. The measure's aggregation
 * function is kept as a user property of the measure view, for its totals and format.
 */
public class DACalculationHelper
{

	/**
	 * Marks the user properties this helper owns: cleanUserProperties drops only definitions with
	 * this prefix, and updateUserProps renames values only under such names.
	 */
	private static final String PROP_PREFIX = "__DA_CALC_"; //$NON-NLS-1$

	private static final String PARAM_PREFIX = "__DA_PARAM_"; //$NON-NLS-1$

	/**
	 * Running, rank and moving aggregations. updateCubeMeasureInternalBindings skips bindings
	 * using them, and updateRTPComputedMeasureBindings handles only those bindings.
	 */
	private static final List<String> RTP_FUNCTIONS = Arrays.asList( "RUNNINGSUM", //$NON-NLS-1$
			"RUNNINGCOUNT", "RANK", "PERCENTRANK", "MOVINGAVE" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Group 1 is the text between brackets, which may not contain ']'; for "[Sales]/[Qty]" the
	 * matches give Sales and then Qty.
	 */
	private static final Pattern REFERENCE = Pattern.compile( "\\[([^\\]]+)\\]" ); //$NON-NLS-1$

	/**
	 * The bindings a computed measure needs.
	 */
	public static DACalculationInfo prepareCalculationInfo( MeasureView mv,
			CrosstabReportItemHandle xtab )
	{
		String expression = mv.getAggregation( ).getExpression( );
		// The measure view's own data type wins; the aggregation's data type is used only when the
		// view gives none.
		String dataType = mv.getDataType( ) != null ? mv.getDataType( )
				: mv.getAggregation( ).getDataType( );
		// The direct binding is named after the measure and carries the raw expression with no
		// aggregate function and no aggregate-on levels.
		DABoundDataColumn direct = new DABoundDataColumn( mv.getMeasureName( ),
				expression, dataType, null, null );
		Map<String, String> properties = new HashMap<String, String>( );
		// The aggregation function is stored so it can later be written as a user property of the
		// measure view.
		properties.put( DAMeasureView.FUNCTION_PROP, mv.getAggregation( ).getFunction( ) );
		if ( mv.getDataField( ) != null )
		{
			properties.put( PROP_PREFIX + "DATA_FIELD", mv.getDataField( ) ); //$NON-NLS-1$
		}
		// Only bracketed names that resolve to cube measures produce extra bindings; the others
		// are dropped by createCubeMeasureBindings.
		return new DACalculationInfo( direct, createCubeMeasureBindings( getCubeMeasureBindingNames( expression ),
				xtab ), properties );
	}

	/**
	 * The names an expression refers to as [name].
	 */
	public static List<String> getCubeMeasureBindingNames( String expression )
	{
		// The linked set drops duplicates and keeps first-seen order, so "[A]+[B]*[A]" yields [A,
		// B].
		Set<String> names = new LinkedHashSet<String>( );
		// A null expression is matched as an empty string and gives an empty list.
		Matcher m = REFERENCE.matcher( expression == null ? "" : expression ); //$NON-NLS-1$
		while ( m.find( ) )
		{
			names.add( m.group( 1 ) );
		}
		return new ArrayList<String>( names );
	}

	/**
	 * Bindings of the named cube measures, aggregated on the inner-most levels; names that are
	 * no cube measure are left out.
	 */
	public static List<DABoundDataColumn> createCubeMeasureBindings( List<String> names,
			CrosstabReportItemHandle xtab )
	{
		List<DABoundDataColumn> bindings = new ArrayList<DABoundDataColumn>( );
		for ( String name : names )
		{
			// With no cube on the crosstab, or a name that is not a cube measure, no binding is
			// added for that name.
			MeasureHandle measure = xtab.getCube( ) == null ? null : xtab.getCube( ).getMeasure( name );
			if ( measure != null )
			{
				// The binding reads the cube measure directly, maps its function to the built-in
				// aggregate name, and aggregates on the inner-most level of each axis.
				bindings.add( new DABoundDataColumn( name,
						"[measure].[" + name + "]", //$NON-NLS-1$ //$NON-NLS-2$
						measure.getDataType( ),
						DAExpressionUtil.getBuildInAggregateFunction( measure.getFunction( ) ),
						getInnerMostLevels( xtab ).toArray( new String[0] ) ) );
			}
		}
		return bindings;
	}

	private static List<String> getInnerMostLevels( CrosstabReportItemHandle xtab )
	{
		List<String> levels = new ArrayList<String>( );
		// Axes 0 and 1 are checked in that order; an axis without levels adds nothing, so the list
		// holds zero to two full level names.
		for ( int axis = 0; axis < 2; axis++ )
		{
			LevelViewHandle level = CrosstabModelUtil.getInnerMostLevel( xtab, axis );
			if ( level != null )
			{
				levels.add( level.getCubeLevelName( ) );
			}
		}
		return levels;
	}

	/**
	 * The bindings made for a computed measure: its own.
	 */
	public static List<String> getRefBindingNames( String measureName )
	{
		// The list is immutable, so callers must copy it before adding names.
		return Collections.singletonList( measureName );
	}

	public static boolean isComputedMeasureParamBinding( String bindingName )
	{
		// A null name returns false instead of failing.
		return bindingName != null && bindingName.startsWith( PARAM_PREFIX );
	}

	public static void addUserProperties( DesignElementHandle handle, Object properties )
			throws DAExecutionException
	{
		try
		{
			// The unchecked cast means properties must really be a Map of String to String, or a
			// ClassCastException is thrown here.
			for ( Map.Entry<String, String> p : ( (Map<String, String>) properties ).entrySet( ) )
			{
				// A string user property is defined only when missing, so repeated calls reuse the
				// definition and just overwrite its value.
				if ( handle.getUserPropertyDefnHandle( p.getKey( ) ) == null )
				{
					UserPropertyDefn defn = new UserPropertyDefn( );
					defn.setName( p.getKey( ) );
					defn.setType( new StringPropertyType( ) );
					handle.addUserPropertyDefn( defn );
				}
				handle.setStringProperty( p.getKey( ), p.getValue( ) );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public static void cleanUserProperties( DesignElementHandle handle )
			throws DAExecutionException
	{
		// Names are collected first and dropped in a second loop so the property list is not
		// changed while it is being iterated.
		List<String> names = new ArrayList<String>( );
		for ( Iterator it = handle.getUserProperties( ).iterator( ); it.hasNext( ); )
		{
			String name = ( (UserPropertyDefn) it.next( ) ).getName( );
			if ( name.startsWith( PROP_PREFIX ) )
			{
				names.add( name );
			}
		}
		try
		{
			for ( String name : names )
			{
				handle.dropUserPropertyDefn( name );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Where a user property of a computed measure names a binding, renames it.
	 */
	public static void updateUserProps( List measures, String oldName, String newName )
			throws DAExecutionException
	{
		try
		{
			for ( Object o : measures )
			{
				// Each element of measures must be a ComputedMeasureViewHandle; its underlying
				// design element holds the user properties.
				DesignElementHandle handle = ( (ComputedMeasureViewHandle) o ).getModelHandle( );
				for ( Iterator it = handle.getUserProperties( ).iterator( ); it.hasNext( ); )
				{
					String name = ( (UserPropertyDefn) it.next( ) ).getName( );
					// Only whole-value matches under prefixed names change; for example, a
					// DATA_FIELD value of "Revenue" becomes "Income" when Revenue is renamed to
					// Income.
					if ( name.startsWith( PROP_PREFIX ) && oldName.equals( handle.getStringProperty( name ) ) )
					{
						handle.setStringProperty( name, newName );
					}
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Renames the references to a binding in the expressions of the given bindings.
	 */
	public static void updateComputedMeasureBinding( List<DAColumnBinding> bindings,
			String oldName, String newName, DACube cube ) throws DAExecutionException
	{
		for ( DAColumnBinding binding : bindings )
		{
			String expr = binding.getExpression( ).getStringExpression( );
			String type = binding.getExpression( ).getType( );
			if ( expr == null )
			{
				continue;
			}
			// For "bre" expressions every literal "[old]" becomes "[new]", including inside longer
			// references such as "[measure].[old]". Other types use the JavaScript data reference
			// form built by ExpressionUtil.
			String renamed = "bre".equals( type ) ? expr.replace( "[" + oldName + "]", "[" + newName + "]" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					: expr.replace( org.eclipse.birt.core.data.ExpressionUtil.createJSDataExpression( oldName ),
							org.eclipse.birt.core.data.ExpressionUtil.createJSDataExpression( newName ) );
			// The expression is written back only when text changed, so untouched bindings are not
			// edited.
			if ( !renamed.equals( expr ) )
			{
				binding.setExpression( renamed, type, null );
			}
		}
	}

	/**
	 * True if a computed binding refers to one of the levels, or to a binding shown in their
	 * cells.
	 */
	public static boolean checkLevelUsed( List<String> levelNames,
			List<DAColumnBinding> computedBindings, DACube cube,
			IDADimensionView dimensionView )
	{
		List<LevelView> levels = new ArrayList<LevelView>( );
		for ( String name : levelNames )
		{
			LevelView level = new LevelView( );
			// splitLevelName returns dimension and level names; only the level part goes into each
			// LevelView, which is enough for getLevelBindings.
			level.setLevelName( org.eclipse.birt.report.model.api.util.CubeUtil.splitLevelName( name )[1] );
			levels.add( level );
		}
		Set<String> levelBindings = dimensionView.getLevelBindings( levels );
		for ( DAColumnBinding binding : computedBindings )
		{
			// The level names are compared as given against the binding's referenced level views,
			// with the linked flag true only for a non-null linked-data-model cube. The first
			// binding matching a level or a level-cell binding returns true; an empty list returns
			// false.
			if ( !Collections.disjoint( binding.getRefLevelViewNames( cube != null
					&& cube.isLinkedDataModel( ) ), levelNames )
					|| !Collections.disjoint( DAExpressionUtil.getColumnBindingNames( binding.getExpression( ) ),
							levelBindings ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the parsed expression calls IF.
	 */
	public static boolean isContainsIFFunction( Object parseTree )
	{
		Node node = (Node) parseTree;
		// A call node's first child is the callee, so this matches IF(...) or if(...) by name. The
		// search is depth first and stops at the first match.
		if ( node.getType( ) == Token.CALL && node.getFirstChild( ).getType( ) == Token.NAME
				&& "IF".equalsIgnoreCase( node.getFirstChild( ).getString( ) ) ) //$NON-NLS-1$
		{
			return true;
		}
		for ( Node child = node.getFirstChild( ); child != null; child = child.getNext( ) )
		{
			if ( isContainsIFFunction( child ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The format a measure gets by default: numbers with thousands separators, two decimals
	 * unless integral; none for counts and for other types.
	 */
	public static Format getDefaultFormat( String function, String dataType )
	{
		String f = DAExpressionUtil.getBuildInAggregateFunction( function );
		// Null is returned for counts and for any data type other than integer, float or decimal,
		// including a null type.
		if ( "COUNT".equals( f ) || "COUNTDISTINCT".equals( f ) //$NON-NLS-1$ //$NON-NLS-2$
				|| !( "integer".equals( dataType ) || "float".equals( dataType ) || "decimal".equals( dataType ) ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			return null;
		}
		Format format = new Format( );
		format.setType( "number" ); //$NON-NLS-1$
		format.setCategory( "Fixed" ); //$NON-NLS-1$
		// Integers get "#,##0" (SUM of 1234567 shows 1,234,567) unless averaged. Averages, floats
		// and decimals get "#,##0.00" (1234.5 shows 1,234.50).
		format.setPattern( "integer".equals( dataType ) && !"AVE".equals( f ) ? "#,##0" : "#,##0.00" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return format;
	}

	/**
	 * The time functions offered for a time dimension with the given levels shown.
	 */
	public static CalculationTypeInfo getCalculationTypeInfo( DimensionHandle dimension,
			List<String> levelNames )
	{
		CalculationTypeInfo info = new CalculationTypeInfo( );
		info.setDimension( dimension.getName( ) );
		info.setLevels( levelNames.toArray( new String[levelNames.size( )] ) );
		List<String> types = new ArrayList<String>( );
		// Only the names of the offered time functions are kept in the result.
		for ( ITimeFunction function : TimeFunctionManager.getCalculationTypes( dimension,
				levelNames, false ) )
		{
			types.add( function.getName( ) );
		}
		info.setCalculationTypes( types.toArray( new String[types.size( )] ) );
		return info;
	}

	/**
	 * Makes the percent-of-total bindings that total over the given axis do so on its new
	 * inner-most level.
	 */
	public static void updatePctRowAndPctColumnFunction( List bindings, int axis,
			String innerLevel ) throws DAExecutionException
	{
		CrosstabReportItemHandle xtab = getCrosstab( bindings );
		for ( Object o : bindings )
		{
			ComputedColumnHandle binding = ( (DAColumnBinding) o ).getColumnBindingHandle( );
			// Only bindings whose built-in function is PERCENTSUM are rewritten; all others are
			// skipped.
			if ( !"PERCENTSUM".equals( DAExpressionUtil.getBuildInAggregateFunction( binding.getAggregateFunction( ) ) ) ) //$NON-NLS-1$
			{
				continue;
			}
			List<String> ons = new ArrayList<String>( );
			boolean onAxis = false;
			for ( Object on : binding.getAggregateOnList( ) )
			{
				LevelViewHandle level = xtab.getLevel( (String) on );
				// Aggregate-on levels on the given axis, or unknown to the crosstab, are removed;
				// levels on the other axis are kept.
				if ( level == null || level.getAxisType( ) == axis )
				{
					onAxis = true;
				}
				else
				{
					ons.add( (String) on );
				}
			}
			// The new level is appended only if something was removed and innerLevel is given.
			// With [Geo/Country on axis 0, Time/Year on axis 1], axis 1 and innerLevel Time/Month,
			// the result is [Geo/Country, Time/Month].
			if ( onAxis && innerLevel != null )
			{
				ons.add( innerLevel );
				setAggregateOn( binding, ons );
			}
		}
	}

	/**
	 * Makes the bindings that aggregate a cube measure cell by cell (not those of total cells,
	 * nor running or percent ones) aggregate on the given levels.
	 */
	public static void updateCubeMeasureInternalBindings( List bindings, List levels )
			throws DAExecutionException
	{
		CrosstabReportItemHandle xtab = getCrosstab( bindings );
		// Bindings shown in any measure's aggregation cells are totals and keep their own
		// aggregate-on levels.
		Set<String> totals = getTotalBindingNames( xtab );
		for ( Object o : bindings )
		{
			DAColumnBinding binding = (DAColumnBinding) o;
			String f = DAExpressionUtil.getBuildInAggregateFunction( binding.getAggregateFunction( ) );
			// A binding qualifies only with an aggregate function that is neither PERCENTSUM nor
			// running, and a reference to a cube measure. A binding without a function, or with
			// null from getBuildInAggregateFunction, is left alone.
			if ( f != null && !"PERCENTSUM".equals( f ) && !RTP_FUNCTIONS.contains( f ) //$NON-NLS-1$
					&& binding.getRefMeasureName( false ) != null
					&& !totals.contains( binding.getName( ) ) )
			{
				setAggregateOn( binding.getColumnBindingHandle( ), levels );
			}
		}
	}

	public static void updateCubeMeasureInternalBindings(
			List<DAColumnBinding> bindings, CrosstabReportItemHandle xtab )
			throws DAExecutionException
	{
		// Resets the qualifying bindings to the crosstab's current inner-most levels.
		updateCubeMeasureInternalBindings( bindings, getInnerMostLevels( xtab ) );
	}

	/**
	 * Makes the running and rank bindings of cells aggregate on the given levels.
	 */
	public static void updateRTPComputedMeasureBindings( List bindings, List levels )
			throws DAExecutionException
	{
		// For an empty list the crosstab is null and the total set is empty, so the loop does
		// nothing.
		Set<String> totals = getTotalBindingNames( getCrosstab( bindings ) );
		for ( Object o : bindings )
		{
			DAColumnBinding binding = (DAColumnBinding) o;
			// A null function name is not in the list, so bindings without an aggregation are
			// skipped.
			if ( RTP_FUNCTIONS.contains( DAExpressionUtil.getBuildInAggregateFunction( binding.getAggregateFunction( ) ) )
					&& !totals.contains( binding.getName( ) ) )
			{
				setAggregateOn( binding.getColumnBindingHandle( ), levels );
			}
		}
	}

	public static void updateRTPComputedMeasureBindings(
			List<DAColumnBinding> bindings, CrosstabReportItemHandle xtab )
			throws DAExecutionException
	{
		// Resets running and rank bindings to the crosstab's current inner-most levels.
		updateRTPComputedMeasureBindings( bindings, getInnerMostLevels( xtab ) );
	}

	private static CrosstabReportItemHandle getCrosstab( List bindings )
	{
		if ( bindings.isEmpty( ) )
		{
			return null;
		}
		// The crosstab is taken from the first binding alone, so every binding in the list is
		// expected to belong to the same crosstab.
		return (CrosstabReportItemHandle) CrosstabUtil.getReportItem( ( (DAColumnBinding) bindings.get( 0 ) ).getColumnBindingHandle( )
				.getElementHandle( ) );
	}

	private static Set<String> getTotalBindingNames( CrosstabReportItemHandle xtab )
	{
		Set<String> names = new HashSet<String>( );
		for ( MeasureViewHandle measure : xtab == null ? Collections.<MeasureViewHandle> emptyList( )
				: xtab.getAllMeasures( ) )
		{
			for ( int i = 0; i < measure.getAggregationCount( ); i++ )
			{
				for ( Object content : measure.getAggregationCell( i ).getContents( ) )
				{
					if ( content instanceof DataItemHandle )
					{
						// The data item's result-set column is the binding name that the
						// aggregation cell displays.
						names.add( ( (DataItemHandle) content ).getResultSetColumn( ) );
					}
				}
			}
		}
		return names;
	}

	private static void setAggregateOn( ComputedColumnHandle binding, List levels )
			throws DAExecutionException
	{
		// The comparison is order-sensitive: [A, B] against [B, A] still rewrites, while an equal
		// list causes no model edit.
		if ( new ArrayList<Object>( binding.getAggregateOnList( ) ).equals( levels ) )
		{
			return;
		}
		try
		{
			// The list is cleared and rebuilt in the given order, and each element of levels must
			// be a String full level name.
			binding.clearAggregateOnList( );
			for ( Object level : levels )
			{
				binding.addAggregateOn( (String) level );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
