package com.obvivio.da.context;

import com.obvivio.common.repository.IPortalSession;
import com.obvivio.reportapi.enginemanager.ISessionInfo;

import javax.servlet.ServletContext;

import org.eclipse.birt.report.service.api.IViewerReportService;

/**
 * A DA context outside a web request (no request, no servlet context), e.g.
 * for a server-side job that works on a report design.
 */
public class DAServerContext extends DAContext
{

	public DAServerContext( IViewerReportService reportService )
	{
		super( reportService );
	}

	public Object getRequest( )
	{
		return null;
	}

	public ServletContext getServletContext( )
	{
		return null;
	}

	public IPortalSession getiPortalSession( )
	{
		return null;
	}

	public ISessionInfo getSessionInfo( )
	{
		return null;
	}
}
