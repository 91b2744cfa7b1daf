/*
 * Wraps one dimension view of a crosstab axis and edits its level views: lookup by index or by
 * plain or full level name, insertion at the level's place in the cube hierarchy, removal, default
 * sorting, and export to the schema's DimensionView. Each level wrapper it hands out shares this
 * view's crosstab wrapper through wrap. insertLevel gives a new level a binding and a data item
 * when it has none, adding the binding to the crosstab. The binding-name loaders walk the levels'
 * cells and, for the non-required names, the levels' sort and filter bindings.
 */
package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A dimension view on an axis of a crosstab: its level views in hierarchy order.
 */
public class DADimensionView extends DACrosstabItem implements IDADimensionView
{

	public DADimensionView( ReportDesignHandle designHandle,
			DimensionViewHandle handle )
	{
		super( designHandle, handle );
	}

	protected DimensionViewHandle getReportItem( )
	{
		return (DimensionViewHandle) super.getReportItem( );
	}

	public int getAxisType( )
	{
		return getReportItem( ).getAxisType( );
	}

	public int getLevelCount( )
	{
		return getReportItem( ).getLevelCount( );
	}

	public DimensionHandle getCubeDimension( )
	{
		return getReportItem( ).getCubeDimension( );
	}

	public boolean isTimeType( )
	{
		return getCubeDimension( ) != null && getCubeDimension( ).isTimeType( );
	}

	private DALevelView wrap( LevelViewHandle level )
	{
		if ( level == null )
		{
			return null;
		}
		// The level shares this view's crosstab wrapper, so level views do not each build their
		// own DACrosstab.
		DALevelView view = new DALevelView( designHandle, level );
		view.setCrosstab( getCrosstab( ) );
		return view;
	}

	public DALevelView getLevelView( int index )
	{
		return wrap( getReportItem( ).getLevel( index ) );
	}

	/**
	 * @param levelName
	 *            the level's name, plain or qualified by the dimension
	 */
	public DALevelView getLevelView( String levelName )
	{
		if ( levelName == null )
		{
			return null;
		}
		// A name without '/' is taken as plain and qualified with this view's cube dimension name
		// before lookup.
		if ( levelName.indexOf( '/' ) < 0 )
		{
			levelName = CubeUtil.getFullLevelName( getReportItem( ).getCubeDimensionName( ),
					levelName );
		}
		return wrap( getReportItem( ).getLevel( levelName ) );
	}

	public DimensionView getView( )
	{
		DimensionView view = new DimensionView( );
		view.setDimension( getReportItem( ).getCubeDimensionName( ) );
		view.setAxisType( getAxisType( ) );
		view.setIndex( getReportItem( ).getIndex( ) );
		view.setIsTimeType( isTimeType( ) );
		LevelView[] levels = new LevelView[getLevelCount( )];
		for ( int i = 0; i < levels.length; i++ )
		{
			// Assumes every index below the level count has a level view; getLevelView returns
			// null only for a null handle.
			levels[i] = getLevelView( i ).getView( );
		}
		LevelViewList list = new LevelViewList( );
		list.setLevelView( levels );
		view.setLevels( list );
		return view;
	}

	/**
	 * Names of the bindings shown in the cells of the given levels.
	 */
	public Set<String> getLevelBindings( List<LevelView> levelViews )
	{
		// A set, so a binding shown in more than one level cell is listed once; levels not found,
		// or without a cell, add nothing.
		Set<String> names = new HashSet<String>( );
		for ( LevelView levelView : levelViews )
		{
			DALevelView level = getLevelView( levelView.getLevelName( ) );
			DACrosstabCell cell = level == null ? null : level.getCell( );
			if ( cell != null )
			{
				for ( IDADataItem item : cell.getAllDataItems( ) )
				{
					names.add( item.getResultSetColumn( ) );
				}
			}
		}
		return names;
	}

