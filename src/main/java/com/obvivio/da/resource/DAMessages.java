package com.obvivio.da.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the DA messages and error codes, from the bundle
 * com/obvivio/da/resource/messages*.properties.
 */
public class DAMessages
{

	private static final String BUNDLE = "com.obvivio.da.resource.messages";

	public static String getString( String key )
	{
		return getString( key, Locale.getDefault( ) );
	}

	public static String getString( String key, Object[] arguments )
	{
		return format( getString( key ), arguments );
	}

	/**
	 * Returns the text of a key in the given locale, or the key itself when
	 * the bundle lacks it.
	 */
	public static String getString( String key, Locale locale )
	{
		try
		{
			return ResourceBundle.getBundle( BUNDLE,
					locale == null ? Locale.getDefault( ) : locale )
					.getString( key );
		}
		catch ( MissingResourceException e )
		{
			return key;
		}
	}

	/** The text of an error code, e.g. 32 is the key "error.32". */
	public static String getErrorMessage( int code, Object[] arguments )
	{
		return getString( "error." + code, arguments );
	}

	private static String format( String pattern, Object[] arguments )
	{
		if ( arguments == null || arguments.length == 0 )
			return pattern;
		return MessageFormat.format( pattern, arguments );
	}
}
