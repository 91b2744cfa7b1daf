package com.obvivio.reportcast.utils;

import com.obvivio.reportcast.dstruct.ErrorObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a SOAP response and calls the handler for each element inside the
 * Body. The text of an element is handed over in one piece, whitespace-only
 * text is skipped. A Fault becomes an ErrorObject given to the handler.
 */
public class SoapParser extends DefaultHandler
{
	private final ISoapHandler handler;
	private final StringBuilder text = new StringBuilder();
	private boolean bInBody = false;
	/** Depth below Body: 1 for the Body's own children. */
	private int iDepth = 0;
	/** The fault being read, or null. */
	private ErrorObject fault = null;
	private String sFaultKey = null;

	public SoapParser(ISoapHandler handler)
	{
		this.handler = handler;
	}

	public void parse(InputStream in)
		throws SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			factory.newSAXParser().parse(in, this);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}

	public void startElement(String sUri, String sLocalName, String sQName, Attributes attributes)
		throws SAXException
	{
		flushText();
		if (!bInBody)
		{
			bInBody = "Body".equals(sLocalName);
			return;
		}
		iDepth++;
		if (iDepth == 1 && "Fault".equals(sLocalName))
			fault = new ErrorObject();
		if (fault != null)
			sFaultKey = sLocalName;
		else
			handler.startBodyElement(sUri, sLocalName, sQName, attributes);
	}

	public void endElement(String sUri, String sLocalName, String sQName)
		throws SAXException
	{
		flushText();
		if (!bInBody)
			return;
		if (iDepth == 0)
		{
			bInBody = false;
			return;
		}
		iDepth--;
		if (fault == null)
			handler.endBodyElement(sUri, sLocalName, sQName);
		else if (iDepth == 0)
		{
			ErrorObject eo = fault;
			fault = null;
			handler.fault(eo);
		}
	}

	public void characters(char[] chars, int iStart, int iLength)
	{
		if (iDepth > 0)
			text.append(chars, iStart, iLength);
	}

	private void flushText()
		throws SAXException
	{
		String s = text.toString();
		text.setLength(0);
		if (s.trim().length() == 0)
			return;
		if (fault == null)
			handler.bodyCharacters(s.toCharArray(), 0, s.length());
		else if ("faultcode".equals(sFaultKey) || "ErrorCode".equals(sFaultKey))
			fault.setErrorCode(s.trim());
		else if ("faultstring".equals(sFaultKey))
			fault.setMessage(s.trim());
	}
}
