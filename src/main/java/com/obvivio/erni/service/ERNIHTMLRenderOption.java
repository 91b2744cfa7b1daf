package com.obvivio.erni.service;

import java.util.Locale;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;

/**
 * HTML render options that also carry the ERNI viewer's locale, portal session, design session
 * and document name.
 */
public class ERNIHTMLRenderOption extends HTMLRenderOption
{
	public static final String LOCALE = "ERNILocale";
	public static final String IPORTAL_SESSION_ID = "ERNIiPortalSessionID";
	public static final String DESIGN_SESSION_ID = "ERNIDesignSessionID";
	public static final String DOC_NAME = "ERNIDocName";

	public void setLocale( Locale locale )
	{
		setOption( LOCALE, locale );
	}

	public void setIPortalSessionID( String id )
	{
		setOption( IPORTAL_SESSION_ID, id );
	}

	public void setDesignSessionID( String id )
	{
		setOption( DESIGN_SESSION_ID, id );
	}

	public void setDocName( String docName )
	{
		setOption( DOC_NAME, docName );
	}
}
