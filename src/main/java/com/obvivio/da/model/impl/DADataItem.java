/*
 * Wraps a BIRT data item and ties it to the column binding it displays, found by the item's
 * result-set column name on the item or on the nearest container that declares it. Formats are
 * read and written by format property name, chosen from the binding's data type when no type is
 * given. An empty-cell value is kept as an "is-null" map rule on the item's own data expression,
 * and removal finds rules by that same operator and expression, so both sides must build the
 * expression the same way. A copied hyperlink is flagged by a boolean user property, and
 * clearDefaultAction only drops actions that carry that flag.
 */
package com.obvivio.da.model.impl;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.datatype.FormatConverter;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.schemas.Format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.StructureHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.elements.structures.Action;
import org.eclipse.birt.report.model.api.elements.structures.FormatValue;
import org.eclipse.birt.report.model.api.elements.structures.MapRule;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;

/**
 * A data item: shows the value of a column binding of its own or of a container.
 */
public class DADataItem extends DADesignElement implements IDADataItem
{

	public DADataItem( ReportDesignHandle designHandle, DataItemHandle handle )
	{
		super( designHandle, handle );
	}

	public DataItemHandle handle( )
	{
		// The cast holds because the constructor only accepts a DataItemHandle and stores it in
		// the inherited field.
		return (DataItemHandle) designElementHandle;
	}

	public String getResultSetColumn( )
	{
		return handle( ).getResultSetColumn( );
	}

