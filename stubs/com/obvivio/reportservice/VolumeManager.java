/*
 * Stand-in for the report server's volume manager: the volume is a folder on disk. Version 1 of
 * a file is the file itself; later versions lie beside it as "<name>;<version>".
 */
package com.obvivio.reportservice;

import java.io.File;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.repository.RepositoryException;

public class VolumeManager implements IVolumeManager
{
	private static final VolumeManager instance = new VolumeManager( );

	private String birtResourcePath;
	private String birtScriptLibPath;
	private File volumeFolder;

	public static VolumeManager getInstance( )
	{
		return instance;
	}

	public String getBIRTResourcePath( )
	{
		return birtResourcePath;
	}

	public void setBIRTResourcePath( String path )
	{
		birtResourcePath = path;
	}

	public String getBIRTScriptLibPath( )
	{
		return birtScriptLibPath;
	}

	public void setBIRTScriptLibPath( String path )
	{
		birtScriptLibPath = path;
	}

	public File getVolumeFolder( )
	{
		return volumeFolder;
	}

	public void setVolumeFolder( File folder )
	{
		volumeFolder = folder;
	}

	/** The file of a logical path: the given version ("/a.rptdesign;2") or else the latest. */
	public File getPhysicalPath( ISessionInfo sessionInfo, String logicalPath )
		throws RepositoryException
	{
		if ( volumeFolder == null || logicalPath == null )
		{
			throw new RepositoryException( "No volume or no path: " + logicalPath );
		}
		int sep = logicalPath.lastIndexOf( ';' );
		if ( sep > 0 )
		{
			try
			{
				return getVersionFile( logicalPath.substring( 0, sep ),
						Integer.parseInt( logicalPath.substring( sep + 1 ) ) );
			}
			catch ( NumberFormatException e )
			{
				throw new RepositoryException( "Bad version: " + logicalPath );
			}
		}
		return getVersionFile( logicalPath, Math.max( 1, getLatestVersion( logicalPath ) ) );
	}

	public File getVersionFile( String logicalPath, int version )
	{
		File base = new File( volumeFolder, logicalPath );
		return version <= 1 ? base : new File( base.getParentFile( ), base.getName( ) + ";" + version );
	}

	/** The highest version of a path, 0 when it has none. */
	public int getLatestVersion( String logicalPath )
	{
		File base = new File( volumeFolder, logicalPath );
		int latest = base.isFile( ) ? 1 : 0;
		String[] names = base.getParentFile( ).list( );
		for ( int i = 0; names != null && i < names.length; i++ )
		{
			if ( names[i].startsWith( base.getName( ) + ";" ) )
			{
				try
				{
					latest = Math.max( latest, Integer.parseInt( names[i].substring( base.getName( ).length( ) + 1 ) ) );
				}
				catch ( NumberFormatException e )
				{
					// not a version of this file
				}
			}
		}
		return latest;
	}
}
