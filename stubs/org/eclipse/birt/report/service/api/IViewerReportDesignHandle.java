/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * a report design as the report service sees it.
 */
package org.eclipse.birt.report.service.api;

import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.common.repository.IPortalSession;
import com.obvivio.common.util.ProductFeatures;

import javax.servlet.ServletContext;

public interface IViewerReportDesignHandle
{
	/** The kind of design object, e.g. "rptDesignObject". */
	String getContentType( );

	/** The design object (an IReportRunnable). */
	Object getDesignObject( );

	/** The design object, loaded for a user of the portal and a feature of the product. */
	Object getDesignObject( IPortalSession session,
			ServletContext servletContext, UserInfoBean userInfo,
			ProductFeatures.Options feature );

	String getFileName( );

	void setFileName( String fileName );

	/** The name of the report document that running this design writes. */
	String getDocumentName( );

	void setDocumentName( String documentName );
}
