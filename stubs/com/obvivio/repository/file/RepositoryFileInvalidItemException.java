/*
 * Stand-in for the report server's repository API: the named item is not a file (e.g. a folder).
 */
package com.obvivio.repository.file;

public class RepositoryFileInvalidItemException extends RepositoryFileException
{
	private static final long serialVersionUID = 1L;

	public RepositoryFileInvalidItemException( String message )
	{
		super( message );
	}
}
