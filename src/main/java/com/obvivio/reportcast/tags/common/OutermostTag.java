package com.obvivio.reportcast.tags.common;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.utils.HttpResponse;
import com.obvivio.reportcast.utils.ISoapHandler;
import com.obvivio.reportcast.utils.SinglePart;
import com.obvivio.reportcast.utils.SoapParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The base of the tags that send one SOAP request to the report server. A
 * tag builds its operation element with createRootElementForTag and
 * createChildElement, sends it with submitRequest and reads the answer
 * with processResponse, which calls the tag's parser callbacks.
 * The server's URL is the context-param <code>reportServerURL</code>,
 * resolved against the page's URL when it is relative.
 */
public abstract class OutermostTag extends BodyTagSupport implements ISoapHandler
{
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String URL_PARAM = "reportServerURL";

	/** The element the tag is building. */
	protected Element elem = null;
	private Document doc = null;
	private ErrorObject eo = null;

	/**
	 * Starts a new request: a SOAP envelope whose Body holds the
	 * operation element sName, which becomes <code>elem</code>.
	 */
	protected Element createRootElementForTag(String sName)
	{
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		Element envelope = doc.createElementNS(SOAP_NS, "soap:Envelope");
		doc.appendChild(envelope);
		Element body = doc.createElementNS(SOAP_NS, "soap:Body");
		envelope.appendChild(body);
		eo = null;
		elem = createChildElement(body, sName);
		return elem;
	}

	protected Element createChildElement(Element parent, String sName)
	{
		Element child = doc.createElement(sName);
		parent.appendChild(child);
		return child;
	}

	protected void setElementBody(Element element, String sText)
	{
		element.appendChild(doc.createTextNode(sText));
	}

	/**
	 * Posts the request to the report server.
	 * 
	 * @return the response, or null when the server cannot be reached; the
	 * error is then the page attribute <code>connectError</code>.
	 */
	protected HttpResponse submitRequest()
		throws JspException
	{
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
		}
		catch (TransformerException e)
		{
			throw new JspException(e);
		}
		try
		{
			URL page = new URL(((HttpServletRequest) pageContext.getRequest()).getRequestURL().toString());
			URL server = new URL(page, pageContext.getServletContext().getInitParameter(URL_PARAM));
			return HttpResponse.post(server, "text/xml; charset=utf-8", xml.toByteArray());
		}
		catch (IOException e)
		{
			eo = new ErrorObject("connectError", "Cannot connect to the report server: " + e);
			pageContext.setAttribute("connectError", eo);
			return null;
		}
	}

	/**
	 * Parses the first part of the response with this tag's callbacks; any
	 * other part is skipped. An unreadable response is recorded as a fault.
	 */
	protected void processResponse(HttpResponse response)
	{
		try
		{
			SinglePart part;
			for (int i = 0; (part = response.getNextPart()) != null; i++)
				if (i == 0)
					new SoapParser(this).parse(part);
		}
		catch (Exception e)
		{
			eo = new ErrorObject(e.getClass().getSimpleName(), e.getMessage());
		}
		finally
		{
			response.closeSocket();
		}
	}

	protected boolean didFaultOccur()
	{
		return eo != null;
	}

	protected ErrorObject getErrorObject()
	{
		return eo;
	}

	public void fault(ErrorObject eo)
	{
		this.eo = eo;
	}

	public void startBodyElement(String sUri, String sLocalName, String sQName, Attributes attributes)
		throws SAXException
	{
	}

	public void endBodyElement(String sUri, String sLocalName, String sQName)
		throws SAXException
	{
	}

	public void bodyCharacters(char[] chars, int iStart, int iLength)
		throws SAXException
	{
	}

	public void release()
	{
		super.release();
		elem = null;
		doc = null;
		eo = null;
	}
}
