/*
 * Stand-in for the portal's session with the report server.
 */
package com.obvivio.common.repository;

public interface IPortalSession
{
	boolean isEnterprise( );

	String getSessionID( );
}
