package com.obvivio.da.model;

import com.obvivio.da.exception.DAExecutionException;

import java.util.List;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.IAccessControl;

/**
 * A report item of the analysis model.
 */
public interface IDAReportItem
{

	ReportItemHandle getElementHandle( );

	/**
	 * Gives the item the report item theme of that (qualified) name; null removes its theme.
	 */
	default void applyTheme( String themeName ) throws DAExecutionException
	{
		try
		{
			getElementHandle( ).setThemeName( themeName );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The report item themes of the design and its libraries made for this kind of item.
	 */
	default List<ReportItemThemeHandle> getAvailableThemes( )
	{
		ReportItemHandle item = getElementHandle( );
		String type = item instanceof ExtendedItemHandle ? ( (ExtendedItemHandle) item ).getExtensionName( )
				: item.getDefn( ).getName( );
		return item.getModuleHandle( ).getVisibleReportItemThemes( IAccessControl.ARBITARY_LEVEL,
				type );
	}

	default boolean hasTheme( )
	{
		return getElementHandle( ).getTheme( ) != null;
	}

	/**
	 * Gives the item the first available theme of that name (any library); without one the item
	 * keeps no theme.
	 */
	default void applyDefaultTheme( String themeName ) throws DAExecutionException
	{
		for ( ReportItemThemeHandle theme : getAvailableThemes( ) )
		{
			if ( themeName.equals( theme.getName( ) ) )
			{
				applyTheme( theme.getQualifiedName( ) );
				return;
			}
		}
	}
}
