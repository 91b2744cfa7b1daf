/*
 * Base wrapper that pairs a report design with one of its elements, with a factory that picks the
 * data item or crosstab subclass. It reads and writes the eight font-related style properties in a
 * fixed order shared by FONT_PROPS and the Font bean, and it replaces or prunes highlight rules.
 * It collects the names of the column bindings an element refers to, split into those it displays
 * and those that only its rules, visibility and hyperlink use. Binding names are pulled from
 * JavaScript expressions by the BIRT expression utility, and from text content by first cutting
 * out each VALUE-OF block. Equality is by the underlying design element.
 */
package com.obvivio.da.model.impl;

import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAFormatRule;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.schemas.Font;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.StructureHandle;
import org.eclipse.birt.report.model.api.TextDataHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.HighlightRule;

/**
 * An element of the report design as the analysis model sees it: its style, conditional formats
 * and the column bindings it uses.
 */
public class DADesignElement
{

	/**
	 * The order of these names must match the index order that getFont and setFont use for the
	 * Font fields; index 5 is the background colour, which getFont never takes from the helper.
	 */
	static final String[] FONT_PROPS = {
			"fontFamily", "fontSize", "fontWeight", "fontStyle", "color", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"backgroundColor", "textUnderline", "textLineThrough"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The match is non-greedy and uses DOTALL, so each VALUE-OF block, even one spanning lines, is
	 * captured on its own; group 1 is the expression between the tags.
	 */
	private static final Pattern VALUE_OF = Pattern.compile( "<VALUE-OF[^>]*>(.*?)</VALUE-OF>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	protected ReportDesignHandle designHandle;

	protected DesignElementHandle designElementHandle;

	public DADesignElement( ReportDesignHandle designHandle,
			DesignElementHandle designElementHandle )
	{
		this.designHandle = designHandle;
		this.designElementHandle = designElementHandle;
	}

	/**
	 * The model object for an element: a data item, a crosstab or a plain element.
	 */
	public static DADesignElement createDesignElement(
			ReportDesignHandle designHandle, DesignElementHandle handle )
	{
		// Data items are checked first; an extended item becomes a crosstab only when its report
		// item is a crosstab, and otherwise it falls back to the plain wrapper, as every other
		// element does.
		if ( handle instanceof DataItemHandle )
		{
			return new DADataItem( designHandle, (DataItemHandle) handle );
		}
		if ( handle instanceof ExtendedItemHandle
				&& CrosstabUtil.getReportItem( handle ) instanceof CrosstabReportItemHandle )
		{
			return new DACrosstab( designHandle,
					(CrosstabReportItemHandle) CrosstabUtil.getReportItem( handle ) );
		}
		return new DADesignElement( designHandle, handle );
	}

	public DesignElementHandle getElementHandle( )
	{
		return designElementHandle;
	}

	public Long getId( )
	{
		return Long.valueOf( designElementHandle.getID( ) );
	}

	/**
	 * @param inherit
	 *            true to take values the element does not set from the helper
	 */
	public Font getFont( boolean inherit, DAFontHelper helper )
	{
		String[] values = new String[FONT_PROPS.length];
		for ( int i = 0; i < FONT_PROPS.length; i++ )
		{
			// With inherit, only the element's local value is read, so unset properties fall
			// through to the helper; without it, getProperty gives the model's effective value and
			// the helper is not used.
			Object value = inherit ? getLocalValue( designElementHandle, FONT_PROPS[i] )
					: designElementHandle.getProperty( FONT_PROPS[i] );
			// Example: with inherit and no local fontSize, the helper's style for "fontSize" is
			// used; a missing backgroundColor stays null, and a null helper leaves every unset
			// value null.
			values[i] = value != null ? value.toString( ) : inherit
					&& helper != null && !"backgroundColor".equals( FONT_PROPS[i] ) ? helper.getFontStyle( FONT_PROPS[i] ) //$NON-NLS-1$
					: null;
		}
		Font font = new Font( );
		font.setFontFamily( values[0] );
		font.setSize( values[1] );
		font.setWeight( values[2] );
		font.setStyle( values[3] );
		font.setColor( values[4] );
		font.setBackgroundColor( values[5] );
		font.setTextUnderline( values[6] );
		font.setTextLineThrough( values[7] );
		return font;
	}

	/**
	 * The value of a property set on the element itself, null if it is not set there.
	 */
	protected static Object getLocalValue( DesignElementHandle handle, String prop )
	{
		// The local property is checked on the underlying element within this handle's module, and
		// only then is the value read through the handle.
		return handle.getElement( ).getLocalProperty( handle.getModule( ), prop ) == null ? null
				: handle.getProperty( prop );
	}

	public void setFont( Font font ) throws DAExecutionException
	{
		// The array order matches FONT_PROPS, so values[i] is written to FONT_PROPS[i].
		String[] values = {
				font.getFontFamily( ), font.getSize( ), font.getWeight( ),
				font.getStyle( ), font.getColor( ), font.getBackgroundColor( ),
				font.getTextUnderline( ), font.getTextLineThrough( )};
		try
		{
			for ( int i = 0; i < FONT_PROPS.length; i++ )
			{
				// Null fields keep the element's current value, so a partial Font changes only
				// what it sets and cannot clear a property; a failure partway leaves the earlier
				// properties already set.
				if ( values[i] != null )
				{
					designElementHandle.setProperty( FONT_PROPS[i], values[i] );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public void setAlignment( String alignment ) throws DAExecutionException
	{
		try
		{
			designElementHandle.setProperty( "textAlign", alignment ); //$NON-NLS-1$
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Replaces the element's highlight rules by the given conditional formats.
	 */
	public void setFormatRules( List<DAFormatRule> formatRules )
			throws DAExecutionException
	{
		PropertyHandle rules = designElementHandle.getPropertyHandle( "highlightRules" ); //$NON-NLS-1$
		// Elements without a highlightRules property are left untouched, and formatRules is then
		// ignored.
		if ( rules == null )
		{
			return;
		}
		try
		{
			// Clearing comes first, so a null or empty list removes all existing rules.
			rules.clearValue( );
			if ( formatRules == null )
			{
				return;
			}
			for ( DAFormatRule formatRule : formatRules )
			{
				DAFilterCondition condition = formatRule.getCondition( );
				HighlightRule rule = new HighlightRule( );
				// The condition's expression is read without a null check, so every condition must
				// have one.
				rule.setTestExpression( condition.getExpression( ).getStringExpression( ) );
				rule.setOperator( condition.getOperator( ) );
				if ( condition.getValue1( ) != null )
				{
					// The condition's values are copied into a new list before they are set on the
					// rule.
					List<Expression> values = new ArrayList<Expression>( );
					for ( Expression value : condition.getValue1( ) )
					{
						values.add( value );
					}
					rule.setValue1( values );
				}
				if ( formatRule.getStyle( ) != null )
				{
					for ( Map.Entry<String, String> style : formatRule.getStyle( ).entrySet( ) )
					{
						// Each style key is used as a property name of the highlight rule, with
						// the map value as its value.
						rule.setProperty( style.getKey( ), style.getValue( ) );
					}
				}
				// If a later rule fails, the earlier ones stay added and the old rules stay
				// cleared.
				rules.addItem( rule );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Drops the highlight rules whose test expression uses the named column binding.
	 */
	public void removeFormatRules( String columnName ) throws DAExecutionException
	{
		PropertyHandle rules = designElementHandle.getPropertyHandle( "highlightRules" ); //$NON-NLS-1$
		if ( rules == null || columnName == null )
		{
			return;
		}
		// Structures are collected and removed after the loop, so the list being iterated is not
		// changed.
		List<Object> dropped = new ArrayList<Object>( );
		for ( Iterator it = rules.iterator( ); it.hasNext( ); )
		{
			StructureHandle rule = (StructureHandle) it.next( );
			// A rule whose test expression mentions the column anywhere, even inside a larger
			// expression, is dropped; a null test expression gives no names, so that rule is kept.
			if ( getBindingNames( (String) rule.getProperty( HighlightRule.TEST_EXPR_MEMBER ) ).contains( columnName ) )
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
	 * Collects the bindings the element needs for its output: the column a data item shows and
	 * the bindings a text writes out.
	 */
	public void loadColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		if ( designElementHandle instanceof DataItemHandle )
		{
			String column = ( (DataItemHandle) designElementHandle ).getResultSetColumn( );
			// An empty column name is treated the same as none.
			if ( column != null && column.length( ) > 0 )
			{
				names.add( column );
			}
		}
		else if ( designElementHandle instanceof TextItemHandle )
		{
			// Text items are scanned for VALUE-OF blocks, while a text data item's value
			// expression is parsed directly.
			names.addAll( getTextBindingNames( ( (TextItemHandle) designElementHandle ).getContent( ) ) );
		}
		else if ( designElementHandle instanceof TextDataHandle )
		{
			names.addAll( getBindingNames( ( (TextDataHandle) designElementHandle ).getValueExpr( ) ) );
		}
	}

	/**
	 * Collects the bindings the element uses without showing them: in its highlight and map
	 * rules, its visibility rules and its hyperlink.
	 */
	public void loadNonRequiredColumnBindingNames( Set<String> names )
			throws DAExecutionException
	{
		for ( String prop : new String[]{"highlightRules", "mapRules"} ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			PropertyHandle rules = designElementHandle.getPropertyHandle( prop );
			if ( rules != null )
			{
				for ( Iterator it = rules.iterator( ); it.hasNext( ); )
				{
					names.addAll( getBindingNames( (String) ( (StructureHandle) it.next( ) ).getProperty( HighlightRule.TEST_EXPR_MEMBER ) ) );
				}
			}
		}
		PropertyHandle visibility = designElementHandle.getPropertyHandle( "visibility" ); //$NON-NLS-1$
		if ( visibility != null )
		{
			for ( Iterator it = visibility.iterator( ); it.hasNext( ); )
			{
				// Each visibility rule adds the bindings of its "expression" member.
				names.addAll( getBindingNames( (String) ( (StructureHandle) it.next( ) ).getProperty( "expression" ) ) ); //$NON-NLS-1$
			}
		}
		if ( designElementHandle.getPropertyHandle( "action" ) != null ) //$NON-NLS-1$
		{
			for ( Iterator it = designElementHandle.getPropertyHandle( "action" ).iterator( ); it.hasNext( ); ) //$NON-NLS-1$
			{
				ActionHandle action = (ActionHandle) it.next( );
				// Only the hyperlink's URI expression is scanned; bindings used elsewhere in the
				// action are not collected.
				names.addAll( getBindingNames( action.getURI( ) ) );
			}
		}
	}

	/**
	 * Checks the element against the design's semantic rules; the first error fails.
	 */
	public void verify( ) throws DAExecutionException
	{
		// Errors after the first are not reported, and the cast expects each error from the check
		// to be a SemanticException.
		List errors = designElementHandle.semanticCheck( );
		if ( !errors.isEmpty( ) )
		{
			throw new DAExecutionException( (SemanticException) errors.get( 0 ) );
		}
	}

	/**
	 * Names of the bindings a JavaScript expression refers to with data["..."] (or row["..."]).
	 */
	public static List<String> getBindingNames( String expression )
	{
		List<String> names = new ArrayList<String>( );
		if ( expression == null )
		{
			return names;
		}
		try
		{
			// Only data["..."] references are collected; a string that does not parse gives an
			// empty list rather than an error.
			for ( Object o : ExpressionUtil.extractColumnExpressions( expression, ExpressionUtil.DATA_INDICATOR ) )
			{
				names.add( ( (IColumnBinding) o ).getResultSetColumnName( ) );
			}
		}
		catch ( BirtException e )
		{
			// not JavaScript: no binding is referred to
		}
		return names;
	}

	/**
	 * Names of the bindings the &lt;VALUE-OF&gt; parts of a text refer to.
	 */
	public static List<String> getTextBindingNames( String content )
	{
		List<String> names = new ArrayList<String>( );
		if ( content != null )
		{
			// Example: the content Total: <VALUE-OF>data["Sum"]</VALUE-OF> gives ["Sum"]; the tags
			// are matched case-insensitively and may carry attributes.
			Matcher m = VALUE_OF.matcher( content );
			while ( m.find( ) )
			{
				names.addAll( getBindingNames( m.group( 1 ) ) );
			}
		}
		return names;
	}

	@Override
	public boolean equals( Object obj )
	{
		// Wrappers are equal when they wrap the same design element instance, whatever their
		// subclass or design handle, so a DADataItem equals a plain wrapper of the same item.
		return obj instanceof DADesignElement
				&& ( (DADesignElement) obj ).designElementHandle.getElement( ) == designElementHandle.getElement( );
	}

	@Override
	public int hashCode( )
	{
		// Hashing the same element keeps hashCode consistent with equals.
		return designElementHandle.getElement( ).hashCode( );
	}
}