	/**
	 * Inserts a level at its place in the hierarchy, with a data item showing it in its cell.
	 * 
	 * @param levelHeaderCells
	 *            the level header cells captured before the change; restored by the caller
	 */
	public void insertLevel( LevelHandle level, Map levelHeaderCells )
			throws DAExecutionException
	{
		int index = 0;
		// Finds the first position whose cube level index is not below the new level's; a level
		// view with no cube level also stops the scan. Existing cube indexes 0 and 2 with a new
		// level of index 1 give index 1, between them.
		while ( index < getLevelCount( )
				&& getReportItem( ).getLevel( index ).getCubeLevel( ) != null
				&& getReportItem( ).getLevel( index ).getCubeLevel( ).getIndex( ) < level.getIndex( ) )
		{
			index++;
		}
		try
		{
			LevelViewHandle levelView = getReportItem( ).insertLevel( level, index );
			// names[0] is the dimension name and names[1] the level name, used both to find an
			// existing level binding and to build a dimension expression.
			String[] names = CubeUtil.splitLevelName( level.getFullName( ) );
			String binding = CrosstabUtil.getLevelBindingName( levelView.getCrosstab( ),
					levelView, names[0], names[1] );
			if ( binding == null )
			{
				// With no binding for the level, one named by the level's full name is added as a
				// JavaScript dimension expression, replacing any binding of that name.
				binding = level.getFullName( );
				addColumnBinding( binding, null, level.getDataType( ),
						ExpressionUtil.createJSDimensionExpression( names[0], names[1] ),
						null, null, null, null, true );
			}
			DACrosstabCell cell = wrap( levelView ).getCell( );
			// A data item is added only when the cell shows none, so a cell that already shows the
			// level keeps its content.
			if ( cell != null && cell.getAllDataItems( ).isEmpty( ) )
			{
				cell.addNewDataItem( binding );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Removes the level views whose full names are not listed.
	 * 
	 * @param removedLevels
	 *            receives the (plain) names of the removed levels
	 */
	public void removeExcludedLevels( List keptLevelNames, List removedLevels )
			throws DAExecutionException
	{
		try
		{
			// Walks from the last level so that removing level i does not shift levels not yet
			// checked.
			for ( int i = getLevelCount( ) - 1; i >= 0; i-- )
			{
				String name = getReportItem( ).getLevel( i ).getCubeLevelName( );
				if ( !keptLevelNames.contains( name ) )
				{
					getReportItem( ).removeLevel( i );
					// Inserting at the front keeps removedLevels in hierarchy order even though
					// levels are removed last to first.
					removedLevels.add( 0, CubeUtil.splitLevelName( name )[1] );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void removeLevels( List<LevelView> levelViews ) throws DAExecutionException
	{
		try
		{
			for ( LevelView levelView : levelViews )
			{
				DALevelView level = getLevelView( levelView.getLevelName( ) );
				if ( level != null )
				{
					// Levels not found are skipped; a failure partway leaves the earlier removals
					// in place.
					getReportItem( ).removeLevel( level.getFullLevelName( ) );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Sorts every level of the dimension by its own values, ascending, unless it is sorted
	 * already.
	 */
	public void applyDefaultSort( ) throws DAExecutionException
	{
		try
		{
			for ( int i = 0; i < getLevelCount( ); i++ )
			{
				LevelViewHandle level = getReportItem( ).getLevel( i );
				// A level with a sort direction or any sort element is left as it is.
				if ( level.getSortDirection( ) == null && !level.sortsIterator( ).hasNext( ) )
				{
					level.getModelHandle( ).setProperty( LevelViewHandle.SORT_DIRECTION_PROP, "asc" ); //$NON-NLS-1$
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	@Override
	public void loadColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		for ( int i = 0; i < getLevelCount( ); i++ )
		{
			// Levels without a cell contribute no names.
			DACrosstabCell cell = getLevelView( i ).getCell( );
			if ( cell != null )
			{
				cell.loadColumnBindingNames( names );
			}
		}
	}

	@Override
	public void loadNonRequiredColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		for ( int i = 0; i < getLevelCount( ); i++ )
		{
			DALevelView level = getLevelView( i );
			if ( level.getCell( ) != null )
			{
				level.getCell( ).loadNonRequiredColumnBindingNames( names );
			}
			// Sort and filter bindings are added for every level, including levels that have no
			// cell.
			level.loadSortAndFilterBindingNames( names );
		}
	}

	public List<IDALevelView> getLevelViews( )
	{
		// A new list each call, in level order, of wrappers sharing this view's crosstab.
		List<IDALevelView> levels = new ArrayList<IDALevelView>( );
		for ( int i = 0; i < getLevelCount( ); i++ )
		{
			levels.add( getLevelView( i ) );
		}
		return levels;
	}
}
