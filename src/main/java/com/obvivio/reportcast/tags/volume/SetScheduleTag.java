package com.obvivio.reportcast.tags.volume;

import com.obvivio.reportcast.tags.common.OutermostTag;
import com.obvivio.reportcast.utils.HttpResponse;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class wraps up the AdminOperation to submit to the server.
 * The root element is <code>Administrate</code> and 
 * the next element is <code>AdminOperation</code>.
 * The <code>isArchive</code> attribute determines whether the schedule is 
 * for auto archive or for online backup.
 * 
 */
public class SetScheduleTag extends OutermostTag
{
	////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	////////////////////////////////////////////////////////////////////////
	/**
	 * Tells if this is an Auto Archive or Online Backup schedule.
	 */
	private boolean isArchive = false;

	////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	////////////////////////////////////////////////////////////////////////
	/**
	 * Determines whether isArchive is true.
	 * 
	 * @param sArchive "true" if this schedule is for auto archive.
	 */
	public final void setIsArchive(String sArchive)
	{
		// A null value, or any value other than "true" (ignoring case), selects online backup. A
		// later call overrides an earlier one.
		if (sArchive != null && sArchive.equalsIgnoreCase("true"))
			isArchive = true;
		else
			isArchive = false;
	}

	////////////////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////////////////
	/**
	 * Called first when we encounter the beginning of this tag. 
	 */	
	public int doStartTag()
		throws JspException
	{
		// create the SetSchedule request
		constructElements();
		// there's no need to continue looking for errors; 
		// everything in the body is ignored.
		return (BodyTag.EVAL_BODY_BUFFERED); 
    }

    /**
     * Called last when we encounter the end of this tag. 
     */
	public int doEndTag()
		throws JspException
	{
		// submit the request and extract any response
		HttpResponse response = submitRequest();
		// if there's an error, it's already in the error structure.
		if (response == null)
			return(Tag.EVAL_PAGE);
		// look for interesting stuff in the response: error or nothing?
		processResponse(response);
		// expose any error in the "errorSetSchedule" context variable
		if (didFaultOccur())	
			pageContext.setAttribute("errorSetSchedule", getErrorObject());
		// Execution always continues with the page. On success no attribute is set, so
		// errorSetSchedule remains unset.
		return(Tag.EVAL_PAGE);
    }

	////////////////////////////////////////////////////////////////////////
	// Create the SOAP request
	////////////////////////////////////////////////////////////////////////
	/**
	 * Creates the SOAP request for this tag. The root element is 
	 * "Administrate", and the "AdminOperation" and "UpdateVolumeProperties" 
	 * fields are added, followed by either "SetAutoArchiveSchedules" or 
	 * "SetOnlineBackupSchedules".
	 */
	protected final void constructElements()
	{
		// generate the first sequence of elements.
		createRootElementForTag("Administrate");
		// elem is reassigned at each step, so every element nests inside the previous one. When
		// this method finishes, elem points at the schedules element.
		elem = createChildElement(elem, "AdminOperation");
		
		// the next sequence depends on whether we're setting 
		// auto archive schedules or online backup schedules
		elem = createChildElement(elem, "UpdateVolumeProperties");
		// isArchive must already be set when doStartTag runs, because the choice is fixed here.
		// The container applies tag attributes before doStartTag.
		if (isArchive)
			elem = createChildElement(elem, "SetAutoArchiveSchedules");
		else
			elem = createChildElement(elem, "SetOnlineBackupSchedules");
	}

	/**
	 * Releases the data from previous invocations of this tag.
	 */
	public void release()
	{
		super.release();
	}
}
