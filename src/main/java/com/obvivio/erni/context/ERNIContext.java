package com.obvivio.erni.context;

import java.util.UUID;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;

/**
 * A user's work on one design: its design info (whose path is the report path), an id of its
 * own, and the volume it is stored in.
 */
public class ERNIContext implements IERNIContext
{
	private final ERNIDesignInfo designInfo = new ERNIDesignInfo( );
	private final String designSessionId = UUID.randomUUID( ).toString( );
	private final IVolumeManager volumeManager;
	private final ISessionInfo sessionInfo;
	private String viewRequestID;

	public ERNIContext( String reportPath, IVolumeManager volumeManager, ISessionInfo sessionInfo )
	{
		designInfo.setReportPath( reportPath );
		this.volumeManager = volumeManager;
		this.sessionInfo = sessionInfo;
	}

	public ERNIDesignInfo getDesignInfo( )
	{
		return designInfo;
	}

	public String getDesignSessionIdString( )
	{
		return designSessionId;
	}

	public String getReportPath( )
	{
		return designInfo.getReportPath( );
	}

	public IVolumeManager getVolumeManager( )
	{
		return volumeManager;
	}

	public ISessionInfo getSessionInfo( )
	{
		return sessionInfo;
	}

	public String getViewRequestID( )
	{
		return viewRequestID;
	}

	public void setViewRequestID( String viewRequestID )
	{
		this.viewRequestID = viewRequestID;
	}
}
