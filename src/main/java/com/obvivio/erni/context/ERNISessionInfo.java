package com.obvivio.erni.context;

import java.util.Locale;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.IResourceLocator;

import com.obvivio.common.repository.RepositoryProxy;

/**
 * What the engine service needs to know of the request being served: set for the request's thread
 * with set(..) and removed with clear( ); the static getters read it.
 */
public class ERNISessionInfo
{
	private static final ThreadLocal<ERNISessionInfo> current = new ThreadLocal<ERNISessionInfo>( );

	private final RepositoryProxy repositoryProxy;
	private final IResourceLocator resourceLocator;
	private final IERNIContext context;
	private final String serverurl;
	private final String volume;
	private final Locale locale;
	private final String userName;
	private final int cacheRowCount;
	private IReportRunnable reportRunnable;

	public ERNISessionInfo( RepositoryProxy repositoryProxy, IResourceLocator resourceLocator, IERNIContext context, String serverurl,
			String volume, Locale locale, String userName, int cacheRowCount )
	{
		this.repositoryProxy = repositoryProxy;
		this.resourceLocator = resourceLocator;
		this.context = context;
		this.serverurl = serverurl;
		this.volume = volume;
		this.locale = locale;
		this.userName = userName;
		this.cacheRowCount = cacheRowCount;
	}

	public static void set( ERNISessionInfo info )
	{
		current.set( info );
	}

	public static void clear( )
	{
		current.remove( );
	}

	public static void setReportRunnable( IReportRunnable runnable )
	{
		current.get( ).reportRunnable = runnable;
	}

	public static RepositoryProxy getRepositoryProxy( )
	{
		return current.get( ).repositoryProxy;
	}

	public static IResourceLocator getResourceLocator( )
	{
		return current.get( ).resourceLocator;
	}

	public static IERNIContext getContext( )
	{
		return current.get( ).context;
	}

	/** The portal session's id stands for the user's authentication with the server. */
	public static String getAuthid( )
	{
		return current.get( ).repositoryProxy.getiPortalSession( ).getSessionID( );
	}

	public static String getServerurl( )
	{
		return current.get( ).serverurl;
	}

	public static String getVolume( )
	{
		return current.get( ).volume;
	}

	public static Locale getLocale( )
	{
		return current.get( ).locale;
	}

	/** The request's locale, null when no request is being served. */
	public static Locale getCurrentLocale( )
	{
		ERNISessionInfo info = current.get( );
		return info == null ? null : info.locale;
	}

	public static String getUserName( )
	{
		return current.get( ).userName;
	}

	public static int getCacheRowCount( )
	{
		return current.get( ).cacheRowCount;
	}

	public static IReportRunnable getReportRunnable( )
	{
		return current.get( ).reportRunnable;
	}
}
