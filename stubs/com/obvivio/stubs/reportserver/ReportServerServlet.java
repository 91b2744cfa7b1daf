package com.obvivio.stubs.reportserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stand-in for the report server's SOAP endpoint (the volume administration
 * API). It keeps one volume's properties and schedules in memory: an update
 * is seen by the next read. The operation is the first element of the SOAP
 * Body; to add one, put its handler in <code>operations</code>. An unknown
 * operation or attribute is answered with a SOAP Fault (HTTP 500). Login
 * checks a user of <code>users</code> (Administrator, password adminpw) on
 * this volume and answers a new AuthId.
 */
public class ReportServerServlet extends HttpServlet
{
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** One SOAP operation: reads its request element and fills its response element. */
	protected interface Operation
	{
		void run(Element request, Element response) throws Fault;
	}

	/** Becomes a SOAP Fault; the code goes to detail/ErrorCode. */
	protected static class Fault extends Exception
	{
		final String sCode;

		Fault(String sCode, String sMessage)
		{
			super(sMessage);
			this.sCode = sCode;
		}
	}

	/** The operations by the local name of their request element. */
	protected final Map<String, Operation> operations = new HashMap<String, Operation>();
	private final Map<String, String> volume = new LinkedHashMap<String, String>();
	/** The schedule lists as last set, by name (AutoArchiveSchedules, OnlineBackupSchedules). */
	private final Map<String, Element> schedules = new HashMap<String, Element>();
	private final Document store = newDocument();
	/** The users' passwords, by user name. */
	private final Map<String, String> users = new HashMap<String, String>();

	public ReportServerServlet()
	{
		String[][] initial = {{"Name", "Default Volume"}, {"DefaultPrinterName", ""}, {"MaxJobRetryCount", "0"},
			{"JobRetryInterval", "60"}, {"DefaultViewingPreference", "DHTML"}, {"DHTMLPageCaching", "true"},
			{"DHTMLPageCachingExpirationAge", "60"}, {"OnlineBackupMode", "false"},
			{"DefaultSuccessNoticeExpiration", "0"}, {"DefaultFailureNoticeExpiration", "0"}};
		for (String[] p : initial)
			volume.put(p[0], p[1]);
		schedules.put("AutoArchiveSchedules", store.createElement("AutoArchiveSchedules"));
		schedules.put("OnlineBackupSchedules", store.createElement("OnlineBackupSchedules"));
		operations.put("GetVolumeProperties", this::getVolumeProperties);
		operations.put("Administrate", this::administrate);
		operations.put("Login", this::login);
		users.put("Administrator", "adminpw");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resp.setStatus(handle(req.getInputStream(), out));
		resp.setContentType("text/xml; charset=utf-8");
		out.writeTo(resp.getOutputStream());
	}

	/** Answers one SOAP request; returns the HTTP status (500 for a Fault). */
	public synchronized int handle(InputStream in, OutputStream out)
		throws IOException
	{
		Document answer = newDocument();
		Element envelope = answer.createElementNS(SOAP_NS, "soap:Envelope");
		Element body = answer.createElementNS(SOAP_NS, "soap:Body");
		answer.appendChild(envelope).appendChild(body);
		int iStatus = 200;
		try
		{
			Element request = null;
			try
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Node b = f.newDocumentBuilder().parse(in).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
				request = b == null ? null : first((Element) b);
			}
			catch (Exception e)
			{
				throw new Fault("BadRequest", "Unreadable SOAP request: " + e.getMessage());
			}
			Operation op = request == null ? null : operations.get(request.getLocalName());
			if (op == null)
				throw new Fault("UnknownOperation", "Unknown operation: " + (request == null ? "none" : request.getLocalName()));
			op.run(request, (Element) body.appendChild(answer.createElement(request.getLocalName() + "Response")));
		}
		catch (Fault f)
		{
			iStatus = 500;
			while (body.getFirstChild() != null)
				body.removeChild(body.getFirstChild());
			Element fault = (Element) body.appendChild(answer.createElementNS(SOAP_NS, "soap:Fault"));
			add(fault, "faultcode", "soap:Client");
			add(fault, "faultstring", f.getMessage());
			add(add(fault, "detail", null), "ErrorCode", f.sCode);
		}
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		return iStatus;
	}

	private void getVolumeProperties(Element request, Element response)
	{
		Element props = add(response, "VolumeProperties", null);
		for (Map.Entry<String, String> p : volume.entrySet())
			add(props, p.getKey(), p.getValue());
		for (Element s : schedules.values())
			response.appendChild(response.getOwnerDocument().importNode(s, true));
	}

	/** Administrate/AdminOperation/UpdateVolumeProperties/(SetAttributes|Set...Schedules); all or nothing. */
	private void administrate(Element request, Element response)
		throws Fault
	{
		Map<String, String> attrs = new HashMap<String, String>();
		Map<String, Element> lists = new HashMap<String, Element>();
		for (Element adminOp : children(request))
			for (Element update : children(adminOp))
			{
				if (!"AdminOperation".equals(adminOp.getLocalName()) || !"UpdateVolumeProperties".equals(update.getLocalName()))
					throw new Fault("UnknownOperation", "Unknown admin operation: " + update.getLocalName());
				for (Element set : children(update))
				{
					String sName = set.getLocalName();
					if ("SetAttributes".equals(sName))
						for (Element attr : children(set))
						{
							if (!volume.containsKey(attr.getLocalName()))
								throw new Fault("UnknownAttribute", "Unknown volume attribute: " + attr.getLocalName());
							attrs.put(attr.getLocalName(), attr.getTextContent());
						}
					else if (sName.startsWith("Set") && schedules.containsKey(sName.substring(3)))
						lists.put(sName.substring(3), set);
					else
						throw new Fault("UnknownOperation", "Unknown volume update: " + sName);
				}
			}
		volume.putAll(attrs);
		for (Map.Entry<String, Element> l : lists.entrySet())
		{
			Element copy = store.createElement(l.getKey());
			for (Element schedule : children(l.getValue()))
				copy.appendChild(store.importNode(schedule, true));
			schedules.put(l.getKey(), copy);
		}
	}

	/** Login/(User, Password, Volume): answers LoginResponse/AuthId. */
	private void login(Element request, Element response)
		throws Fault
	{
		Map<String, String> login = new HashMap<String, String>();
		for (Element e : children(request))
			login.put(e.getLocalName(), e.getTextContent());
		if (!volume.get("Name").equals(login.get("Volume")))
			throw new Fault("UnknownVolume", "No volume " + login.get("Volume"));
		String sPassword = users.get(login.get("User"));
		if (sPassword == null || !sPassword.equals(login.get("Password")))
			throw new Fault("LoginFailed", "Wrong user name or password");
		add(response, "AuthId", java.util.UUID.randomUUID().toString());
	}

	private static Element add(Element parent, String sName, String sText)
	{
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(sName));
		if (sText != null)
			e.setTextContent(sText);
		return e;
	}

	private static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element first(Element parent)
	{
		List<Element> list = children(parent);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
