package com.obvivio.reportcast.tags.volume;

import com.obvivio.reportcast.exceptions.ValidateException;
import com.obvivio.reportcast.tags.common.OutermostTag;
import com.obvivio.reportcast.utils.HttpResponse;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.w3c.dom.Element;

/**
 * This class wraps up the AdminOperation to submit to the server.
 * The root element is <code>Administrate</code> and 
 * the next element is <code>AdminOperation</code>,
 * which is populated from this tag's attributes.
 * 
 */
public class SetVolumePropertiesTag extends OutermostTag
{
	////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	////////////////////////////////////////////////////////////////////////
	/**
	 * The New Name of the volume, or null.
	 */
	private transient String sName = null;
	
	/**
	 * The Max Job Retry Count, or null.
	 */
	private transient Integer iMaxJobRetryCount = null;
	
	/**
	 * The Job Retry Interval, or null.
	 */
	private transient Integer iJobRetryInterval = null;
	
	/**
	 * The Default Viewing Preference, or null.
	 */
	private transient String sDefaultViewingPreference = null;
	
	/**
	 * The flag to enable DHTML page caching, or null.
	 */
	private transient Boolean bDHTMLPageCaching = null;
	
	/**
	 * The DHTML Page Caching Expiration Age, or null.
	 */
	private transient Integer iDHTMLPageCachingExpirationAge = null;
	
	/**
	 * The flag to enable Online Backup Mode, or null.
	 */
	private transient Boolean bOnlineBackupMode = null;
	
	/**
	 * The default printer name, or null.
	 */
	private transient String sDefaultPrinter = null;
	
	/**
	 * The default Success Notice Expiration, or -1.
	 */
	private transient int successNoticeExpiration = -1;

	/**
	 * The default Failure Notice Expiration, or -1.
	 */
	private transient int failureNoticeExpiration = -1;
	
	////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the new name of the volume.
	 * 
	 * @param sName the new name of the volume. Set this to the empty string 
	 * to retain the volume's current name.
	 */
	public void setName(String sName)
	{
		// A null, empty or whitespace-only name keeps the previous value, which is null by
		// default, so no Name element is sent. A non-blank value is stored untrimmed.
		if (sName != null && sName.trim().length() != 0)
			this.sName = sName;
	}
	
	/**
	 * Sets the Max Job Retry Count.
	 * 
	 * @param iMaxJobRetryCount a string representing an integer for the 
	 * max number of times to attempt to retry a failed job. An empty 
	 * string is ignored.
	 */
	public void setMaxJobRetryCount(String iMaxJobRetryCount)
		throws ValidateException
	{
		// A null or blank string is ignored, and the field stays null and is omitted from the
		// request.
		if (iMaxJobRetryCount != null && iMaxJobRetryCount.trim().length() != 0)
		{
			try
			{
				// The Integer(String) constructor does not trim its argument. For example, "3"
				// parses, but " 3" and values beyond the int range throw NumberFormatException.
				this.iMaxJobRetryCount = new Integer(iMaxJobRetryCount);
			}
			catch (NumberFormatException e)
			{
				// The parse failure is rethrown as a ValidateException. It carries the tag, the
				// attribute name and the raw value, and names UpdateVolumeProperties as the
				// operation.
				ValidateException ve = new ValidateException();
				ve.setTagClass("SetVolumePropertiesTag");
				ve.setDescription("ParsingError. Attribute: maxJobRetryCount. " +
						"Expected Value: an integer. Actual Value: "+iMaxJobRetryCount);
				ve.setOperation("UpdateVolumeProperties");
				throw ve;
			}
		}
	}
	
