/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * the failure of a report service call.
 */
package org.eclipse.birt.report.service.api;

public class ReportServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReportServiceException( String message )
	{
		super( message );
	}

	public ReportServiceException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
