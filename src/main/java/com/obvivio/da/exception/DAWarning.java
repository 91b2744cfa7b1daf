package com.obvivio.da.exception;

/**
 * A DA failure that the client shows as a warning rather than an error.
 */
public class DAWarning extends DAExecutionException
{

	private static final long serialVersionUID = 1L;

	public DAWarning( int code, Object[] arguments )
	{
		super( code, arguments );
	}
}
