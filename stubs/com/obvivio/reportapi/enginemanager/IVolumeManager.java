/*
 * Stand-in for the report platform's engine manager API: maps a volume's logical paths to files.
 */
package com.obvivio.reportapi.enginemanager;

import java.io.File;

import com.obvivio.repository.RepositoryException;

public interface IVolumeManager
{
	File getPhysicalPath( ISessionInfo sessionInfo, String logicalPath ) throws RepositoryException;
}
