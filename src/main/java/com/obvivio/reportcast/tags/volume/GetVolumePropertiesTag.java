package com.obvivio.reportcast.tags.volume;

import com.obvivio.reportcast.dstruct.VolumeProperties;
import com.obvivio.reportcast.tags.common.OutermostTag;
import com.obvivio.reportcast.utils.HttpResponse;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This tag retrieves the properties of the specified volume.
 * The properties are stored in a component of class 
 * <code>com.obvivio.reportcast.dstruct.VolumeProperties</code>
 * which is exposed in the variable named 
 * <code>volumeProperties</code>.
 * 
 */
public class GetVolumePropertiesTag extends OutermostTag
{
	////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	////////////////////////////////////////////////////////////////////////
	/**
	 * Current volume. 
	 */
	private transient VolumeProperties curVolume = null;
	/**
	 * Flag indicating that we're currently processing a "VolumeProperties" start 
	 * tag.
	 */
	private transient boolean bProcessingVolume = false;
	/**
	 * Current key (volume element name) (soap:elementname).
	 */
	private transient String sCurKey = null;
	
	////////////////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////////////////
	/**
	 * Called first when we encounter the beginning of this tag. 
	 */	
	public int doStartTag()
		throws JspException
	{
		// create the GetVolumeProperties request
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
		// look for interesting stuff in the response: error or volume?
		processResponse(response);
		// if we have an error, create the error object and expose it 
		// in the "errorGetVolumeProperties" context variable.
		if (didFaultOccur())	
			pageContext.setAttribute("errorGetVolumeProperties", getErrorObject());
		else
			// Expose the filled in Volume structure to the current page
			pageContext.setAttribute("volumeProperties",curVolume);
		// Execution always continues with the rest of the page. Only one of the two page
		// attributes is set on a given pass: the error object or the volume.
		return(Tag.EVAL_PAGE);
    }

//////////////////////////////////////////////////////////////////////////
// Create the SOAP request
//////////////////////////////////////////////////////////////////////////
	/**
	 * Creates the SOAP request for this tag. Builds the GetVolumeProperties 
	 * request:
	 * <code>
	 * &lt;GetVolumeProperties&gt;
	 *     &lt;ResultDef&gt;
	 * 		 &lt;String&gt;VolumeProperties&lt;/String&gt;
	 * 	   &lt;/ResultDef&gt;
	 * &lt;/GetVolumeProperties&gt;
	 * </code>
	 */
	protected final void constructElements()
	{
		// generate the first elements.
		createRootElementForTag("GetVolumeProperties");
	
		// Construct the request parameters
		this.setElementBody(createChildElement(createChildElement(this.elem, "ResultDef"), "String"),
				"VolumeProperties");
	}
	
	////////////////////////////////////////////////////////////////////////
	// Process the SOAP response
	////////////////////////////////////////////////////////////////////////
	/**
	 * Called by SoapParser when it finds the beginning of a tag and the 
	 * previous tag is considered to be part of the body.
	 * 
	 * @param sUri the namespace URI of the element's prefix name.
	 * @param sLocalName the local name of the element itself.
	 * @param sQName the combined prefix:elementname.
	 * @param attributes attributes attached to the start tag.
	 * @exception SAXException, never thrown 	
	 */
	public void startBodyElement(String sUri,String sLocalName, 
			String sQName, Attributes attributes)
		throws SAXException
	{
		///////////////////////////////////////////////////////
		// At this point the predefined elements have been 
		// processed:		<Envelope>
		//					<Body>
		///////////////////////////////////////////////////////
		// Response, element setup. We save the fieldname
		sCurKey = sLocalName;
		// create a new Volume object
		if (sLocalName.equalsIgnoreCase("volumeproperties"))
		{
			// The match ignores case. Each VolumeProperties start element replaces curVolume, so
			// if the response holds several, only the last one is exposed.
			curVolume = new VolumeProperties();
			// This flag limits which character data becomes properties. Text outside the
			// VolumeProperties element is never stored.
			bProcessingVolume = true;
		}
	}

	/**
	 * Called by SoapParser when it encounters the end tag of a 
	 * SOAP element.
	 * 
	 * @param sUri the namespace URI of the element's prefix name.
	 * @param sLocalName the local name of the element itself.
	 * @param sQName the combined prefix:elementname.
	 * @exception SAXException, never thrown. 	
	 */
	public void endBodyElement(	String sUri, String sLocalName, 
								String sQName)
		throws SAXException
	{
		// sCurKey is not cleared here. Clearing the flag is what keeps later text out of the
		// volume.
		if (sLocalName.equalsIgnoreCase("volumeproperties"))
			bProcessingVolume = false;
	}


	/**
	 * Called by SoapParser when it encounters a section of 
	 * character data. The character data may be spread out over 
	 * several calls.
	 * 
	 * @param chars An array of characters representing the data.
	 * @param iStart The index of the first data character.
	 * @param iLength The number of characters in the data.
	 * @exception SAXException, never thrown. 	
	 */
	public void bodyCharacters(char[] chars, int iStart, 
				int iLength) throws SAXException
	{
		///////////////////////////////////////////////////////
		// The character data is the value of the volume
		// property named by the current element.
		///////////////////////////////////////////////////////		
		String s = new String(chars,iStart,iLength);
		// curVolume is never null while the flag is set, because both are set together. sCurKey is
		// the name of the most recently started element, so text is stored under that name.
		if (bProcessingVolume)
		{
			curVolume.setProperty(sCurKey,s);
		}
	}

	/**
	 * Releases the data from previous invocations of this tag.
	 */
	public void release()
	{
		// The parent state is released first. The fields are then reset to their initial values,
		// so a pooled instance reused for another page does not expose the previous volume.
		super.release();
		curVolume = null;
		bProcessingVolume = false;
		sCurKey = null;
	}
}
