package com.obvivio.reportcast.utils;

import com.obvivio.reportcast.dstruct.ErrorObject;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SOAP handler that keeps the fault and the name of the current element.
 */
public class DefaultSoapHandler implements ISoapHandler
{
	/** The SOAP Fault of the response, or null. */
	protected ErrorObject eo = null;
	/** Local name of the most recently started Body element. */
	protected String sLocalName = null;

	public void startBodyElement(String sUri, String sLocalName, String sQName, Attributes attributes)
		throws SAXException
	{
		this.sLocalName = sLocalName;
	}

	public void endBodyElement(String sUri, String sLocalName, String sQName)
		throws SAXException
	{
	}

	public void bodyCharacters(char[] chars, int iStart, int iLength)
		throws SAXException
	{
	}

	public void fault(ErrorObject eo)
		throws SAXException
	{
		this.eo = eo;
	}
}
