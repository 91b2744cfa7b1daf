/*
 * Wraps a crosstab level view and edits the report design around it: which level attributes its
 * cell shows, its sub totals and their corner cells, its sorts, its aggregation header and a
 * hidden text item. Attribute handling rests on getAttributeItems, which finds the cell's data
 * items whose binding refers, without aggregation, to exactly one dimension level that is this
 * level and names an attribute of it; getView, addLevelAttribute and setLevelAttributes all start
 * from that map. Sort edits first collect the sort elements from sortsIterator into a list and
 * only then drop them through drop. Design errors (SemanticException) reach callers as
 * DAExecutionException.
 */
package com.obvivio.da.model.crosstab.impl;

import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.LevelAttribute;
import com.obvivio.schemas.LevelAttributeList;
import com.obvivio.schemas.LevelView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.LevelAttributeHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SortElementHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A level view of a crosstab: the level's cell, its attributes, sub totals and sorts.
 */
public class DALevelView extends DACrosstabItem implements IDALevelView
{

	public DALevelView( ReportDesignHandle designHandle, LevelViewHandle handle )
	{
		super( designHandle, handle );
	}

	protected LevelViewHandle getReportItem( )
	{
		return (LevelViewHandle) super.getReportItem( );
	}

	public String getFullLevelName( )
	{
		return getReportItem( ).getCubeLevelName( );
	}

	public int getAxisType( )
	{
		return getReportItem( ).getAxisType( );
	}

	public LevelHandle getCubeLevel( )
	{
		return getReportItem( ).getCubeLevel( );
	}

	public boolean isInnerMost( )
	{
		return getReportItem( ).isInnerMost( );
	}

	public DACrosstabCell getCell( )
	{
		CrosstabCellHandle cell = getReportItem( ).getCell( );
		if ( cell == null )
		{
			return null;
		}
		// Each call builds a new wrapper and passes this view's crosstab on to it, so results are
		// not identical objects from call to call.
		DACrosstabCell daCell = new DACrosstabCell( designHandle, cell );
		daCell.setCrosstab( getCrosstab( ) );
		return daCell;
	}

	public LevelView getView( )
	{
		LevelView view = new LevelView( );
		// The full level name splits into dimension and level; index 1 is the level part, so
		// "Geo/City" gives "City".
		view.setLevelName( CubeUtil.splitLevelName( getFullLevelName( ) )[1] );
		LevelHandle level = getCubeLevel( );
		// An unresolved cube level leaves the data type null rather than failing.
		view.setDataType( level == null ? null : level.getDataType( ) );
		List<LevelAttribute> attributes = new ArrayList<LevelAttribute>( );
		// Attributes come in the order their data items appear in the cell, since
		// getAttributeItems returns a LinkedHashMap.
		for ( String name : getAttributeItems( ).keySet( ) )
		{
			LevelAttribute attribute = new LevelAttribute( );
			attribute.setName( name );
			LevelAttributeHandle handle = findAttribute( name );
			// An attribute shown in the cell but no longer found on the cube level gets a null
			// data type.
			attribute.setDataType( handle == null ? null : handle.getDataType( ) );
			attributes.add( attribute );
		}
		LevelAttributeList list = new LevelAttributeList( );
		list.setAttribute( attributes.toArray( new LevelAttribute[attributes.size( )] ) );
		view.setLevelAttributes( list );
		return view;
	}

	private LevelAttributeHandle findAttribute( String name )
	{
		LevelHandle level = getCubeLevel( );
		// With no cube level the loop runs over an empty iterator and the method returns null;
		// otherwise the first attribute whose name matches exactly wins.
		for ( Iterator it = level == null ? Collections.emptyIterator( )
				: level.attributesIterator( ); it.hasNext( ); )
		{
			LevelAttributeHandle attribute = (LevelAttributeHandle) it.next( );
			if ( attribute.getName( ).equals( name ) )
			{
				return attribute;
			}
		}
		return null;
	}

