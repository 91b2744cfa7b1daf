package com.obvivio.reportcast.utils;

import com.obvivio.reportcast.dstruct.ErrorObject;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The callbacks SoapParser makes for the content of a SOAP Body.
 */
public interface ISoapHandler
{
	void startBodyElement(String sUri, String sLocalName, String sQName, Attributes attributes)
		throws SAXException;

	void endBodyElement(String sUri, String sLocalName, String sQName)
		throws SAXException;

	/** The whole text of one element (or of one run between child elements); never whitespace only. */
	void bodyCharacters(char[] chars, int iStart, int iLength)
		throws SAXException;

	/** A SOAP Fault was found in the Body. */
	void fault(ErrorObject eo)
		throws SAXException;
}
