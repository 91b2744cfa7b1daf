package com.obvivio.da.context;

import com.obvivio.common.repository.IPortalSession;
import com.obvivio.common.repository.RepositoryProxy;
import com.obvivio.reportapi.enginemanager.ISessionInfo;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.birt.report.model.util.ResourceLocatorImpl;
import org.eclipse.birt.report.service.api.IViewerReportService;

/**
 * The DA context of a user of the web application, kept in the user's
 * session; the current request is set at the start of each request.
 */
public class DAWebContext extends DAContext
{

	private final transient ServletContext servletContext;
	private transient HttpServletRequest request;

	public DAWebContext( IViewerReportService reportService,
			ServletContext servletContext )
	{
		super( reportService );
		this.servletContext = servletContext;
		this.resourceLocator = new ResourceLocatorImpl( );
	}

	/** Sets the current request; the locale follows the request's. */
	public void setRequest( HttpServletRequest request )
	{
		this.request = request;
		if ( request != null && request.getLocale( ) != null )
			locale = request.getLocale( );
	}

	public Object getRequest( )
	{
		return request;
	}

	public ServletContext getServletContext( )
	{
		return servletContext;
	}

	public IPortalSession getiPortalSession( )
	{
		return request == null ? null : getRepositoryProxy( ).getiPortalSession( );
	}

	public ISessionInfo getSessionInfo( )
	{
		return request == null ? null : getRepositoryProxy( ).getiPortalSession( );
	}

	/** The user's proxy to the repository, kept in the session (shared with the report engine service). */
	private RepositoryProxy getRepositoryProxy( )
	{
		HttpSession session = request.getSession( );
		RepositoryProxy proxy = (RepositoryProxy) session.getAttribute( RepositoryProxy.class.getName( ) );
		if ( proxy == null )
		{
			proxy = new RepositoryProxy( );
			session.setAttribute( RepositoryProxy.class.getName( ), proxy );
		}
		return proxy;
	}
}