	/**
	 * Sets the Job Retry Interval.
	 * 
	 * @param iJobRetryInterval a string representing an integer for the 
	 * retry interval for failed jobs. An empty string is ignored.
	 */
	public void setJobRetryInterval(String iJobRetryInterval)
		throws ValidateException
	{
		// A null or blank string is ignored. Parsing follows the same rules as maxJobRetryCount,
		// so a value with surrounding spaces is rejected.
		if (iJobRetryInterval != null && iJobRetryInterval.trim().length() != 0)
		{
			try
			{
				this.iJobRetryInterval = new Integer(iJobRetryInterval);
			}
			catch (NumberFormatException e)
			{
				ValidateException ve = new ValidateException();
				ve.setTagClass("SetVolumePropertiesTag");
				ve.setDescription("ParsingError. Attribute: jobRetryInterval. " +
						"Expected Value: an integer. Actual Value: "+iJobRetryInterval);
				ve.setOperation("UpdateVolumeProperties");
				throw ve;
			}
		}
	}
	
	/**
	 * Sets the default viewing preference.
	 * 
	 * @param sDefaultViewingPreference the default viewing preference for the 
	 * reports as a string. An empty string is ignored.
	 */
	public void setDefaultViewingPreference(String sDefaultViewingPreference)
	{
		if (sDefaultViewingPreference != null && 
			sDefaultViewingPreference.trim().length() != 0)
			this.sDefaultViewingPreference = sDefaultViewingPreference;
	}
	
	/**
	 * Sets the value for enabling the page caching for DHTML viewers.
	 * 
	 * @param sCaching "true" to enable caching for DHTML, any other value 
	 * disables it.
	 */
	public void setPageCachingForDHTML(String sCaching)
	{
		// Unlike the numeric setters, an empty string is not ignored. new Boolean gives true only
		// for "true" ignoring case, so "" or "yes" sends false.
		if (sCaching != null)
			this.bDHTMLPageCaching = new Boolean(sCaching);
	}
	
	/**
	 * Sets the caching expiration age for DHTML viewers.
	 * 
	 * @param iCachingExpirationAge the default age for reports 
	 * cached in a DHTML viewer. An empty string is ignored.
	 */
	public void setPageCachingExpirationAgeForDHTML(String iCachingExpirationAge)
		throws ValidateException
	{
		// A null or blank string is ignored. An unparseable value raises a ValidateException
		// naming pageCachingExpirationAgeForDHTML.
		if (iCachingExpirationAge != null && iCachingExpirationAge.trim().length() != 0)
		{
			try
			{
				this.iDHTMLPageCachingExpirationAge = new Integer(iCachingExpirationAge);
			}
			catch (NumberFormatException e)
			{
				ValidateException ve = new ValidateException();
				ve.setTagClass("SetVolumePropertiesTag");
				ve.setDescription("ParsingError. Attribute: pageCachingExpirationAgeForDHTML. " +
						"Expected Value: an integer. Actual Value: "+iCachingExpirationAge);
				ve.setOperation("UpdateVolumeProperties");
				throw ve;
			}
		}
	}
	
	/**
	 * Sets the Online Backup Mode.
	 * 
	 * @param sOnlineBackupMode "true" to enable Online Backup Mode, any other 
	 * value disables it.
	 */
	public void setOnlineBackupMode(String sOnlineBackupMode)
	{
		// Only a null value leaves this unset. Any string other than "true" (ignoring case) sends
		// false.
		if (sOnlineBackupMode != null)
			this.bOnlineBackupMode = new Boolean(sOnlineBackupMode);
	}

	/**
	 * Sets the default Printer Name.
	 * 
	 * @param sDefaultPrinter string representing the name of the default printer. 
	 * To unset the default printer, specify as "$$$". To leave the default printer
	 * unchanged, leave this attribute out.
	 */
	public final void setDefaultPrinter(String sDefaultPrinter)
	{
		// The value is stored as given, with no blank check. Null omits the element, and "$$$" is
		// turned into an empty body in constructElements.
		this.sDefaultPrinter = sDefaultPrinter;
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
		// create the SetVolumeProperties request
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
		// expose any error in the "errorSetVolumeProperties" context variable
		if (didFaultOccur())	
			pageContext.setAttribute("errorSetVolumeProperties", getErrorObject());
		// Execution always continues with the page. errorSetVolumeProperties is set only when a
		// fault occurred.
		return(Tag.EVAL_PAGE);
    }

