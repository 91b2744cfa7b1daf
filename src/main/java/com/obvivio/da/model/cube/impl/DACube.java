/*
 * Wraps a BIRT cube handle so callers see it as dimensions, levels and measures. Levels come from
 * each dimension's default hierarchy, or its first hierarchy when none is resolved. findLevel,
 * getLevelHandles and getCubeInfo all go through getLevels and read the handle's contents afresh
 * on every call. A cube handle of the linked data model kind also exposes that model and its
 * drill-down path; any other cube gives null or an empty path.
 */
package com.obvivio.da.model.cube.impl;

import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.data.IDALinkedDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A cube of the design (or of a linked data model) seen through its default hierarchies.
 */
public class DACube implements IDACube
{

	/**
	 * This is the only state and is set once, so every result reflects the handle's current
	 * contents.
	 */
	private final CubeHandle cubeHandle;

	public DACube( ReportDesignHandle designHandle, CubeHandle cubeHandle )
	{
		this.cubeHandle = cubeHandle;
	}

	public CubeHandle getCubeHandle( )
	{
		return cubeHandle;
	}

	public String getName( )
	{
		return cubeHandle.getName( );
	}

	/**
	 * Builds a new list on each call by casting each DIMENSIONS_PROP entry; a cube without
	 * dimensions gives an empty list.
	 */
	public List<DimensionHandle> getDimensionHandles( )
	{
		List<DimensionHandle> list = new ArrayList<DimensionHandle>( );
		for ( Object o : cubeHandle.getContents( CubeHandle.DIMENSIONS_PROP ) )
		{
			list.add( (DimensionHandle) o );
		}
		return list;
	}

	/**
	 * Flattens measures in group order, then member order, so groups [a, b] and [c] give a, b, c.
	 */
	public List<MeasureHandle> getMeasureHandles( )
	{
		List<MeasureHandle> list = new ArrayList<MeasureHandle>( );
		for ( Object g : cubeHandle.getContents( CubeHandle.MEASURE_GROUPS_PROP ) )
		{
			for ( Object m : ( (MeasureGroupHandle) g ).getContents( MeasureGroupHandle.MEASURES_PROP ) )
			{
				list.add( (MeasureHandle) m );
			}
		}
		return list;
	}

	public List<LevelHandle> getLevels( String dimensionName )
	{
		List<LevelHandle> list = new ArrayList<LevelHandle>( );
		DimensionHandle dimension = null;
		for ( DimensionHandle d : getDimensionHandles( ) )
		{
			// The loop has no break, so when two dimensions share a name the last one wins; with
			// no match, dimension stays null.
			dimension = d.getName( ).equals( dimensionName ) ? d : dimension;
		}
		HierarchyHandle hierarchy = dimension == null ? null
				: dimension.getDefaultHierarchy( );
		if ( hierarchy == null && dimension != null
				&& !dimension.getContents( DimensionHandle.HIERARCHIES_PROP ).isEmpty( ) )
		{
			// a cube not in the design (a linked data model's) resolves no names
			hierarchy = (HierarchyHandle) dimension.getContents( DimensionHandle.HIERARCHIES_PROP )
					.get( 0 );
		}
		// With no dimension or no hierarchy the list stays empty, never null.
		if ( hierarchy != null )
		{
			// Levels keep the hierarchy's index order.
			for ( int i = 0; i < hierarchy.getLevelCount( ); i++ )
			{
				list.add( hierarchy.getLevel( i ) );
			}
		}
		return list;
	}

	/**
	 * Levels of a time dimension are its date parts in hierarchy order too, so both kinds are
	 * read from the default hierarchy.
	 */
	public List<LevelHandle> getLevels( String dimensionName, boolean isTimeType )
	{
		return getLevels( dimensionName );
	}

	public List<LevelHandle> getLevelHandles( )
	{
		List<LevelHandle> list = new ArrayList<LevelHandle>( );
		for ( DimensionHandle dimension : getDimensionHandles( ) )
		{
			// Concatenates per dimension, so dimensions with 2 and 3 levels yield 5 handles, the
			// first dimension's first.
			list.addAll( getLevels( dimension.getName( ) ) );
		}
		return list;
	}