	/**
	 * The data items of the level's cell that show an attribute of the level, by attribute.
	 */
	private Map<String, DataItemHandle> getAttributeItems( )
	{
		// The LinkedHashMap keeps cell order; a second data item for the same attribute replaces
		// the first one's value but keeps the first one's position.
		Map<String, DataItemHandle> items = new LinkedHashMap<String, DataItemHandle>( );
		CrosstabCellHandle cell = getReportItem( ).getCell( );
		if ( cell == null )
		{
			return items;
		}
		for ( Object content : cell.getContents( ) )
		{
			if ( content instanceof DataItemHandle )
			{
				DAColumnBinding binding = getColumnBinding( ( (DataItemHandle) content ).getResultSetColumn( ) );
				// Data items without a resolvable binding are skipped.
				IDimLevel level = binding == null ? null : getDimLevel( binding );
				// Items showing the level value itself (no attribute name) or another level's
				// attribute are left out.
				if ( level != null && level.getAttrName( ) != null
						&& getFullLevelName( ).equals( CubeUtil.getFullLevelName( level.getDimensionName( ),
								level.getLevelName( ) ) ) )
				{
					items.put( level.getAttrName( ), (DataItemHandle) content );
				}
			}
		}
		return items;
	}

	static IDimLevel getDimLevel( DAColumnBinding binding )
	{
		try
		{
			Set<IDimLevel> levels = ExpressionUtil.getReferencedDimLevel( binding.getExpression( )
					.getStringExpression( ) );
			// Only a binding with no aggregate function whose expression names exactly one level
			// counts; an expression naming two levels gives null, as does one that fails to parse.
			return levels.size( ) == 1 && binding.getAggregateFunction( ) == null ? levels.iterator( )
					.next( ) : null;
		}
		catch ( BirtException e )
		{
			return null;
		}
	}

	/**
	 * Shows the given attributes of the level in its cell, adding the missing ones.
	 */
	public void addLevelAttribute( String[] names ) throws DAExecutionException
	{
		Map<String, DataItemHandle> items = getAttributeItems( );
		String[] parts = CubeUtil.splitLevelName( getFullLevelName( ) );
		for ( String name : names )
		{
			LevelAttributeHandle attribute = findAttribute( name );
			// A name is skipped when its data item is already shown, when the cube level has no
			// such attribute, or when the view has no cell.
			if ( items.containsKey( name ) || attribute == null || getCell( ) == null )
			{
				continue;
			}
			// The binding is named after the level and attribute, so level "Geo/City" with
			// attribute "Zip" gives "Geo/City/Zip", and the expression is built from dimension,
			// level and attribute name.
			String bindingName = getFullLevelName( ) + "/" + name; //$NON-NLS-1$
			addColumnBinding( bindingName, null, attribute.getDataType( ),
					ExpressionUtil.createJSDimensionExpression( parts[0], parts[1], name ),
					null, null, null, null, true );
			// The new data item shows the binding just added, which must exist before the item
			// refers to it.
			getCell( ).addNewDataItem( bindingName );
		}
	}

