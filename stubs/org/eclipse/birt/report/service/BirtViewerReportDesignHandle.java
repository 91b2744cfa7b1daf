/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * a report design handle that holds its design object.
 */
package org.eclipse.birt.report.service;

import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.common.repository.IPortalSession;
import com.obvivio.common.util.ProductFeatures;

import javax.servlet.ServletContext;

import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;

public class BirtViewerReportDesignHandle implements IViewerReportDesignHandle
{
	private final String contentType;
	private Object designObject;
	private String fileName;
	private String documentName;

	public BirtViewerReportDesignHandle( String contentType, Object designObject )
	{
		this.contentType = contentType;
		this.designObject = designObject;
	}

	public String getContentType( )
	{
		return contentType;
	}

	public Object getDesignObject( )
	{
		return designObject;
	}

	/** The same design object for every user and feature. */
	public Object getDesignObject( IPortalSession session,
			ServletContext servletContext, UserInfoBean userInfo,
			ProductFeatures.Options feature )
	{
		return getDesignObject( );
	}

	public String getFileName( )
	{
		return fileName;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}

	public String getDocumentName( )
	{
		return documentName;
	}

	public void setDocumentName( String documentName )
	{
		this.documentName = documentName;
	}
}
