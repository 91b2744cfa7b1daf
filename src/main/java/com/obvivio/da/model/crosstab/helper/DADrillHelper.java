package com.obvivio.da.model.crosstab.helper;

import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabMemberValueList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.MemberValueHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * Drilling in a crosstab view. The view's members without a filter are drill markers: a member
 * path (a value on each level down to the marked one) is shown only down to the marked level,
 * the levels below it collapsed. Members with a filter condition filter the view.
 */
public class DADrillHelper
{

	/**
	 * A member path: {full level name, value} per level, outer first.
	 */
	static List<String[]> getPath( MemberValueHandle member )
	{
		List<String[]> path = new ArrayList<String[]>( );
		for ( MemberValueHandle m = member; m != null; )
		{
			LevelHandle level = m.getLevel( );
			path.add( new String[]{level != null ? level.getFullName( ) : m.getCubeLevelName( ), m.getValue( )} );
			List children = m.getContents( MemberValueHandle.MEMBER_VALUES_PROP );
			m = children.isEmpty( ) ? null : (MemberValueHandle) children.get( 0 );
		}
		return path;
	}

	static List<String[]> getPath( CrosstabMemberValue member )
	{
		List<String[]> path = new ArrayList<String[]>( );
		for ( CrosstabMemberValue m = member; m != null; )
		{
			path.add( new String[]{m.getLevelName( ), m.getValue( )} );
			m = m.getMembers( ) == null || m.getMembers( ).getMember( ) == null
					|| m.getMembers( ).getMember( ).length == 0 ? null : m.getMembers( ).getMember( )[0];
		}
		return path;
	}

	private static boolean startsWith( List<String[]> path, List<String[]> prefix )
	{
		if ( prefix.size( ) > path.size( ) )
		{
			return false;
		}
		for ( int i = 0; i < prefix.size( ); i++ )
		{
			if ( !Arrays.equals( path.get( i ), prefix.get( i ) ) )
			{
				return false;
			}
		}
		return true;
	}

	private static String getDimension( MemberValueHandle member, boolean isLinked )
	{
		LevelHandle level = member.getLevel( );
		String name = level != null ? level.getFullName( ) : member.getCubeLevelName( );
		if ( name != null )
		{
			return CubeUtil.splitLevelName( name )[0];
		}
		Iterator<FilterConditionHandle> filters = member.filtersIterator( );
		return filters.hasNext( ) ? DACrosstabUtil.getRefDimensionName( filters.next( ).getExpr( ), isLinked )
				: null;
	}

	/**
	 * The drill markers of a dimension (of all dimensions for null).
	 */
	public static List<MemberValueHandle> getDrillerHandles( CrosstabViewHandle view,
			String dimension )
	{
		List<MemberValueHandle> list = new ArrayList<MemberValueHandle>( );
		for ( MemberValueHandle member : getDrillerAndMemberFilterHandles( view, dimension ) )
		{
			if ( !member.filtersIterator( ).hasNext( ) )
			{
				list.add( member );
			}
		}
		return list;
	}

	/**
	 * The drill markers and member filters of a dimension (of all dimensions for null).
	 */
	public static List<MemberValueHandle> getDrillerAndMemberFilterHandles(
			CrosstabViewHandle view, String dimension )
	{
		List<MemberValueHandle> list = new ArrayList<MemberValueHandle>( );
		for ( Object o : view.getMembers( ) )
		{
			MemberValueHandle member = (MemberValueHandle) o;
			if ( dimension == null || dimension.equals( getDimension( member, false ) ) )
			{
				list.add( member );
			}
		}
		return list;
	}

	/**
	 * Splits a member tree into its paths, one per deepest member.
	 */
	public static List<CrosstabMemberValue> parseCrosstabMember( CrosstabMemberValue member )
	{
		List<CrosstabMemberValue> paths = new ArrayList<CrosstabMemberValue>( );
		CrosstabMemberValue[] children = member.getMembers( ) == null ? null
				: member.getMembers( ).getMember( );
		if ( children == null || children.length == 0 )
		{
			paths.add( copy( member, null ) );
			return paths;
		}
		for ( CrosstabMemberValue child : children )
		{
			for ( CrosstabMemberValue childPath : parseCrosstabMember( child ) )
			{
				paths.add( copy( member, childPath ) );
			}
		}
		return paths;
	}

	private static CrosstabMemberValue copy( CrosstabMemberValue member,
			CrosstabMemberValue child )
	{
		CrosstabMemberValue m = new CrosstabMemberValue( );
		m.setLevelName( member.getLevelName( ) );
		m.setValue( member.getValue( ) );
		m.setCondition( member.getCondition( ) );
		if ( child != null )
		{
			CrosstabMemberValueList list = new CrosstabMemberValueList( );
			list.setMember( new CrosstabMemberValue[]{child} );
			m.setMembers( list );
		}
		return m;
	}

