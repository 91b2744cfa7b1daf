package com.obvivio.da.datatype;

import com.ibm.icu.util.ULocale;
import com.obvivio.schemas.Format;

import org.eclipse.birt.report.model.api.elements.structures.FormatValue;

/**
 * Maps data types and formats to the style property that formats them ("numberFormat",
 * "dateTimeFormat", "dateFormat", "timeFormat", "stringFormat") and converts formats.
 */
public class FormatConverter
{

	/**
	 * The format property for values of a data type; null for boolean, unknown or null types.
	 */
	public static String toFormatType( String dataType )
	{
		if ( "integer".equals( dataType ) || "float".equals( dataType ) //$NON-NLS-1$ //$NON-NLS-2$
				|| "decimal".equals( dataType ) ) //$NON-NLS-1$
		{
			return "numberFormat"; //$NON-NLS-1$
		}
		if ( "date-time".equals( dataType ) ) //$NON-NLS-1$
		{
			return "dateTimeFormat"; //$NON-NLS-1$
		}
		if ( "date".equals( dataType ) ) //$NON-NLS-1$
		{
			return "dateFormat"; //$NON-NLS-1$
		}
		if ( "time".equals( dataType ) ) //$NON-NLS-1$
		{
			return "timeFormat"; //$NON-NLS-1$
		}
		if ( "string".equals( dataType ) ) //$NON-NLS-1$
		{
			return "stringFormat"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * The format property of a format by its type ("number", "dateTime", "date", "time",
	 * "string"); null for none.
	 */
	public static String toFormatType( Format format )
	{
		if ( format == null || format.getType( ) == null )
		{
			return null;
		}
		return format.getType( ) + "Format"; //$NON-NLS-1$
	}

	public static FormatValue toFormatValue( Format format )
	{
		FormatValue value = new FormatValue( );
		value.setCategory( format.getCategory( ) );
		value.setPattern( format.getPattern( ) );
		if ( format.getLocale( ) != null )
		{
			value.setLocale( new ULocale( format.getLocale( ) ) );
		}
		return value;
	}

	/**
	 * @param formatType
	 *            the format property the value was read from
	 */
	public static Format toFormat( String formatType, FormatValue value )
	{
		Format format = new Format( );
		format.setType( formatType.substring( 0, formatType.length( ) - "Format".length( ) ) ); //$NON-NLS-1$
		format.setCategory( value.getCategory( ) );
		format.setPattern( value.getPattern( ) );
		format.setLocale( value.getLocale( ) == null ? null : value.getLocale( ).toString( ) );
		return format;
	}
}
