/*
 * Stand-in for the report server's repository API: a repository file cannot be read or written.
 */
package com.obvivio.repository.file;

import com.obvivio.repository.RepositoryException;

public class RepositoryFileException extends RepositoryException
{
	private static final long serialVersionUID = 1L;

	public RepositoryFileException( String message )
	{
		super( message );
	}
}
