package com.obvivio.da.model.impl;

import org.eclipse.birt.report.model.api.DesignElementHandle;

/**
 * Reads the effective font style values of an element, for contents that inherit them.
 */
public class DAFontHelper
{

	private final DesignElementHandle handle;

	public DAFontHelper( DesignElementHandle handle )
	{
		this.handle = handle;
	}

	/**
	 * @param styleName
	 *            a style property, e.g. "fontFamily" or "backgroundColor"
	 * @return its effective value as text, null if unset
	 */
	public String getFontStyle( String styleName )
	{
		Object value = handle.getProperty( styleName );
		return value == null ? null : value.toString( );
	}
}
