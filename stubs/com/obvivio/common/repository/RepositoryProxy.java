/*
 * Stand-in for the portal's proxy to the report server's repository: reads and writes the files
 * of the volume folder that VolumeManager holds, one session per proxy. The volume keeps
 * versions (an enterprise volume).
 */
package com.obvivio.common.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import com.obvivio.iportal.repository.encyc.EncycRepositoryFile;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportservice.VolumeManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;

public class RepositoryProxy
{
	private final String sessionID = UUID.randomUUID( ).toString( );
	private final Session session = new Session( );

	public class Session implements IPortalSession, ISessionInfo
	{
		public boolean isEnterprise( )
		{
			return true;
		}

		public String getSessionID( )
		{
			return sessionID;
		}
	}

	public Session getiPortalSession( )
	{
		return session;
	}

	public IInputRepositoryFile getInputRepositoryFile( final String name )
		throws RepositoryException
	{
		final File file = VolumeManager.getInstance( ).getPhysicalPath( session, name );
		if ( !file.isFile( ) )
		{
			throw new RepositoryFileException( "No such file: " + name );
		}
		final String logicalPath = name.indexOf( ';' ) > 0 ? name : name + ";" + VolumeManager.getInstance( ).getLatestVersion( name );
		return new IInputRepositoryFile( ) {

			private InputStream in;

			public String getLogicalPath( )
			{
				return logicalPath;
			}

			public InputStream getInputStream( ) throws IOException
			{
				return in = new FileInputStream( file );
			}

			public void close( )
			{
				try
				{
					if ( in != null )
						in.close( );
				}
				catch ( IOException e )
				{
					// already closed
				}
			}
		};
	}

	public boolean itemExists( String name )
	{
		return VolumeManager.getInstance( ).getLatestVersion( name ) > 0;
	}

	/** An existing file: a new version when versioned, else its latest version replaced. */
	public IOutputRepositoryFile getTargetFile( String name, boolean versioned )
		throws RepositoryFileInvalidItemException
	{
		if ( !itemExists( name ) )
		{
			throw new RepositoryFileInvalidItemException( "Not a file: " + name );
		}
		EncycRepositoryFile file = new EncycRepositoryFile( name );
		file.setVersioning( versioned ? "CreateNewVersion" : "ReplaceLatestMigrateDependency" );
		return file;
	}

	public IOutputRepositoryFile createFile( String name )
		throws RepositoryFileException
	{
		File parent = VolumeManager.getInstance( ).getVersionFile( name, 1 ).getParentFile( );
		if ( !parent.isDirectory( ) || itemExists( name ) )
		{
			throw new RepositoryFileException( "Cannot create " + name );
		}
		return new EncycRepositoryFile( name );
	}
}
