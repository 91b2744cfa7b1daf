package com.obvivio.da.helper;

import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.resource.DAMessages;

/**
 * Texts of the theme choices of the crosstab analysis.
 */
public class DAThemeHelper
{

	/**
	 * The label of the "no theme" choice, in the user's locale.
	 */
	public static String getNoneThemeText( )
	{
		IDAContext context = DAThreadLocal.getContext( );
		return DAMessages.getString( "messages.noTheme", //$NON-NLS-1$
				context == null ? null : context.getLocale( ) );
	}
}
