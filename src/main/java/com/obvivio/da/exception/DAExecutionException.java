package com.obvivio.da.exception;

import com.obvivio.da.resource.DAMessages;

/**
 * A failure of a DA operation: either a message code with its arguments (the
 * text comes from DAMessages) or a wrapped cause.
 */
public class DAExecutionException extends Exception
{

	private static final long serialVersionUID = 1L;

	/** The message code, -1 when the exception wraps a cause. */
	private final int code;

	public DAExecutionException( int code, Object[] arguments )
	{
		super( DAMessages.getErrorMessage( code, arguments ) );
		this.code = code;
	}

	public DAExecutionException( int code )
	{
		this( code, null );
	}

	public DAExecutionException( Throwable cause )
	{
		super( cause.getLocalizedMessage( ) != null
				? cause.getLocalizedMessage( )
				: cause.toString( ), cause );
		this.code = -1;
	}

	public int getCode( )
	{
		return code;
	}
}
