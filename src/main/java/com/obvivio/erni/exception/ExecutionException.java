/*
 * A checked exception that only wraps another exception as its cause.
 */
package com.obvivio.erni.exception;

public class ExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExecutionException( Exception cause )
	{
		super( cause );
	}
}
