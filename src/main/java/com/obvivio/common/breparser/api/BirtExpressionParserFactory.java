package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives parsers of BIRT report expressions for a locale.
 */
public class BirtExpressionParserFactory
{

	private static final Map<Locale, BirtExpressionParserFactory> FACTORIES = new HashMap<Locale, BirtExpressionParserFactory>( );

	private final Locale locale;

	private BirtExpressionParserFactory( Locale locale )
	{
		this.locale = locale;
	}

	public static synchronized BirtExpressionParserFactory getFactoryInstance(
			Locale locale )
	{
		BirtExpressionParserFactory factory = FACTORIES.get( locale );
		if ( factory == null )
		{
			factory = new BirtExpressionParserFactory( locale );
			FACTORIES.put( locale, factory );
		}
		return factory;
	}

	/**
	 * @param bindingTypes
	 *            the bindings an expression may use, by name, with their data types
	 */
	public IBirtExpressionParser getParserInstance( Map bindingTypes )
	{
		return new BirtExpressionParser( bindingTypes, locale );
	}
}
