package com.obvivio.da.context;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.report.model.api.DefaultResourceLocator;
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
		this.resourceLocator = new DefaultResourceLocator( );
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
}