	private static CrosstabMemberValue toMember( List<String[]> path )
	{
		CrosstabMemberValue member = null;
		for ( int i = path.size( ) - 1; i >= 0; i-- )
		{
			CrosstabMemberValue m = new CrosstabMemberValue( );
			m.setLevelName( path.get( i )[0] );
			m.setValue( path.get( i )[1] );
			member = copy( m, member );
		}
		return member;
	}

	/**
	 * The full name of the deepest level of a member path.
	 */
	public static String findLastLevel( CrosstabMemberValue member )
	{
		List<String[]> path = getPath( member );
		return path.get( path.size( ) - 1 )[0];
	}

	private static void addMarker( DACube cube, CrosstabViewHandle view,
			List<String[]> path ) throws DAExecutionException
	{
		try
		{
			view.addMember( new DAMemberValue( toMember( path ), cube ).createMemberValueHandle( view.getModelHandle( )
					.getElementFactory( ) ) );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	private static void drop( MemberValueHandle member ) throws DAExecutionException
	{
		try
		{
			member.drop( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Drops the markers on the member and below it.
	 * 
	 * @return the markers left
	 */
	public static List<MemberValueHandle> removeDrillUp(
			List<MemberValueHandle> drillers, CrosstabMemberValue member )
			throws DAExecutionException
	{
		List<String[]> path = getPath( member );
		List<MemberValueHandle> left = new ArrayList<MemberValueHandle>( );
		for ( MemberValueHandle driller : drillers )
		{
			if ( startsWith( getPath( driller ), path ) )
			{
				drop( driller );
			}
			else
			{
				left.add( driller );
			}
		}
		return left;
	}

	/**
	 * Drills up on a member: collapses it to its level.
	 */
	public static void updateDrillUp( DACube cube, CrosstabViewHandle view,
			List<MemberValueHandle> drillers, CrosstabMemberValue member )
			throws DAExecutionException
	{
		removeDrillUp( drillers, member );
		addMarker( cube, view, getPath( member ) );
	}

	/**
	 * Collapses each member found on the given levels (rows of their values) to the last of
	 * them.
	 */
	public static void addDrillUp( DACube cube, CrosstabViewHandle view,
			List<DALevelView> levels, List<String[]> rows ) throws DAExecutionException
	{
		if ( rows == null )
		{
			return;
		}
		List<List<String[]>> existing = new ArrayList<List<String[]>>( );
		for ( MemberValueHandle driller : getDrillerHandles( view, null ) )
		{
			existing.add( getPath( driller ) );
		}
		for ( String[] row : rows )
		{
			List<String[]> path = new ArrayList<String[]>( );
			for ( int i = 0; i < levels.size( ) && i < row.length; i++ )
			{
				path.add( new String[]{levels.get( i ).getFullLevelName( ), row[i]} );
			}
			if ( !contains( existing, path ) )
			{
				addMarker( cube, view, path );
				existing.add( path );
			}
		}
	}

	private static boolean contains( List<List<String[]>> paths, List<String[]> path )
	{
		for ( List<String[]> p : paths )
		{
			if ( p.size( ) == path.size( ) && startsWith( p, path ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * After a level was added below the member's level to drill it down, keeps every other
	 * member on that level collapsed.
	 * 
	 * @param rows
	 *            the values of the levels down to the member's level; the last columns match
	 *            the member's path
	 */
	public static void addDrillDownToNewLevel( DACube cube, CrosstabViewHandle view,
			List<MemberValueHandle> drillers, List<String[]> rows,
			CrosstabMemberValue member ) throws DAExecutionException
	{
		if ( rows == null )
		{
			return;
		}
		List<String[]> memberPath = getPath( member );
		List<List<String[]>> collapsed = new ArrayList<List<String[]>>( );
		for ( MemberValueHandle driller : drillers )
		{
			collapsed.add( getPath( driller ) );
		}
		Set<String> done = new LinkedHashSet<String>( );
		for ( String[] row : rows )
		{
			int offset = row.length - memberPath.size( );
			if ( offset < 0 )
			{
				continue;
			}
			List<String[]> path = new ArrayList<String[]>( );
			for ( int i = 0; i < memberPath.size( ); i++ )
			{
				path.add( new String[]{memberPath.get( i )[0], row[offset + i]} );
			}
			if ( startsWith( path, memberPath ) || !done.add( Arrays.deepToString( path.toArray( ) ) ) )
			{
				continue;
			}
			boolean under = false;
			for ( List<String[]> c : collapsed )
			{
				under |= startsWith( path, c );
			}
			if ( !under )
			{
				addMarker( cube, view, path );
			}
		}
	}

	/**
	 * Conditions selecting the member's path on the levels shown by the given level views'
	 * cells.
	 * 
	 * @param lastLevel
	 *            the deepest level to select on, null for the whole path
	 */
	public static Set<FilterCondition> createFilters( CrosstabMemberValue member,
			String lastLevel, List<DALevelView> levels )
	{
		Set<FilterCondition> filters = new LinkedHashSet<FilterCondition>( );
		for ( String[] step : getPath( member ) )
		{
			for ( DALevelView level : levels )
			{
				IDADataItem item = level.getCell( ) == null ? null : level.getCell( ).getDataItem( );
				if ( step[0].equals( level.getFullLevelName( ) ) && item != null )
				{
					filters.add( new FilterCondition( item.getResultSetColumn( ), "eq", step[1] ) ); //$NON-NLS-1$
				}
			}
			if ( step[0].equals( lastLevel ) )
			{
				break;
			}
		}
		return filters;
	}

	public static void clearDrillers( CrosstabViewHandle view, String dimension )
			throws DAExecutionException
	{
		for ( MemberValueHandle driller : getDrillerHandles( view, dimension ) )
		{
			drop( driller );
		}
	}

	/**
	 * Drops the markers of the dimension that go through the given level (all of them for a
	 * null level).
	 */
	public static void verifyMembers( CrosstabViewHandle view, String dimension,
			String levelName ) throws DAExecutionException
	{
		String fullName = levelName == null ? null : CubeUtil.getFullLevelName( dimension, levelName );
		for ( MemberValueHandle driller : getDrillerHandles( view, dimension ) )
		{
			boolean through = fullName == null;
			for ( String[] step : getPath( driller ) )
			{
				through |= step[0].equals( fullName );
			}
			if ( through )
			{
				drop( driller );
			}
		}
	}

	/**
	 * Drops the markers that go through a level not among the given ones.
	 */
	public static void verifyMembers( CrosstabViewHandle view, List<String> fullLevelNames )
			throws DAExecutionException
	{
		for ( MemberValueHandle driller : getDrillerHandles( view, null ) )
		{
			for ( String[] step : getPath( driller ) )
			{
				if ( !fullLevelNames.contains( step[0] ) )
				{
					drop( driller );
					break;
				}
			}
		}
	}

	/**
	 * JSON for the drill and compare dialogs: the dimension, its level names, the members of
	 * the rows and columns (one array of level values each), the drilled members and the
	 * member filter; ids only when given.
	 */
	public static JSONObject makeJsonDriller( String dimension, List<String> levelNames,
			List<String[]> rows, List<String[]> columns,
			List<DAMemberValue> drillMembers, DAMemberValue filterMember,
			List<Object> rowIds, List<Object> columnIds )
	{
		JSONObject json = new JSONObject( );
		json.put( "dimension", dimension ); //$NON-NLS-1$
		json.put( "levelNames", JSONArray.fromObject( levelNames ) ); //$NON-NLS-1$
		json.put( "rows", rows == null ? new JSONArray( ) : JSONArray.fromObject( rows ) ); //$NON-NLS-1$
		json.put( "columns", columns == null ? new JSONArray( ) : JSONArray.fromObject( columns ) ); //$NON-NLS-1$
		JSONArray members = new JSONArray( );
		for ( DAMemberValue member : drillMembers == null ? new ArrayList<DAMemberValue>( )
				: drillMembers )
		{
			members.add( toJson( member ) );
		}
		json.put( "drillMembers", members ); //$NON-NLS-1$
		json.put( "filterMember", filterMember == null ? JSONNull.getInstance( ) : toJson( filterMember ) ); //$NON-NLS-1$
		if ( rowIds != null )
		{
			json.put( "rowIds", JSONArray.fromObject( rowIds ) ); //$NON-NLS-1$
		}
		if ( columnIds != null )
		{
			json.put( "columnIds", JSONArray.fromObject( columnIds ) ); //$NON-NLS-1$
		}
		return json;
	}

	private static JSONObject toJson( DAMemberValue member )
	{
		JSONObject json = new JSONObject( );
		json.put( "levelName", member.getLevelName( ) ); //$NON-NLS-1$
		json.put( "value", member.getValue( ) ); //$NON-NLS-1$
		if ( member.getCondition( ) != null )
		{
			json.put( "condition", member.getCondition( ) ); //$NON-NLS-1$
		}
		JSONArray members = new JSONArray( );
		for ( DAMemberValue child : member.getMembers( ) )
		{
			members.add( toJson( child ) );
		}
		json.put( "members", members ); //$NON-NLS-1$
		return json;
	}
}
