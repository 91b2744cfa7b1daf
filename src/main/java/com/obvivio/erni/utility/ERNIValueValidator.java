package com.obvivio.erni.utility;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

/**
 * Display forms of parameter and column values: dates and times by a pattern of the locale
 * (four-digit years), everything else unformatted.
 */
public class ERNIValueValidator
{
	public static String getDateOnlyFormat( Locale locale )
	{
		return pattern( DateFormat.getDateInstance( DateFormat.SHORT, locale ) ).replaceAll( "y+", "yyyy" );
	}

	public static String getTimeOnlyFormat( Locale locale )
	{
		return pattern( DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) );
	}

	public static String getDateTimeFormat( Locale locale )
	{
		return getDateOnlyFormat( locale ) + " " + getTimeOnlyFormat( locale );
	}

	private static String pattern( DateFormat format )
	{
		return ( (SimpleDateFormat) format ).toPattern( );
	}

	/**
	 * parType is a parameter data type ("date", "time", "dateTime", "decimal", "any", ...); format
	 * is a date pattern or "Unformatted".
	 */
	public static String getDisplayValue( Object value, String parType, String format, Locale locale )
	{
		if ( value == null )
		{
			return "";
		}
		if ( ( "date".equals( parType ) || "time".equals( parType ) || "dateTime".equals( parType ) ) && !"Unformatted".equals( format ) )
		{
			try
			{
				Date date = "time".equals( parType ) ? DataTypeUtil.toSqlTime( value ) : DataTypeUtil.toDate( value );
				return new SimpleDateFormat( format, locale ).format( date );
			}
			catch ( BirtException e )
			{
				return value.toString( );
			}
		}
		if ( value instanceof Number && !"any".equals( parType ) )
		{
			return new BigDecimal( value.toString( ) ).toPlainString( );
		}
		return value.toString( );
	}
}
