/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * a report design as the report service sees it.
 */
package org.eclipse.birt.report.service.api;

public interface IViewerReportDesignHandle
{
	/** The kind of design object, e.g. "rptDesignObject". */
	String getContentType( );

	/** The design object (an IReportRunnable). */
	Object getDesignObject( );

	String getFileName( );

	void setFileName( String fileName );

	/** The name of the report document that running this design writes. */
	String getDocumentName( );

	void setDocumentName( String documentName );
}
