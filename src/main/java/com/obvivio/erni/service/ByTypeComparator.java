package com.obvivio.erni.service;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import com.obvivio.erni.context.ERNISessionInfo;
import com.obvivio.erni.utility.ERNIValueValidator;

/**
 * Orders values of one column by the column's java.sql.Types code: numbers by value, dates and
 * times by time, the rest as text of the locale. Values may be display forms (text) made in the
 * request's locale; text that does not read as the type is ordered as text after the values that
 * do. Nulls come first.
 */
public class ByTypeComparator implements Comparator<Object>
{
	private final int sqlType;
	private final Locale locale;
	private final Collator collator;

	public ByTypeComparator( int sqlType )
	{
		this.sqlType = sqlType;
		Locale requestLocale = ERNISessionInfo.getCurrentLocale( );
		locale = requestLocale != null ? requestLocale : Locale.getDefault( );
		collator = Collator.getInstance( locale );
	}

	public int compare( Object o1, Object o2 )
	{
		if ( o1 == null || o2 == null )
		{
			return o1 == null ? ( o2 == null ? 0 : -1 ) : 1;
		}
		Object k1 = key( o1 ), k2 = key( o2 );
		if ( k1 instanceof String || k2 instanceof String )
		{
			if ( !( k1 instanceof String && k2 instanceof String ) )
			{
				return k1 instanceof String ? 1 : -1;
			}
			return collator.compare( k1, k2 );
		}
		return k1 instanceof Date ? ( (Date) k1 ).compareTo( (Date) k2 ) : ( (BigDecimal) k1 ).compareTo( (BigDecimal) k2 );
	}

	/** A BigDecimal for numbers, a Date for dates and times, else the text. */
	private Object key( Object value )
	{
		String text = value.toString( ).trim( );
		switch ( sqlType )
		{
			case Types.TINYINT : case Types.BIGINT : case Types.NUMERIC : case Types.DECIMAL : case Types.INTEGER : case Types.SMALLINT : case Types.FLOAT : case Types.REAL : case Types.DOUBLE :
				try
				{
					return new BigDecimal( text );
				}
				catch ( NumberFormatException e )
				{
					try
					{
						return new BigDecimal( NumberFormat.getInstance( locale ).parse( text ).toString( ) );
					}
					catch ( ParseException pe )
					{
						return text;
					}
				}
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				if ( value instanceof Date )
				{
					return value;
				}
				String pattern = sqlType == Types.DATE ? ERNIValueValidator.getDateOnlyFormat( locale )
						: sqlType == Types.TIME ? ERNIValueValidator.getTimeOnlyFormat( locale ) : ERNIValueValidator.getDateTimeFormat( locale );
				try
				{
					return new SimpleDateFormat( pattern, locale ).parse( text );
				}
				catch ( ParseException e )
				{
					return text;
				}
			default :
				return text;
		}
	}
}
