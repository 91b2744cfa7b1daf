/*
 * Wraps a crosstab item's handle as a model element whose column-binding methods all act on the
 * bindings of the crosstab that holds it, whichever item they are called on. Each constructor
 * passes the item's model handle to the base element. getCrosstab builds the crosstab wrapper
 * lazily and caches it, and setCrosstab lets a caller that already has one share it. getContainer
 * and the binding getters build new wrappers on every call. copyStyle, verify and the binding
 * methods turn model exceptions into DAExecutionException.
 */
package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstabItem;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADesignElement;
import com.obvivio.da.model.impl.DAFontHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.item.crosstab.core.de.AbstractCrosstabItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.elements.structures.AggregationArgument;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.metadata.PropertyType;

/**
 * An item of a crosstab (the crosstab, a view or a cell), held as its extended item. Column
 * bindings always belong to the crosstab.
 */
public abstract class DACrosstabItem extends DADesignElement implements
		IDACrosstabItem
{

	/**
	 * Property names copyStyle reads from the source element and writes to the target, in this
	 * order.
	 */
	private static final String[] STYLE_PROPS = {
			"style", "fontFamily", "fontSize", "fontWeight", "fontStyle", "color", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"backgroundColor", "textUnderline", "textLineThrough", "textAlign", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"verticalAlign", "borderTopStyle", "borderTopWidth", "borderTopColor", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"borderBottomStyle", "borderBottomWidth", "borderBottomColor", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"borderLeftStyle", "borderLeftWidth", "borderLeftColor", "borderRightStyle", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"borderRightWidth", "borderRightColor", "paddingTop", "paddingBottom", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"paddingLeft", "paddingRight"}; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The crosstab-level handle; the base element keeps its model handle as designElementHandle.
	 */
	private final AbstractCrosstabItemHandle reportItem;

	/**
	 * Cached wrapper of the containing crosstab, built on first use by getCrosstab or set from
	 * outside.
	 */
	private DACrosstab crosstab;

	protected DACrosstabItem( ReportDesignHandle designHandle,
			AbstractCrosstabItemHandle item )
	{
		super( designHandle, item.getModelHandle( ) );
		this.reportItem = item;
	}

	protected DACrosstabItem( ReportDesignHandle designHandle,
			ExtendedItemHandle handle )
	{
		// Resolves the crosstab item behind the extended item through CrosstabUtil and casts it to
		// the abstract item type.
		this( designHandle, (AbstractCrosstabItemHandle) CrosstabUtil.getReportItem( handle ) );
	}

	protected AbstractCrosstabItemHandle getReportItem( )
	{
		return reportItem;
	}

	public ExtendedItemHandle getElementHandle( )
	{
		return (ExtendedItemHandle) designElementHandle;
	}

	public ReportDesignHandle getDesignHandle( )
	{
		return designHandle;
	}

	public String getIid( )
	{
		return String.valueOf( designElementHandle.getID( ) );
	}

	public String getFilterPropName( )
	{
		return "filter"; //$NON-NLS-1$
	}

	public DACrosstab getCrosstab( )
	{
		// A crosstab is its own crosstab, so it never builds or caches a second wrapper of itself.
		if ( this instanceof DACrosstab )
		{
			return (DACrosstab) this;
		}
		// Built once and reused, so later calls return the same instance unless setCrosstab
		// replaces it.
		if ( crosstab == null )
		{
			crosstab = new DACrosstab( designHandle, reportItem.getCrosstab( ) );
		}
		return crosstab;
	}

	public void setCrosstab( DACrosstab crosstab )
	{
		this.crosstab = crosstab;
	}

	/**
	 * The model object of the crosstab item that contains this one, null if it has none.
	 */
	public Object getContainer( ) throws DAExecutionException
	{
		// The checks below map each container handle type to its wrapper; any other kind of
		// container, or none, gives null.
		AbstractCrosstabItemHandle container = reportItem.getContainer( );
		if ( container instanceof CrosstabReportItemHandle )
		{
			return new DACrosstab( designHandle, (CrosstabReportItemHandle) container );
		}
		if ( container instanceof LevelViewHandle )
		{
			return new DALevelView( designHandle, (LevelViewHandle) container );
		}
		if ( container instanceof MeasureViewHandle )
		{
			return new DAMeasureView( designHandle, (MeasureViewHandle) container );
		}
		if ( container instanceof DimensionViewHandle )
		{
			return new DADimensionView( designHandle, (DimensionViewHandle) container );
		}
		return null;
	}

	/**
	 * Checks the item as the crosstab model validates it; the first error fails.
	 */
	@Override
	public void verify( ) throws DAExecutionException
	{
		// Only the first error becomes the exception's cause; it is cast to Exception, so each
		// entry the model returns is treated as one.
		List errors = reportItem.validate( );
		if ( !errors.isEmpty( ) )
		{
			throw new DAExecutionException( (Exception) errors.get( 0 ) );
		}
	}

	public static DACrosstabCell createItem( ReportDesignHandle designHandle,
			CrosstabCellHandle cell ) throws DAExecutionException
	{
		return DACrosstabCell.createCell( designHandle, cell );
	}

	public DAFontHelper getFontHelper( )
	{
		return new DAFontHelper( designElementHandle );
	}

	/**
	 * Copies the style properties set on one element to another.
	 */
	public void copyStyle( DesignElementHandle from, DesignElementHandle to )
			throws DAExecutionException
	{
		try
		{
			for ( String prop : STYLE_PROPS )
			{
				// Properties with no value from getLocalValue are skipped, and so are properties
				// the target's definition does not have.
				Object value = getLocalValue( from, prop );
				if ( value != null && to.getPropertyDefn( prop ) != null )
				{
					// A SemanticException stops the loop here, and properties already copied stay
					// on the target.
					to.setProperty( prop, value );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void setCurrentView( DesignElementHandle view ) throws DAExecutionException
	{
		try
		{
			getElementHandle( ).setCurrentView( view );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	protected void createUserPropertyDefn( String name, PropertyType type )
			throws DAExecutionException
	{
		UserPropertyDefn defn = new UserPropertyDefn( );
		defn.setName( name );
		defn.setType( type );
		try
		{
			designElementHandle.addUserPropertyDefn( defn );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	private ReportItemHandle getBindingHolder( )
	{
		// Every binding lookup and addition goes through the crosstab's own handle, so cells and
		// views share one set of bindings.
		return (ReportItemHandle) reportItem.getCrosstabHandle( );
	}

	/**
	 * The column bindings of the crosstab.
	 */
	public List<DAColumnBinding> getAvailableBindings( )
	{
		// A new list of new wrappers each time, in the order the crosstab's iterator gives.
		List<DAColumnBinding> list = new ArrayList<DAColumnBinding>( );
		for ( Iterator it = getBindingHolder( ).columnBindingsIterator( ); it.hasNext( ); )
		{
			list.add( new DAColumnBinding( (ComputedColumnHandle) it.next( ) ) );
		}
		return list;
	}

	public Map<String, DAColumnBinding> getAvailableBindingMap( )
	{
		// Keyed by binding name in list order; a later binding with a name already present
		// replaces the earlier entry.
		Map<String, DAColumnBinding> map = new LinkedHashMap<String, DAColumnBinding>( );
		for ( DAColumnBinding binding : getAvailableBindings( ) )
		{
			map.put( binding.getName( ), binding );
		}
		return map;
	}

	public DAColumnBinding getColumnBinding( String name )
	{
		ComputedColumnHandle handle = getComputedColumnHandle( name );
		return handle == null ? null : new DAColumnBinding( handle );
	}

	public ComputedColumnHandle getComputedColumnHandle( String name )
	{
		// A null name gives null without a lookup.
		return name == null ? null : getBindingHolder( ).findColumnBinding( name );
	}

	public ComputedColumnHandle addColumnBinding( String name,
			String displayName, String dataType, String expression,
			String expressionType, String aggregateFunction,
			String[] aggregateOns, String filter, boolean replace )
			throws DAExecutionException
	{
		// Fills the longer overload with no aggregation arguments and no calculation, time
		// dimension or reference date.
		return addColumnBinding( name, displayName, dataType, expression,
				expressionType, aggregateFunction, aggregateOns, null, filter,
				null, null, null, null, null, replace );
	}

	/**
	 * Adds a column binding to the crosstab.
	 * 
	 * @param expressionType
	 *            "javascript" (for null) or "bre"
	 * @param replace
	 *            true to drop a binding of the same name first
	 */
	public ComputedColumnHandle addColumnBinding( String name,
			Object displayName, String dataType, String expression,
			String expressionType, String aggregateFunction,
			String[] aggregateOns, Map<String, String> arguments,
			String filter, Object calculationType, Object calculationArguments,
			String timeDimension, Object refDateType, Object refDateValue,
			boolean replace ) throws DAExecutionException
	{
		ReportItemHandle holder = getBindingHolder( );
		ComputedColumn column = StructureFactory.newComputedColumn( holder, name );
		// displayName is declared as Object but cast to String, so any other runtime type fails
		// here.
		column.setDisplayName( (String) displayName );
		column.setDataType( dataType );
		column.setExpressionProperty( ComputedColumn.EXPRESSION_MEMBER,
				new Expression( expression, expressionType == null ? "javascript" : expressionType ) ); //$NON-NLS-1$
		column.setAggregateFunction( aggregateFunction );
		if ( aggregateOns != null )
		{
			// Null entries in aggregateOns are skipped, so a null inside the array adds nothing.
			for ( String aggregateOn : aggregateOns )
			{
				if ( aggregateOn != null )
				{
					column.addAggregateOn( aggregateOn );
				}
			}
		}
		if ( arguments != null )
		{
			for ( Map.Entry<String, String> entry : arguments.entrySet( ) )
			{
				AggregationArgument argument = StructureFactory.createAggregationArgument( );
				argument.setName( entry.getKey( ) );
				argument.setValue( entry.getValue( ) );
				column.addArgument( argument );
			}
		}
		column.setFilterExpression( filter );
		// The time dimension and reference date type are set only with a calculation type; without
		// one they are ignored.
		if ( calculationType != null )
		{
			column.setCalculationType( calculationType.toString( ) );
			column.setTimeDimension( timeDimension );
			column.setReferenceDateType( refDateType == null ? null : refDateType.toString( ) );
		}
		try
		{
			// With replace, an existing binding of the same name is dropped before the new one is
			// added, so the name is reused.
			if ( replace && holder.findColumnBinding( name ) != null )
			{
				holder.findColumnBinding( name ).drop( );
			}
			return holder.addColumnBinding( column, true );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