	public void setResultSetColumn( String column ) throws DAExecutionException
	{
		try
		{
			handle( ).setResultSetColumn( column );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The binding the data item shows, looked up on the item and then on its containers; null
	 * if none has it.
	 */
	public DAColumnBinding getColumnBinding( )
	{
		String column = getResultSetColumn( );
		if ( column == null )
		{
			return null;
		}
		// The walk starts at the item itself, so a binding on the item shadows one of the same
		// name on a table or crosstab that holds it; the first report item with the name wins, and
		// containers that are not report items are skipped.
		for ( DesignElementHandle h = designElementHandle; h != null; h = h.getContainer( ) )
		{
			if ( h instanceof ReportItemHandle )
			{
				ComputedColumnHandle binding = ( (ReportItemHandle) h ).findColumnBinding( column );
				if ( binding != null )
				{
					return new DAColumnBinding( binding );
				}
			}
		}
		return null;
	}

	public String getJSDataExpression( )
	{
		// This expression doubles as the test expression of the empty-cell map rule and as the key
		// used to find that rule again.
		return ExpressionUtil.createJSDataExpression( getResultSetColumn( ) );
	}

	/**
	 * The format that applies to the data type of the item's binding.
	 */
	public Format getFormat( IDACube cube )
	{
		DAColumnBinding binding = getColumnBinding( );
		// A missing binding, or a data type without a matching format property, leaves formatType
		// null and the item reports no format; passing the cube lets an "any" binding take its
		// type from the cube's measure or level.
		String formatType = binding == null ? null
				: FormatConverter.toFormatType( binding.getDataType( cube ) );
		if ( formatType == null )
		{
			return null;
		}
		// A value that is not a FormatValue, including an unset one, gives null.
		Object value = designElementHandle.getPropertyHandle( formatType ).getValue( );
		return value instanceof FormatValue ? FormatConverter.toFormat( formatType,
				(FormatValue) value ) : null;
	}

	/**
	 * @param formatType
	 *            the format property to set, e.g. "numberFormat"; null sets nothing
	 */
	public void setFormat( String formatType, FormatValue value )
			throws DAExecutionException
	{
		// If either argument is null nothing happens, so callers can pass a converter's null
		// result straight through.
		if ( formatType == null || value == null )
		{
			return;
		}
		// Only category, pattern and locale are carried into a fresh structure, so the caller's
		// FormatValue is not itself attached to this element's property.
		FormatValue copy = new FormatValue( );
		copy.setCategory( value.getCategory( ) );
		copy.setPattern( value.getPattern( ) );
		copy.setLocale( value.getLocale( ) );
		try
		{
			designElementHandle.getPropertyHandle( formatType ).setValue( copy );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Sets a format; one without a type formats the data type of the item's binding.
	 */
	public void setFormat( Format format ) throws DAExecutionException
	{
		if ( format == null )
		{
			return;
		}
		String formatType = FormatConverter.toFormatType( format );
		// Without an explicit type, the binding's own data type decides; a null cube means an
		// "any" type is not resolved from a cube, so such a binding may still give no format type,
		// and then nothing is set.
		if ( formatType == null && getColumnBinding( ) != null )
		{
			formatType = FormatConverter.toFormatType( getColumnBinding( ).getDataType( null ) );
		}
		setFormat( formatType, FormatConverter.toFormatValue( format ) );
	}

	/**
	 * Shows the given text where the item's value is null.
	 */
	public void applyEmptyCellValueMapRule( String emptyCellValue )
			throws DAExecutionException
	{
		// A null text adds nothing; each call appends another rule rather than replacing an
		// earlier one.
		if ( emptyCellValue == null )
		{
			return;
		}
		MapRule rule = new MapRule( );
		// The test is the item's own data expression, which removeEmptyCellValueMapRule compares
		// against to find this rule again.
		rule.setTestExpression( getJSDataExpression( ) );
		rule.setOperator( "is-null" ); //$NON-NLS-1$
		rule.setDisplay( emptyCellValue );
		try
		{
			designElementHandle.getPropertyHandle( "mapRules" ).addItem( rule ); //$NON-NLS-1$
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void removeEmptyCellValueMapRule( ) throws DAExecutionException
	{
		PropertyHandle rules = designElementHandle.getPropertyHandle( "mapRules" ); //$NON-NLS-1$
		// Matching rules are gathered first and removed in one call after the loop, so the
		// property's list is not changed while it is being iterated.
		List<Object> dropped = new ArrayList<Object>( );
		for ( Iterator it = rules.iterator( ); it.hasNext( ); )
		{
			StructureHandle rule = (StructureHandle) it.next( );
			// Only rules with the "is-null" operator and exactly the item's current data
			// expression match; once setResultSetColumn changes the column, rules made for the old
			// column no longer match.
			if ( "is-null".equals( rule.getProperty( MapRule.OPERATOR_MEMBER ) ) //$NON-NLS-1$
					&& getJSDataExpression( ).equals( rule.getProperty( MapRule.TEST_EXPR_MEMBER ) ) )
			{
				dropped.add( rule.getStructure( ) );
			}
		}
		try
		{
			rules.removeItems( dropped );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Gives the item a copy of the action, marked as a default hyperlink.
	 */
	public void copyAction( ActionHandle action ) throws DAExecutionException
	{
		try
		{
			// The action structure is copied, so the item does not share one structure with the
			// source's action.
			handle( ).setAction( (Action) action.getStructure( ).copy( ) );
			// The boolean user property is declared once per item; later calls only set its value
			// to true again.
			if ( handle( ).getUserPropertyDefnHandle( IDAConstants.PROPERTY_NAME_FROM_DEFAULT_HYPERLINK ) == null )
			{
				UserPropertyDefn defn = new UserPropertyDefn( );
				defn.setName( IDAConstants.PROPERTY_NAME_FROM_DEFAULT_HYPERLINK );
				defn.setType( new BooleanPropertyType( ) );
				handle( ).addUserPropertyDefn( defn );
			}
			handle( ).setProperty( IDAConstants.PROPERTY_NAME_FROM_DEFAULT_HYPERLINK, Boolean.TRUE );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Drops the item's action if it is a copied default hyperlink.
	 */
	public void clearDefaultAction( ) throws DAExecutionException
	{
		// Anything other than Boolean TRUE, including an unset property, means the action was not
		// set by copyAction, and it is left alone.
		if ( !Boolean.TRUE.equals( handle( ).getProperty( IDAConstants.PROPERTY_NAME_FROM_DEFAULT_HYPERLINK ) ) )
		{
			return;
		}
		try
		{
			handle( ).clearProperty( DataItemHandle.ACTION_PROP );
			// Dropping the definition after clearing the action returns the item to its state
			// before copyAction.
			handle( ).dropUserPropertyDefn( IDAConstants.PROPERTY_NAME_FROM_DEFAULT_HYPERLINK );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
