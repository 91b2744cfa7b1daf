package com.obvivio.erni.context;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;

/**
 * One user's work on one design.
 */
public interface IERNIContext
{
	ERNIDesignInfo getDesignInfo( );

	String getDesignSessionIdString( );

	/** The repository path of the design, e.g. "/sample.rptdesign;1". */
	String getReportPath( );

	IVolumeManager getVolumeManager( );

	ISessionInfo getSessionInfo( );

	String getViewRequestID( );
}