	////////////////////////////////////////////////////////////////////////
	// Create the SOAP request
	////////////////////////////////////////////////////////////////////////
	/**
	 * Creates the SOAP request for this tag. The root element is 
	 * "Administrate", and the "AdminOperation" and "UpdateVolumeProperties" 
	 * fields are added. A "SetAttributes" element then receives one child 
	 * for each attribute of this tag that has been set.
	 */
	protected final void constructElements()
	{
		// generate the first sequence of elements.
		createRootElementForTag("Administrate");
		
		// elem is reassigned so that UpdateVolumeProperties nests inside AdminOperation.
		// SetAttributes is then the parent of every attribute element.
		elem = createChildElement(elem, "AdminOperation");
		elem = createChildElement(elem, "UpdateVolumeProperties");
		Element setAttributes = createChildElement(elem, "SetAttributes");
		Element arg;
		
		// map attribute names to values corresponding to the 
		// sequential order of the SetAttributes elements
		String[] attrs = 
		{
			"Name",
			"DefaultPrinterName",
			"MaxJobRetryCount",
			"JobRetryInterval",
			"DefaultViewingPreference",
			"DHTMLPageCaching",
			"DHTMLPageCachingExpirationAge",
			"OnlineBackupMode",
			"DefaultSuccessNoticeExpiration",
			"DefaultFailureNoticeExpiration"
		};

		// Entries must stay index-aligned with attrs, because vals[i] is written under attrs[i].
		// For the expirations, any negative value is omitted while 0 is sent; for example, -1
		// sends nothing and 0 sends "0".
		Object[] vals =
		{
			this.sName,
			this.sDefaultPrinter,
			this.iMaxJobRetryCount,
			this.iJobRetryInterval,
			this.sDefaultViewingPreference,
			this.bDHTMLPageCaching,
			this.iDHTMLPageCachingExpirationAge,
			this.bOnlineBackupMode,
			this.successNoticeExpiration > -1 ? new Integer(this.successNoticeExpiration) : null,
			this.failureNoticeExpiration > -1 ? new Integer(this.failureNoticeExpiration) : null
		};
		
		for (int i=0; i<attrs.length; i++)
		{
			// A null value means the attribute was not set, so no element is created for it. The
			// elements appear in attrs order.
			if (vals[i] != null)
			{
				// The cast to String below holds because the DefaultPrinterName slot always
				// carries sDefaultPrinter.
				arg = createChildElement(setAttributes, attrs[i]);
				
				// "$$$" clears the default printer
				if ("DefaultPrinterName".equalsIgnoreCase(attrs[i]) && "$$$".equalsIgnoreCase((String)vals[i]))
					this.setElementBody(arg, "");
				else 
					this.setElementBody(arg, vals[i].toString());
			}
		}
	}

	/**
	 * Releases the data from previous invocations of this tag.
	 */
	public void release()
	{
		// Resetting to null and -1 restores the "not set" markers. Otherwise a reused instance
		// would resend values from a previous page.
		super.release();
		sName = null;
		
		iMaxJobRetryCount = null;
		iJobRetryInterval = null;
		sDefaultViewingPreference = null;
		bDHTMLPageCaching = null;
		iDHTMLPageCachingExpirationAge = null;
		bOnlineBackupMode = null;
		sDefaultPrinter = null;
		failureNoticeExpiration = -1;
		successNoticeExpiration = -1;
	}

	/**
	 * Set the failureNoticeExpiration.
	 * @param failureNoticeExpiration The failureNoticeExpiration to set.
	 */
	public void setFailureNoticeExpiration(int failureNoticeExpiration) 
	{
		// A negative value leaves the failure expiration out of the request. Zero and above are
		// sent.
		this.failureNoticeExpiration = failureNoticeExpiration;
	}
	
	/**
	 * Set the successNoticeExpiration.
	 * @param successNoticeExpiration The successNoticeExpiration to set.
	 */
	public void setSuccessNoticeExpiration(int successNoticeExpiration) 
	{
		// A negative value leaves the success expiration out of the request. Zero and above are
		// sent.
		this.successNoticeExpiration = successNoticeExpiration;
	}
}
