package com.obvivio.da.model;

import org.eclipse.birt.report.model.api.ReportItemHandle;

/**
 * A report item of the analysis model.
 */
public interface IDAReportItem
{

	ReportItemHandle getElementHandle( );
}
