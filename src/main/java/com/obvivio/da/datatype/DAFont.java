package com.obvivio.da.datatype;

import com.obvivio.schemas.Font;

import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.FontDefinition;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.report.model.api.util.ColorUtil;

/**
 * The font of a chart label (a title or the labels of an axis), set from the client's font: its
 * values use the report style names ("bold", "italic", "underline", "line-through", CSS colors,
 * sizes in points); a value not given is left as it is.
 */
public class DAFont
{

	private final Label label;

	public DAFont( Label label )
	{
		this.label = label;
	}

	public void updateFont( Font font )
	{
		if ( font == null )
		{
			return;
		}
		FontDefinition definition = label.getCaption( ).getFont( );
		if ( font.getFontFamily( ) != null )
		{
			definition.setName( font.getFontFamily( ) );
		}
		if ( font.getSize( ) != null && font.getSize( ).matches( "[0-9.]+(pt)?" ) ) //$NON-NLS-1$
		{
			definition.setSize( Float.parseFloat( font.getSize( ).replace( "pt", "" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( font.getWeight( ) != null )
		{
			definition.setBold( font.getWeight( ).matches( "bold|[7-9]00" ) ); //$NON-NLS-1$
		}
		if ( font.getStyle( ) != null )
		{
			definition.setItalic( "italic".equals( font.getStyle( ) ) ); //$NON-NLS-1$
		}
		if ( font.getTextUnderline( ) != null )
		{
			definition.setUnderline( "underline".equals( font.getTextUnderline( ) ) ); //$NON-NLS-1$
		}
		if ( font.getTextLineThrough( ) != null )
		{
			definition.setStrikethrough( "line-through".equals( font.getTextLineThrough( ) ) ); //$NON-NLS-1$
		}
		ColorDefinition color = toColor( font.getColor( ) );
		if ( color != null )
		{
			label.getCaption( ).setColor( color );
		}
		color = toColor( font.getBackgroundColor( ) );
		if ( color != null )
		{
			label.setBackground( color );
		}
	}

	private static ColorDefinition toColor( String css )
	{
		int[] rgb = css == null ? null : ColorUtil.getRGBs( css );
		return rgb == null ? null : ColorDefinitionImpl.create( rgb[0], rgb[1], rgb[2] );
	}
}
