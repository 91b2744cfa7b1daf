package com.obvivio.reportcast.upload;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.dstruct.Parameter;
import com.obvivio.reportcast.exceptions.HttpException;
import com.obvivio.reportcast.utils.DefaultSoapHandler;
import com.obvivio.reportcast.utils.HttpResponse;
import com.obvivio.reportcast.utils.SinglePart;
import com.obvivio.reportcast.utils.SoapParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class parses an HttpResponse to extract the xml parameters 
 * returned by GetParameterDefinitions.
 * 
 */
public class ExtractParametersParser extends DefaultSoapHandler
{
	/**
	 * The parameters extracted from the response
	 */
	private LinkedList parameters = new LinkedList();
	/**
	 * The parameter currently being processed
	 */
	private Parameter parameter = null;
	/**
	 * list of choiceValues for the parameter
	 */
	private transient Vector selectValueList = new Vector();

	
	/**
	 * Parse a HttpResponse and stores the extracted data
	 * 
	 * @param httpResponse the Response to process
	 * @throws SAXException
	 * @throws HttpException
	 * @throws IOException
	 */
	public void processResponse(HttpResponse httpResponse)
		throws SAXException, HttpException, IOException
	{
		// the xml page is located in the first soap block of the 
		// httpResponse.
		SinglePart sp = null;
		// Every part is pulled from the response, but only the first is parsed.
		int iSPCount = 0;
		while((sp = httpResponse.getNextPart()) != null)
		{
			iSPCount++;
			// we're searching for the soap portion
			if (iSPCount == 1)				
				parseSoapBlock(sp);
		}
	}
	
	/**
	 * Parses the contents of the first SinglePart of the 
	 * HttpResponse. This <code>SinglePart</code> should 
	 * boil down to the xml page of parameters.
	 * 
	 * @param sp The SinglePart containing the xml page.
	 */
	private void parseSoapBlock(InputStream sp)
		throws SAXException, HttpException, IOException
	{
		// parse the stream
		SoapParser parser = new SoapParser(this);
		parser.parse(sp);
	}
	
	/**
	 * @return the parameters
	 */
	public final LinkedList getParameters()
	{
		// This is the live list rather than a copy. Parameters appear in document order.
		return parameters;
	}
	
	/**
	 * @return the error object, or null.
	 */
	public final ErrorObject getError()
	{
		// eo is the error object inherited from DefaultSoapHandler.
		return eo;
	}

	/**
	 * Callback that tells us we've entered a new element
	 */
	public void startBodyElement(
		String sUri,
		String sLocalName,
		String sQName,
		Attributes attributes)
		throws SAXException
	{
		// The superclass is called first, before this class adds its own handling.
		super.startBodyElement(sUri,sLocalName,sQName,attributes);
		if (sLocalName.toLowerCase().equals("parameterdefinition"))
		{
			// The choice list is cleared so values from the previous definition do not leak into
			// this one.
			parameter = new Parameter();			
			selectValueList.clear(); 
		}
	}
	
	/**
	 * Mandatory override.
	 */
	public void bodyCharacters(char[] chars,int start,int length) 
		throws SAXException
	{
		super.bodyCharacters(chars, start, length);
		// Character data outside a ParameterDefinition is ignored, because parameter is null
		// there.
		if (parameter != null)
		{
			// add an property to the parameter
			String sValue = new String(chars,start,length);
			// Text of "String" elements becomes a choice value. Any other element's text becomes a
			// property keyed by the element name.
			if ("string".equalsIgnoreCase(sLocalName))
			{
				selectValueList.add(sValue);
			}
			else
			{
				parameter.setProperty(sLocalName,sValue);
			}
		}
	}
	
	/**
	 * Callback that tells us we have left an element
	 */
	public void endBodyElement(String sUri,String sLocalName,String sQName)
		throws SAXException
	{
		super.endBodyElement(sUri, sLocalName, sQName);
		if (sLocalName.toLowerCase().equals("parameterdefinition"))
		{
			// save the parameter we have just read.
			if (parameter != null && parameter.size() > 0)
			{
				// The select list is attached only when at least one choice value was seen.
				if (selectValueList.size() > 0)
				{
					String[] selectValues = 
						(String[]) selectValueList.toArray(new String[selectValueList.size()]);
					parameter.setSelectValueList(selectValues);				
				}
				
				parameters.add(parameter);
			}
			// parameter is reset so that text after the definition is not stored.
			parameter = null;
		}
	}
}