	/**
	 * @param fullLevelName
	 *            "dimension/level"
	 */
	public LevelHandle findLevel( String fullLevelName )
	{
		if ( fullLevelName == null )
		{
			return null;
		}
		// splitLevelName yields the dimension and level parts, so "Time/Year" gives "Time" and
		// "Year".
		String[] names = CubeUtil.splitLevelName( fullLevelName );
		return findLevel( names[0], names[1] );
	}

	public LevelHandle findLevel( String dimensionName, String levelName )
	{
		// Returns the first level with a matching name, or null for an unknown dimension or level.
		for ( LevelHandle level : getLevels( dimensionName ) )
		{
			if ( level.getName( ).equals( levelName ) )
			{
				return level;
			}
		}
		return null;
	}

	public MeasureHandle findMeasure( String measureName )
	{
		// Returns the first measure with that name across all groups, or null.
		for ( MeasureHandle measure : getMeasureHandles( ) )
		{
			if ( measure.getName( ).equals( measureName ) )
			{
				return measure;
			}
		}
		return null;
	}

	/**
	 * A design cube has no drill path beyond its hierarchies; a linked data model names the
	 * columns to drill into after a column.
	 */
	public List<String> getDrillDownPath( String levelName )
	{
		LinkedDataModelHandle model = getLinkedDataModelHandle( );
		if ( model == null )
		{
			return Collections.emptyList( );
		}
		return model.getDrillDownPath( levelName );
	}

	public boolean isLinkedDataModel( )
	{
		// Linked-ness is decided by the handle's type alone, and getLinkedDataModelHandle checks
		// it before casting.
		return cubeHandle instanceof LinkedDataModelCubeHandle;
	}

	private LinkedDataModelHandle getLinkedDataModelHandle( )
	{
		return isLinkedDataModel( ) ? ( (LinkedDataModelCubeHandle) cubeHandle ).getLinkedDataModel( )
				: null;
	}

	public IDALinkedDataModel getLinkedDataModel( )
	{
		final LinkedDataModelHandle model = getLinkedDataModelHandle( );
		if ( model == null )
		{
			return null;
		}
		// Each call builds a new adapter that delegates to the captured handle, which is declared
		// final so the anonymous class can use it.
		return new IDALinkedDataModel( ) {

			public LinkedDataModelHandle getLinkedDataModelHandle( )
			{
				return model;
			}

			public String getDataType( String columnName )
			{
				return model.getDataType( columnName );
			}
		};
	}

	/**
	 * The cube's dimensions with their levels and its measures, for the client.
	 */
	public Object getCubeInfo( )
	{
		JSONObject info = new JSONObject( );
		info.put( "name", getName( ) );
		JSONArray dimensions = new JSONArray( );
		// Each dimension entry lists its levels as getLevels resolves them, so a dimension without
		// hierarchies shows an empty levels array.
		for ( DimensionHandle dimension : getDimensionHandles( ) )
		{
			JSONObject d = new JSONObject( );
			d.put( "name", dimension.getName( ) );
			d.put( "isTimeType", dimension.isTimeType( ) );
			JSONArray levels = new JSONArray( );
			for ( Iterator<LevelHandle> it = getLevels( dimension.getName( ) ).iterator( ); it.hasNext( ); )
			{
				LevelHandle level = it.next( );
				JSONObject l = new JSONObject( );
				l.put( "name", level.getName( ) );
				l.put( "dataType", level.getDataType( ) );
				levels.add( l );
			}
			d.put( "levels", levels );
			dimensions.add( d );
		}
		info.put( "dimensions", dimensions );
		JSONArray measures = new JSONArray( );
		// Measures are listed flat with their aggregation function, independent of their measure
		// groups.
		for ( MeasureHandle measure : getMeasureHandles( ) )
		{
			JSONObject m = new JSONObject( );
			m.put( "name", measure.getName( ) );
			m.put( "dataType", measure.getDataType( ) );
			m.put( "function", measure.getFunction( ) );
			measures.add( m );
		}
		info.put( "measures", measures );
		return info;
	}
}
