/*
 * Stand-in for the report server's repository API: a repository file opened for writing.
 */
package com.obvivio.repository.file;

import java.io.IOException;
import java.io.OutputStream;

public interface IOutputRepositoryFile
{
	void setDescription( String description );

	OutputStream getOutputStream( ) throws IOException;

	/** Stores what was written as the file's new content. */
	void save( ) throws IOException;

	String getLogicalPath( );

	void close( );
}
