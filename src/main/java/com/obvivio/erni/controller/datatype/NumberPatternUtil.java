package com.obvivio.erni.controller.datatype;

import java.math.BigDecimal;
import java.util.Locale;

import org.eclipse.birt.core.format.NumberFormatter;

import com.ibm.icu.util.ULocale;

/**
 * Formats numbers by a BIRT number format pattern ("#,##0.00", "Currency", ...) in a locale.
 */
public class NumberPatternUtil
{
	private final NumberFormatter formatter;

	public NumberPatternUtil( String pattern, Locale locale )
	{
		formatter = new NumberFormatter( pattern, ULocale.forLocale( locale ) );
	}

	/** A number or a number's text, formatted; anything else as it is. */
	public String getFormattedValue( Object value )
	{
		if ( value instanceof Number )
		{
			return formatter.format( (Number) value );
		}
		try
		{
			return formatter.format( new BigDecimal( value.toString( ).trim( ) ) );
		}
		catch ( NumberFormatException e )
		{
			return value.toString( );
		}
	}
}
