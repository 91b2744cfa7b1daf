// Stand-in for the report server's SOAP endpoint.
package com.obvivio.stubs.reportserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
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
 * UploadFile stores its attachment in a folder of the stand-in's own and
 * answers a new FileId; GetParameterDefinitions reads that design's
 * parameters with the BIRT engine. A SOAP-with-attachments request
 * (multipart/related) is answered as multipart/related.
 */
public class ReportServerServlet extends HttpServlet
{
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String BOUNDARY = "reportServerAnswer";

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
	/** The attachments of the request being handled, by Content-ID. */
	private Map<String, byte[]> attachments = new HashMap<String, byte[]>();
	/** The uploaded files by FileId, each in its own folder under <code>folder</code>. */
	private final Map<String, File> files = new HashMap<String, File>();
	private File folder = null;
	private static IReportEngine engine = null;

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
		operations.put("UploadFile", this::uploadFile);
		operations.put("GetParameterDefinitions", this::getParameterDefinitions);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String sType = req.getContentType();
		if (sType != null && sType.toLowerCase().startsWith("multipart/related"))
		{
			resp.setStatus(handleRelated(sType, req.getInputStream(), out));
			resp.setContentType("multipart/related; type=\"text/xml\"; boundary=\"" + BOUNDARY + "\"");
			resp.getOutputStream().write(("--" + BOUNDARY + "\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n").getBytes("ISO-8859-1"));
			out.writeTo(resp.getOutputStream());
			resp.getOutputStream().write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("ISO-8859-1"));
			return;
		}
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
		int iStatus = HttpServletResponse.SC_OK;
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
			iStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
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

	/**
	 * Answers a multipart/related request: its first part is the SOAP
	 * request, the others are its attachments.
	 */
	private synchronized int handleRelated(String sType, InputStream in, OutputStream out)
		throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		String sBody = body.toString("ISO-8859-1");
		String sDelimiter = "--" + sType.replaceAll("(?i).*boundary=\"?([^\";]*).*", "$1");
		String[] parts = sBody.split("\r?\n?" + Pattern.quote(sDelimiter));
		attachments = new HashMap<String, byte[]>();
		byte[] soap = new byte[0];
		// parts[0] is the preamble; the part after the closing delimiter starts with "--"
		for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++)
		{
			int iHead = parts[i].indexOf("\r\n\r\n");
			byte[] content = parts[i].substring(iHead + 4).getBytes("ISO-8859-1");
			String sId = parts[i].substring(0, iHead).replaceAll("(?is).*content-id:\\s*<?([^>\r\n]*).*", "$1");
			if (i == 1)
				soap = content;
			else
				attachments.put(sId, content);
		}
		try
		{
			return handle(new ByteArrayInputStream(soap), out);
		}
		finally
		{
			attachments = new HashMap<String, byte[]>();
		}
	}

	/** UploadFile/(Name, ContentId): stores the attachment ContentId as Name and answers its FileId. */
	private void uploadFile(Element request, Element response)
		throws Fault
	{
		String sName = text(request, "Name");
		byte[] content = attachments.get(text(request, "ContentId"));
		if (sName == null || content == null)
			throw new Fault("NoAttachment", "UploadFile needs a Name and the ContentId of an attachment");
		String sId = String.valueOf(files.size() + 1);
		try
		{
			if (folder == null)
				folder = Files.createTempDirectory("reportserver-files").toFile();
			File file = new File(new File(folder, sId), new File(sName).getName());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
			files.put(sId, file);
		}
		catch (IOException e)
		{
			throw new Fault("WriteFailed", "Cannot store " + sName + ": " + e);
		}
		add(response, "FileId", sId);
	}

	/** GetParameterDefinitions/FileId: the design's ParameterDefinition elements, with their choices. */
	private void getParameterDefinitions(Element request, Element response)
		throws Fault
	{
		String sId = text(request, "FileId");
		File file = sId == null ? null : files.get(sId);
		if (file == null)
			throw new Fault("UnknownFile", "No file with the id " + sId);
		String[] types = {"Any", "String", "Float", "Decimal", "DateTime", "Boolean", "Integer", "Date", "Time"};
		String[] controls = {"TextBox", "ListBox", "RadioButton", "CheckBox", "AutoSuggest"};
		IGetParameterDefinitionTask task = null;
		try
		{
			task = engine().createGetParameterDefinitionTask(engine().openReportDesign(file.getPath()));
			Element list = add(response, "ParameterList", null);
			for (Object o : task.getParameterDefns(false))
			{
				if (!(o instanceof IScalarParameterDefn))
					continue;
				IScalarParameterDefn p = (IScalarParameterDefn) o;
				Element def = add(list, "ParameterDefinition", null);
				add(def, "Name", p.getName());
				add(def, "DataType", types[p.getDataType()]);
				add(def, "ControlType", controls[p.getControlType()]);
				add(def, "IsRequired", String.valueOf(p.isRequired()));
				if (p.getPromptText() != null)
					add(def, "DisplayName", p.getPromptText());
				if (task.getDefaultValue(p) != null)
					add(def, "DefaultValue", task.getDefaultValue(p).toString());
				Collection<?> choices = task.getSelectionList(p.getName());
				if (choices != null && !choices.isEmpty())
				{
					Element values = add(def, "SelectValueList", null);
					for (Object c : choices)
						add(values, "String", String.valueOf(((IParameterSelectionChoice) c).getValue()));
				}
			}
		}
		catch (BirtException e)
		{
			throw new Fault("BadDesign", "Cannot read the parameters of " + file.getName() + ": " + e.getMessage());
		}
		finally
		{
			if (task != null)
				task.close();
		}
	}

	/** The BIRT report engine, started on first use and kept for the JVM's life. */
	private static synchronized IReportEngine engine()
		throws BirtException
	{
		if (engine == null)
		{
			EngineConfig config = new EngineConfig();
			Platform.startup(config);
			engine = ((IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY))
				.createReportEngine(config);
		}
		return engine;
	}

	/** The text of the first element sName under e, or null. */
	private static String text(Element e, String sName)
	{
		Node n = e.getElementsByTagName(sName).item(0);
		return n == null ? null : n.getTextContent();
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