	/**
	 * Shows exactly the given attributes (none for null).
	 * 
	 * @return true if the cell changed
	 */
	public boolean setLevelAttributes( LevelAttribute[] attributes )
			throws DAExecutionException
	{
		List<String> names = new ArrayList<String>( );
		// A null array is read as empty, so every attribute item in the cell is dropped.
		for ( LevelAttribute attribute : attributes == null ? new LevelAttribute[0] : attributes )
		{
			names.add( attribute.getName( ) );
		}
		Map<String, DataItemHandle> items = getAttributeItems( );
		boolean changed = false;
		try
		{
			// Unwanted items are dropped before new ones are added, working from the snapshot
			// taken above.
			for ( Map.Entry<String, DataItemHandle> item : items.entrySet( ) )
			{
				if ( !names.contains( item.getKey( ) ) )
				{
					item.getValue( ).drop( );
					changed = true;
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
		// Only names not already shown remain; the result counts each of them as a change,
		// including names addLevelAttribute then skips.
		names.removeAll( items.keySet( ) );
		addLevelAttribute( names.toArray( new String[names.size( )] ) );
		return changed || !names.isEmpty( );
	}

	public void addSubTotal( List<MeasureViewHandle> measures, List<String> functions )
			throws DAExecutionException
	{
		try
		{
			getReportItem( ).addSubTotal( measures, functions );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void removeSubTotal( ) throws DAExecutionException
	{
		try
		{
			getReportItem( ).removeSubTotal( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * @param measureIndexes
	 *            indexes of the measures whose sub total on this level is removed
	 */
	public void removeSubTotal( List<Integer> measureIndexes )
			throws DAExecutionException
	{
		// The caller's list is copied and sorted highest index first, so [0, 2] removes the sub
		// total of measure 2 before that of measure 0.
		List<Integer> indexes = new ArrayList<Integer>( measureIndexes );
		Collections.sort( indexes, Collections.reverseOrder( ) );
		try
		{
			for ( Integer index : indexes )
			{
				getReportItem( ).removeSubTotal( index );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The cell of a measure's sub total on this level (against the inner-most level of the other
	 * axis), null if there is none.
	 */
	public DAAggregationCell getSubTotalAggregationCell( MeasureViewHandle measure )
	{
		// The innermost level of the other axis is null when that axis has no levels.
		LevelViewHandle opposite = CrosstabModelUtil.getInnerMostLevel( getReportItem( ).getCrosstab( ),
				CrosstabModelUtil.getOppositeAxisType( getAxisType( ) ) );
		String oppositeName = opposite == null ? null : opposite.getCubeLevelName( );
		// The lookup takes row dimension, row level, column dimension, column level; this level
		// fills the row slot on the row axis and the column slot otherwise.
		AggregationCellHandle cell = getAxisType( ) == ICrosstabConstants.ROW_AXIS_TYPE ? measure.getAggregationCell( null,
				getFullLevelName( ), null, oppositeName )
				: measure.getAggregationCell( null, oppositeName, null, getFullLevelName( ) );
		return cell == null ? null : new DAAggregationCell( designHandle, cell );
	}

	/**
	 * Makes the cells where this level's sub total meets a total of the other axis compute the
	 * measure as the sub total cell does.
	 */
	public void syncCornerSubTotalAggrCellBindingExpr( MeasureViewHandle measure )
			throws DAExecutionException
	{
		// Without a sub total cell that has a binding there is no expression to copy.
		DAAggregationCell subTotal = getSubTotalAggregationCell( measure );
		DAColumnBinding source = subTotal == null ? null : subTotal.getColumnBinding( );
		if ( source == null )
		{
			return;
		}
		int opposite = CrosstabModelUtil.getOppositeAxisType( getAxisType( ) );
		LevelViewHandle inner = CrosstabModelUtil.getInnerMostLevel( getReportItem( ).getCrosstab( ),
				opposite );
		String innerName = inner == null ? null : inner.getCubeLevelName( );
		for ( DAAggregationCell cell : getSubTotalAggregationCells( measure ) )
		{
			String otherLevel = cell.getLevelName( opposite );
			DAColumnBinding binding = cell.getColumnBinding( );
			// Every sub total cell of this level except the one against the other axis' innermost
			// level is updated; with innermost "Time/Month", cells against "Time/Year" or against
			// no level (grand total) take the source expression.
			if ( binding != null && ( otherLevel == null ? innerName != null : !otherLevel.equals( innerName ) ) )
			{
				// Both the expression text and its type are copied from the sub total cell's
				// binding.
				binding.setExpression( source.getExpression( ).getStringExpression( ),
						source.getExpression( ).getType( ), null );
			}
		}
	}

	private List<DAAggregationCell> getSubTotalAggregationCells( MeasureViewHandle measure )
	{
		List<DAAggregationCell> cells = new ArrayList<DAAggregationCell>( );
		for ( int i = 0; i < measure.getAggregationCount( ); i++ )
		{
			AggregationCellHandle cell = measure.getAggregationCell( i );
			// The match is on this axis only, so the list includes the plain sub total cell as
			// well as the corner cells.
			if ( getFullLevelName( ).equals( cell.getLevelName( getAxisType( ) ) ) )
			{
				cells.add( new DAAggregationCell( designHandle, cell ) );
			}
		}
		return cells;
	}

	/**
	 * The aggregation cells of all measures that total on this level.
	 */
	public Collection<DAAggregationCell> getSubTotalAggregationCells( )
	{
		List<DAAggregationCell> cells = new ArrayList<DAAggregationCell>( );
		for ( MeasureViewHandle measure : getReportItem( ).getCrosstab( ).getAllMeasures( ) )
		{
			cells.addAll( getSubTotalAggregationCells( measure ) );
		}
		return cells;
	}

	/**
	 * The level's sort: by a key, or else by the level's own values; null if unsorted.
	 */
	public CrosstabSorter getSorter( )
	{
		CrosstabSorter sorter = new CrosstabSorter( );
		sorter.setLevelName( getFullLevelName( ) );
		// Only the first sort element is read; any further ones are not reflected in the result.
		Iterator sorts = getReportItem( ).sortsIterator( );
		if ( sorts.hasNext( ) )
		{
			SortElementHandle sort = (SortElementHandle) sorts.next( );
			sorter.setKey( sort.getKey( ) );
			sorter.setDirection( sort.getDirection( ) );
			return sorter;
		}
		// With no sort element the view's own sort direction property decides, and no direction
		// means the level is unsorted, giving null.
		sorter.setDirection( getReportItem( ).getSortDirection( ) );
		return sorter.getDirection( ) == null ? null : sorter;
	}

	/**
	 * Sorts the level: by the sorter's key (an expression), or by the level's own values when
	 * it has none.
	 */
	public void applySorter( CrosstabSorter sorter ) throws DAExecutionException
	{
		// Sorts are gathered first and dropped afterwards so the iterator is not walked while its
		// elements are removed.
		List<SortElementHandle> old = new ArrayList<SortElementHandle>( );
		for ( Iterator it = getReportItem( ).sortsIterator( ); it.hasNext( ); )
		{
			old.add( (SortElementHandle) it.next( ) );
		}
		drop( old );
		try
		{
			// the runtime sorts by sort elements only: without a key, one on the level's own values
			String[] parts = CubeUtil.splitLevelName( getFullLevelName( ) );
			SortElementHandle sort = designHandle.getElementFactory( ).newSortElement( );
			// Without a key, level "Geo/City" sorts on the dimension expression built from "Geo"
			// and "City".
			sort.setKey( sorter.getKey( ) != null ? sorter.getKey( )
					: ExpressionUtil.createJSDimensionExpression( parts[0], parts[1] ) );
			sort.setDirection( sorter.getDirection( ) );
			// The new element goes into the level view's sort list, replacing all the ones dropped
			// above.
			designElementHandle.add( LevelViewHandle.SORT_PROP, sort );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void clearAggregationHeader( ) throws DAExecutionException
	{
		try
		{
			// The header is removed only when one exists, so calling this twice does nothing the
			// second time.
			if ( getReportItem( ).getAggregationHeader( ) != null )
			{
				getReportItem( ).removeAggregationHeader( );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Drops the sorts whose key uses one of the given bindings.
	 */
	public void clearSortByKeyBindings( Set<String> bindingNames )
			throws DAExecutionException
	{
		List<SortElementHandle> dropped = new ArrayList<SortElementHandle>( );
		for ( Iterator it = getReportItem( ).sortsIterator( ); it.hasNext( ); )
		{
			SortElementHandle sort = (SortElementHandle) it.next( );
			// A sort is dropped if its key uses any of the given binding names; keys using none
			// are kept.
			if ( !Collections.disjoint( getBindingNames( sort.getKey( ) ), bindingNames ) )
			{
				dropped.add( sort );
			}
		}
		drop( dropped );
	}

	/**
	 * Drops the sorts whose key uses a binding the crosstab no longer has or a level not among
	 * the given ones.
	 */
	public void verifySorts( Set<String> levelNames ) throws DAExecutionException
	{
		Set<String> bindings = getAvailableBindingMap( ).keySet( );
		List<SortElementHandle> dropped = new ArrayList<SortElementHandle>( );
		for ( Iterator it = getReportItem( ).sortsIterator( ); it.hasNext( ); )
		{
			SortElementHandle sort = (SortElementHandle) it.next( );
			// A key first has to use only binding names present in the available binding map.
			boolean valid = bindings.containsAll( getBindingNames( sort.getKey( ) ) );
			try
			{
				// Every level the key refers to must be among the given full level names; a key
				// referring to no level passes this check, and a key that fails to parse is
				// dropped.
				for ( IDimLevel level : ExpressionUtil.getReferencedDimLevel( sort.getKey( ) ) )
				{
					valid &= levelNames.contains( CubeUtil.getFullLevelName( level.getDimensionName( ),
							level.getLevelName( ) ) );
				}
			}
			catch ( BirtException e )
			{
				valid = false;
			}
			if ( !valid )
			{
				dropped.add( sort );
			}
		}
		drop( dropped );
	}

	/**
	 * Elements are dropped in list order; a failure stops the loop, leaving the earlier ones
	 * already dropped.
	 */
	private static void drop( List<? extends DesignElementHandle> elements )
			throws DAExecutionException
	{
		try
		{
			for ( DesignElementHandle element : elements )
			{
				element.drop( );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * A level view whose cell shows no value of the level and has no hidden text keeping the
	 * level's binding: its members cannot be read from the report.
	 */
	public boolean isBadLevelView( )
	{
		// The check applies only when the crosstab asks for it, and a view without a cell is never
		// reported.
		DACrosstabCell cell = getCell( );
		return getCrosstab( ).isNeedCheckLevelView( ) && cell != null
				&& cell.getKeyItemType( ) != DACrosstabUtil.DATAITM_TYPE_LEVEL
				&& !cell.hasHiddenTextItem( );
	}

	/**
	 * Adds to the level's cell a hidden text that shows the level's binding.
	 */
	public void addHiddenTextItem( ) throws DAExecutionException
	{
		DACrosstabCell cell = getCell( );
		if ( cell == null )
		{
			return;
		}
		String[] parts = CubeUtil.splitLevelName( getFullLevelName( ) );
		String binding = getFullLevelName( );
		// A binding named after the full level name is reused if present; otherwise one is added
		// with the level's data type and a plain dimension expression.
		if ( getColumnBinding( binding ) == null )
		{
			LevelHandle level = getCubeLevel( );
			addColumnBinding( binding, null, level == null ? null : level.getDataType( ),
					ExpressionUtil.createJSDimensionExpression( parts[0], parts[1] ),
					null, null, null, null, false );
		}
		// The text is added to the cell and its id is recorded on the cell's element, so the item
		// can be found again by id.
		TextItemHandle text = DACrosstabUtil.createHiddenTextItem( designHandle, binding );
		cell.addContent( text );
		DACrosstabUtil.setHiddenTextItemId( cell.getElementHandle( ), text.getID( ) );
	}

	/**
	 * Collects the bindings used by the level's sort keys and filters.
	 */
	void loadSortAndFilterBindingNames( Set<String> names )
	{
		// Names are added to the caller's set, from sort keys first and then from filter
		// expressions.
		for ( Iterator it = getReportItem( ).sortsIterator( ); it.hasNext( ); )
		{
			names.addAll( getBindingNames( ( (SortElementHandle) it.next( ) ).getKey( ) ) );
		}
		for ( Iterator it = getReportItem( ).filtersIterator( ); it.hasNext( ); )
		{
			names.addAll( getBindingNames( ( (FilterConditionElementHandle) it.next( ) ).getExpr( ) ) );
		}
	}

	public void setAggregationHeaderLocation( String location )
			throws DAExecutionException
	{
		try
		{
			getReportItem( ).setAggregationHeaderLocation( location );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
