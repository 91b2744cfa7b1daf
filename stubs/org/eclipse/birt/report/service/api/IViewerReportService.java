/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * the report service that runs report designs into report documents and renders their pages.
 */
package org.eclipse.birt.report.service.api;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public interface IViewerReportService
{
	/** Opens a report design by name; the handle names the document that running it writes. */
	IViewerReportDesignHandle getReportDesignHandle( String designName,
			InputOptions options ) throws ReportServiceException;

	/**
	 * Runs a design into a report document (the option "sourceDocument", else
	 * outputDocName, else the handle's document name) and returns the document's
	 * name. Output options: "completed" (Boolean), "connectionhandle" (String).
	 */
	String runReport( IViewerReportDesignHandle design, String outputDocName,
			InputOptions runOptions, Map parameters, OutputOptions outputOptions )
			throws ReportServiceException;

	/** Total pages of a document; output options as for runReport. */
	long getPageCount( String docName, InputOptions options,
			OutputOptions outputOptions ) throws ReportServiceException;

	/** Cancels the unfinished generation of a document. */
	void cancelReport( String docName, InputOptions options )
			throws ReportServiceException;

	/** The HTML of one page (from 1) of a document. */
	ByteArrayOutputStream getPage( String docName, String pageID,
			InputOptions renderOptions ) throws ReportServiceException;
}
