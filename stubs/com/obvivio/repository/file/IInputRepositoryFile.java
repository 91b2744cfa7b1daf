/*
 * Stand-in for the report server's repository API: a repository file opened for reading.
 */
package com.obvivio.repository.file;

import java.io.IOException;
import java.io.InputStream;

public interface IInputRepositoryFile
{
	String getLogicalPath( );

	InputStream getInputStream( ) throws IOException;

	void close( );
}
