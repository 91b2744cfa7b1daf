/*
 * Stand-in for the report server's repository API: a failed repository operation.
 */
package com.obvivio.repository;

public class RepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryException( String message )
	{
		super( message );
	}
}
