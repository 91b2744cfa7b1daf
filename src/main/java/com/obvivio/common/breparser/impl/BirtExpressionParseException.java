package com.obvivio.common.breparser.impl;

/**
 * A BIRT expression that does not parse or is not allowed.
 */
public class BirtExpressionParseException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException( String message )
	{
		super( message );
	}
}
