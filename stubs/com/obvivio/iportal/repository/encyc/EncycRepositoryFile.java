/*
 * Stand-in for the portal's encyclopedia (versioned) repository file: what is written is kept in
 * memory and saved into the volume folder as a new version ("CreateNewVersion", the default) or
 * over the latest one ("ReplaceLatestMigrateDependency"). The description lies beside the
 * version as "<file>.description".
 */
package com.obvivio.iportal.repository.encyc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.obvivio.reportservice.VolumeManager;
import com.obvivio.repository.file.IOutputRepositoryFile;

public class EncycRepositoryFile implements IOutputRepositoryFile
{
	private final String name;
	private String versioning = "CreateNewVersion";
	private String description;
	private ByteArrayOutputStream content;
	private int savedVersion;

	public EncycRepositoryFile( String name )
	{
		this.name = name;
	}

	public void setVersioning( String versioning )
	{
		this.versioning = versioning;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public OutputStream getOutputStream( )
	{
		return content = new ByteArrayOutputStream( );
	}

	public void save( ) throws IOException
	{
		VolumeManager volume = VolumeManager.getInstance( );
		int latest = volume.getLatestVersion( name );
		savedVersion = "ReplaceLatestMigrateDependency".equals( versioning ) && latest > 0 ? latest : latest + 1;
		File file = volume.getVersionFile( name, savedVersion );
		write( file, content.toByteArray( ) );
		if ( description != null )
		{
			write( new File( file.getPath( ) + ".description" ), description.getBytes( "UTF-8" ) );
		}
	}

	private static void write( File file, byte[] bytes ) throws IOException
	{
		OutputStream out = new FileOutputStream( file );
		try
		{
			out.write( bytes );
		}
		finally
		{
			out.close( );
		}
	}

	public String getLogicalPath( )
	{
		return name + ";" + savedVersion;
	}

	public void close( )
	{
		content = null;
	}
}
