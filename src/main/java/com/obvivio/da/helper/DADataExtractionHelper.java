/*
 * Queries a cube through a direct-presentation data session and returns level members as rows of
 * strings, with one column per requested level. Each public extractor first builds a list of full
 * level names, taken from row and column levels, dimension views, paired dimension and level
 * names, or crosstab bindings. It hands that list to the private query method, which puts every
 * level on the row edge and binds each one as "level<i>". query can also add level filters and a
 * mirror starting level, then reads one row per edge position. Callers then deduplicate, filter,
 * sort by text and trim the rows as needed. Each query opens its own session and shuts it down
 * when done.
 */
package com.obvivio.da.helper;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.SortCriteria;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;
import org.mozilla.javascript.Scriptable;

/**
 * Reads level members from a cube with the data engine: the distinct tuples of values of some
 * levels, as text, in cube order. A column's values may be formatted by a date pattern, keyed by
 * the column's 1-based position.
 */
public class DADataExtractionHelper
{

	/**
	 * The pattern that writes values of a data type in extracted data, null for plain text.
	 */
	public static String getDataExtractionPattern( String dataType )
	{
		// These patterns use SimpleDateFormat syntax, which is the form query applies to Date
		// values it finds in formatters.
		if ( "date-time".equals( dataType ) ) //$NON-NLS-1$
		{
			return "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
		}
		if ( "date".equals( dataType ) ) //$NON-NLS-1$
		{
			return "yyyy-MM-dd"; //$NON-NLS-1$
		}
		if ( "time".equals( dataType ) ) //$NON-NLS-1$
		{
			return "HH:mm:ss"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Tuples of the row levels followed by the column levels (full level names).
	 * 
	 * @param groupByValue
	 *            true to merge tuples whose written values are the same
	 */
	public static List<String[]> extractCubeData( IDAContext context, CubeHandle cube,
			List rowLevels, List columnLevels, Set<SortCriteria> sortCriteria,
			int maxRecords, Map<Object, String> formatters, boolean groupByValue )
			throws DAExecutionException
	{
		// Row levels come first, so sort criteria must name columns by full level name: sort
		// resolves them with indexOf on this combined list.
		List<String> levels = new ArrayList<String>( rowLevels );
		levels.addAll( columnLevels );
		List<String[]> rows = query( cube, levels, null, null, formatters );
		if ( groupByValue )
		{
			// Rows are keyed by their Arrays.toString text, so [2020, Q1] seen twice gives one
			// row, placed where it first appeared.
			Map<String, String[]> distinct = new LinkedHashMap<String, String[]>( );
			for ( String[] row : rows )
			{
				distinct.put( java.util.Arrays.toString( row ), row );
			}
			rows = new ArrayList<String[]>( distinct.values( ) );
		}
		// Sorting runs after deduplication and before the cut, so maxRecords keeps the first rows
		// in sorted order; zero or less means no limit.
		sort( rows, levels, sortCriteria );
		return maxRecords > 0 && rows.size( ) > maxRecords ? new ArrayList<String[]>( rows.subList( 0,
				maxRecords ) ) : rows;
	}

	/**
	 * Tuples of all levels of the given dimension views.
	 */
	public static List<String[]> extractCubeData( IDAContext context, CubeHandle cube,
			List<DimensionViewHandle> dimensions, int maxRecords )
			throws DAExecutionException
	{
		List<String> levels = new ArrayList<String>( );
		for ( DimensionViewHandle dimension : dimensions )
		{
			for ( int i = 0; i < dimension.getLevelCount( ); i++ )
			{
				levels.add( dimension.getLevel( i ).getCubeLevelName( ) );
			}
		}
		// No sort criteria and no formatters are passed, so the rows stay in cube order with every
		// value written by toString.
		return extractCubeData( context, cube, levels, Collections.emptyList( ), null,
				maxRecords, null, false );
	}

	/**
	 * Tuples of the given levels of the given dimensions, restricted by the filters that the
	 * crosstab's level views set on those levels.
	 */
	public static List<String[]> extractCubeDataWithFilter( IDAContext context,
			DACrosstab crosstab, List<String> dimensions,
			List<List<String>> levelsInDimensions, Map<Object, String> formatters )
			throws DAExecutionException
	{
		List<String> levels = new ArrayList<String>( );
		// Dimensions and level lists pair by index, and entries beyond the shorter list are
		// ignored.
		for ( int i = 0; i < dimensions.size( ) && i < levelsInDimensions.size( ); i++ )
		{
			for ( String level : levelsInDimensions.get( i ) )
			{
				levels.add( CubeUtil.getFullLevelName( dimensions.get( i ), level ) );
			}
		}
		CrosstabReportItemHandle xtab = crosstab.getCrosstabHandle( );
		List<FilterConditionElementHandle> filters = new ArrayList<FilterConditionElementHandle>( );
		// Both crosstab axes (indices 0 and 1) are scanned, and only the filters of level views
		// whose level was requested are kept.
		for ( int axis = 0; axis < 2; axis++ )
		{
			for ( LevelViewHandle level : CrosstabUtil.getLevelList( xtab, axis ) )
			{
				if ( levels.contains( level.getCubeLevelName( ) ) )
				{
					for ( Iterator it = level.filtersIterator( ); it.hasNext( ); )
					{
						filters.add( (FilterConditionElementHandle) it.next( ) );
					}
				}
			}
		}
		return query( crosstab.getCube( ).getCubeHandle( ), levels, null, filters, formatters );
	}

	/**
	 * The values of level bindings of a crosstab, row by row, as the crosstab's rows or columns
	 * show them.
	 * 
	 * @param crosstabId
	 *            the id of the crosstab in the context's design
	 * @param mirrorStartingLevel
	 *            the level from which all members are shown even without data, or null
	 */
	public static List<String[]> extractResultSet( IDAContext context,
			String crosstabId, List<String> bindingNames,
			Set<FilterCondition> filters, Set<SortCriteria> sorts,
			String mirrorStartingLevel, Map<Object, String> formatters )
			throws DAExecutionException
	{
		// crosstabId must parse as a long element id, and the element must be a crosstab's report
		// item.
		ReportItemHandle item = (ReportItemHandle) context.getReportDesignHandle( )
				.getElementByID( Long.parseLong( crosstabId ) );
		CrosstabReportItemHandle xtab = (CrosstabReportItemHandle) CrosstabUtil.getReportItem( item );
		List<String> levels = new ArrayList<String>( );
		for ( String name : bindingNames )
		{
			ComputedColumnHandle binding = item.findColumnBinding( name );
			try
			{
				// A missing binding yields an empty set, so it fails the same way as a binding
				// referring to no level or to several.
				Set<IDimLevel> refs = binding == null ? Collections.<IDimLevel> emptySet( )
						: ExpressionUtil.getReferencedDimLevel( binding.getExpression( ) );
				if ( refs.size( ) != 1 )
				{
					throw new DAExecutionException( IDAConstants.EXCEPTION_DELETE_COLUMN_USED_BY_OTHER, new Object[]{name, crosstabId} );
				}
				IDimLevel level = refs.iterator( ).next( );
				levels.add( CubeUtil.getFullLevelName( level.getDimensionName( ),
						level.getLevelName( ) ) );
			}
			catch ( BirtException e )
			{
				throw new DAExecutionException( e );
			}
		}
		// Result columns match bindingNames by position, which is why the filters and sorts below
		// look up columns by binding name.
		List<String[]> rows = query( xtab.getCube( ), levels, mirrorStartingLevel, null, formatters );
		if ( filters != null )
		{
			for ( Iterator<String[]> it = rows.iterator( ); it.hasNext( ); )
			{
				String[] row = it.next( );
				for ( FilterCondition filter : filters )
				{
					int column = bindingNames.indexOf( filter.getColumnName( ) );
					// A row is dropped at the first filter that rejects its value; filters naming
					// a column that is not in bindingNames are skipped.
					if ( column >= 0 && !filter.accept( row[column] ) )
					{
						it.remove( );
						break;
					}
				}
			}
		}
		sort( rows, bindingNames, sorts );
		return rows;
	}

	/**
	 * Data sources resolve relative file names against the design's resource folder, else the
	 * design's own folder.
	 */
	private static Map getAppContext( ModuleHandle module )
	{
		Map appContext = new HashMap( );
		String folder = module.getResourceFolder( );
		if ( folder == null && module.getFileName( ) != null )
		{
			// Without a resource folder, the design file's directory is used; a design with
			// neither gets an empty context.
			folder = new File( module.getFileName( ) ).getAbsoluteFile( ).getParent( );
		}
		if ( folder != null )
		{
			ResourceIdentifiers ids = new ResourceIdentifiers( );
			ids.setApplResourceBaseURI( new File( folder ).toURI( ) );
			ids.setDesignResourceBaseURI( new File( folder ).toURI( ) );
			appContext.put( ResourceIdentifiers.ODA_APP_CONTEXT_KEY_CONSUMER_RESOURCE_IDS, ids );
		}
		return appContext;
	}

	private static void sort( List<String[]> rows, final List<String> columns,
			Set<SortCriteria> sorts )
	{
		if ( sorts == null || sorts.isEmpty( ) )
		{
			return;
		}
		// Criteria are tried in the Set's iteration order, and a later criterion only breaks ties
		// left by earlier ones.
		final List<SortCriteria> criteria = new ArrayList<SortCriteria>( sorts );
		Collections.sort( rows, new Comparator<String[]>( ) {

			public int compare( String[] a, String[] b )
			{
				for ( SortCriteria sort : criteria )
				{
					int i = columns.indexOf( sort.getColumnName( ) );
					if ( i >= 0 )
					{
						// Values are compared as text, so "10" sorts before "9"; String.valueOf
						// turns a null cell into "null" instead of throwing.
						int c = String.valueOf( a[i] ).compareTo( String.valueOf( b[i] ) );
						if ( c != 0 )
						{
							return sort.isAscending( ) ? c : -c;
						}
					}
				}
				// Rows equal under every criterion return 0, and Collections.sort is stable, so
				// they keep their cube order.
				return 0;
			}
		} );
	}

	/**
	 * Runs a cube query with the given levels on its row edge (grouped by dimension in the order
	 * of their first appearance) and returns the edge's tuples in the order the levels were
	 * asked.
	 */
	private static List<String[]> query( CubeHandle cube, List<String> levels,
			String mirrorStartingLevel, List<FilterConditionElementHandle> filters,
			Map<Object, String> formatters ) throws DAExecutionException
	{
		List<String[]> rows = new ArrayList<String[]>( );
		// An empty level list returns an empty result without opening a session.
		if ( levels.isEmpty( ) )
		{
			return rows;
		}
		DataRequestSession session = null;
		try
		{
			DataSessionContext sessionContext = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
					cube.getModuleHandle( ) );
			sessionContext.setAppContext( getAppContext( cube.getModuleHandle( ) ) );
			session = DataRequestSession.newSession( sessionContext );
			session.defineCube( cube );
			ICubeQueryDefinition query = new CubeQueryDefinition( cube.getName( ) );
			IEdgeDefinition edge = query.createEdge( ICubeQueryDefinition.ROW_EDGE );
			// Keyed by full level name so the mirror starting level can be looked up after the
			// edge is built.
			Map<String, ILevelDefinition> definitions = new LinkedHashMap<String, ILevelDefinition>( );
			Set<String> dimensions = new LinkedHashSet<String>( );
			for ( String level : levels )
			{
				// The LinkedHashSet keeps first-appearance order, so [B/x, A/y, B/z] puts
				// dimension B on the edge before A.
				dimensions.add( CubeUtil.splitLevelName( level )[0] );
			}
			for ( String dimensionName : dimensions )
			{
				DimensionHandle dimension = cube.getDimension( dimensionName );
				IHierarchyDefinition hierarchy = edge.createDimension( dimensionName )
						.createHierarchy( dimension.getDefaultHierarchy( ).getName( ) );
				// Levels are created in the hierarchy's own order, not the order asked, and
				// unrequested levels of the hierarchy are skipped.
				for ( int i = 0; i < dimension.getDefaultHierarchy( ).getLevelCount( ); i++ )
				{
					String name = dimension.getDefaultHierarchy( ).getLevel( i ).getName( );
					String full = CubeUtil.getFullLevelName( dimensionName, name );
					if ( levels.contains( full ) )
					{
						definitions.put( full, hierarchy.createLevel( name ) );
					}
				}
			}
			// A mirror level that is not among the requested levels is ignored.
			if ( mirrorStartingLevel != null && definitions.containsKey( mirrorStartingLevel ) )
			{
				edge.setMirrorStartingLevel( definitions.get( mirrorStartingLevel ) );
			}
			for ( int i = 0; i < levels.size( ); i++ )
			{
				String[] names = CubeUtil.splitLevelName( levels.get( i ) );
				// Binding i follows the request order, so reading "level0", "level1" and so on
				// back gives columns in the order asked, whatever order the edge holds them in.
				Binding binding = new Binding( "level" + i ); //$NON-NLS-1$
				binding.setExpression( new ScriptExpression( ExpressionUtil.createJSDimensionExpression( names[0],
						names[1] ) ) );
				query.addBinding( binding );
			}
			if ( filters != null )
			{
				for ( FilterConditionElementHandle filter : filters )
				{
					query.addFilter( new CubeFilterDefinition( new ConditionalExpression( filter.getExpr( ),
							DataAdapterUtil.adaptModelFilterOperator( filter.getOperator( ) ),
							filter.getValue1( ), filter.getValue2( ) ) ) );
				}
			}
			ICubeCursor cursor = ( (ICubeQueryResults) session.execute( session.prepare( query ),
					null, (Scriptable) null ) ).getCubeCursor( );
			// The row edge is the only edge defined, so it is ordinate edge 0; each next() moves
			// to the following tuple of members.
			EdgeCursor rowEdge = (EdgeCursor) cursor.getOrdinateEdge( ).get( 0 );
			rowEdge.beforeFirst( );
			while ( rowEdge.next( ) )
			{
				String[] row = new String[levels.size( )];
				for ( int i = 0; i < row.length; i++ )
				{
					Object value = cursor.getObject( "level" + i ); //$NON-NLS-1$
					// Keys are Integer column positions starting at 1: an entry 2 -> "yyyy-MM-dd"
					// formats row[1] when it holds a Date, while other values are written with
					// toString.
					String pattern = formatters == null ? null : formatters.get( Integer.valueOf( i + 1 ) );
					row[i] = value == null ? null : pattern != null && value instanceof java.util.Date ? new SimpleDateFormat( pattern ).format( value )
							: value.toString( );
				}
				rows.add( row );
			}
			return rows;
		}
		catch ( Exception e )
		{
			// Any failure, from defining the cube to reading the cursor, is wrapped with code -1.
			throw new DAExecutionException( e );
		}
		finally
		{
			if ( session != null )
			{
				// Shutting down in finally releases the session on failure as well as on success.
				session.shutdown( );
			}
		}
	}
}
