package com.obvivio.da.model.crosstab;

import org.eclipse.birt.report.model.api.ReportItemHandle;

/**
 * An element of the crosstab that holds filters (the crosstab, a level view or a measure view).
 */
public interface IDAFilterOwner
{

	/**
	 * The element whose list property holds the filters.
	 */
	ReportItemHandle getElementHandle( );

	/**
	 * Name of the list property that holds the filters.
	 */
	String getFilterPropName( );
}
