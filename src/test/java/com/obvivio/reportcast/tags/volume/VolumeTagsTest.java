/*
 * Drives the volume tags through the doStartTag and doEndTag cycle a JSP container uses. Before
 * each test an HttpServer is started on a loopback port chosen by the system. Its single handler
 * reads the whole request body, keeps it in sLastRequest, passes it to a ReportServerServlet, and
 * writes back the returned status and output; with a response length of 0 the reply is sent
 * chunked. Each tag runs in a MockPageContext whose page URL carries that server's port and whose
 * reportServerURL is usually /reportServer. Tests then check the page attributes the tag set and
 * the last request body.
 */
package com.obvivio.reportcast.tags.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.dstruct.VolumeProperties;
import com.obvivio.reportcast.exceptions.ValidateException;
import com.obvivio.reportcast.tags.common.OutermostTag;
import com.obvivio.stubs.reportserver.ReportServerServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The volume tags driven as a JSP container drives them, against the report server stand-in (answers chunked). */
public class VolumeTagsTest
{
	private ReportServerServlet server;
	private HttpServer http;
	/**
	 * Written by the server's handler thread and read by the test after the tag's call has
	 * returned.
	 */
	private String sLastRequest;

	@Before
	public void start() throws Exception
	{
		startServer(new ReportServerServlet());
	}

	private void startServer(ReportServerServlet s) throws Exception
	{
		// When a test swaps in another servlet, the server started before the test is stopped
		// first, so only one is listening.
		if (http != null)
			http.stop(0);
		server = s;
		// Port 0 lets the system pick a free port, which run reads back through getAddress.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			ByteArrayOutputStream req = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
			InputStream in = x.getRequestBody();
			for (int c; (c = in.read()) >= 0; )
				req.write(c);
			sLastRequest = req.toString("UTF-8");
			// The servlet's return value becomes the HTTP status.
			int iStatus = server.handle(new ByteArrayInputStream(req.toByteArray()), out);
			x.sendResponseHeaders(iStatus, 0);
			try (OutputStream body = x.getResponseBody())
			{
				out.writeTo(body);
			}
		});
		http.start();
	}

	@After
	public void stop()
	{
		http.stop(0);
	}

	private MockPageContext run(OutermostTag tag, String sServerUrl) throws Exception
	{
		// The page URL carries the live server's port, and tests that pass the relative
		// /reportServer rely on the tag reaching that server from it.
		MockPageContext page = new MockPageContext("http://127.0.0.1:" + http.getAddress().getPort() + "/volume",
			Collections.singletonMap("reportServerURL", sServerUrl));
		tag.setPageContext(page);
		// Both return codes are asserted for every run, including failing ones, so an error never
		// stops the page.
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		return page;
	}

	private VolumeProperties read() throws Exception
	{
		MockPageContext page = run(new GetVolumePropertiesTag(), "/reportServer");
		assertNull(page.getAttribute("errorGetVolumeProperties"));
		return (VolumeProperties) page.getAttribute("volumeProperties");
	}

	@Test
	public void getVolumePropertiesExposesTheServersVolume() throws Exception
	{
		VolumeProperties volume = read();
		assertEquals("Default Volume", volume.getProperties().get("Name"));
		assertEquals("60", volume.getProperties().get("JobRetryInterval"));
		// Checks the XML body the tag sent, not only the parsed result.
		assertTrue(sLastRequest.contains("<GetVolumeProperties><ResultDef><String>VolumeProperties</String></ResultDef></GetVolumeProperties>"));
	}

	@Test
	public void setVolumePropertiesUpdatesWhatTheNextReadSees() throws Exception
	{
		SetVolumePropertiesTag set = new SetVolumePropertiesTag();
		set.setName("Sales");
		set.setMaxJobRetryCount("3");
		set.setDefaultPrinter("LaserJet");
		set.setSuccessNoticeExpiration(0);
		assertNull(run(set, "/reportServer").getAttribute("errorSetVolumeProperties"));
		VolumeProperties volume = read();
		assertEquals("Sales", volume.getProperties().get("Name"));
		assertEquals("3", volume.getProperties().get("MaxJobRetryCount"));
		assertEquals("LaserJet", volume.getProperties().get("DefaultPrinterName"));

		set = new SetVolumePropertiesTag();
		// $$$ clears the printer: the request carries an empty DefaultPrinterName element, and the
		// next read has no value for it.
		set.setDefaultPrinter("$$$");
		run(set, "/reportServer");
		assertTrue(sLastRequest.contains("<SetAttributes><DefaultPrinterName/></SetAttributes>"));
		assertNull(read().getProperties().get("DefaultPrinterName"));
	}

	@Test
	public void setVolumePropertiesRejectsANonInteger() throws Exception
	{
		try
		{
			// The setter validates its input, so the exception comes before any page context or
			// server is involved.
			new SetVolumePropertiesTag().setPageCachingExpirationAgeForDHTML("ten");
			fail();
		}
		catch (ValidateException e)
		{
			assertTrue(e.getMessage().contains("Attribute: pageCachingExpirationAgeForDHTML"));
		}
	}

	@Test
	public void aFaultBecomesTheTagsErrorVariable() throws Exception
	{
		// The instance initializer removes Administrate from the servlet's operations, so the
		// server answers with a fault. The tag turns that fault into its error variable instead of
		// throwing.
		startServer(new ReportServerServlet() { { operations.remove("Administrate"); } });
		SetVolumePropertiesTag set = new SetVolumePropertiesTag();
		set.setName("Sales");
		ErrorObject error = (ErrorObject) run(set, "/reportServer").getAttribute("errorSetVolumeProperties");
		assertEquals("UnknownOperation", error.getErrorCode());
		assertEquals("Unknown operation: Administrate", error.getMessage());
	}

	@Test
	public void setScheduleSendsTheAutoArchiveSchedules() throws Exception
	{
		SetScheduleTag schedule = new SetScheduleTag();
		schedule.setIsArchive("TRUE");
		MockPageContext page = run(schedule, "/reportServer");
		assertNull(page.getAttribute("errorSetSchedule"));
		assertNull(page.getAttribute("connectError"));
		// The schedule is sent as an Administrate request that updates the volume properties.
		assertTrue(sLastRequest.contains("<Administrate><AdminOperation><UpdateVolumeProperties><SetAutoArchiveSchedules/>"));
	}

	@Test
	public void anUnreachableServerSetsConnectErrorAndThePageGoesOn() throws Exception
	{
		int iPort;
		// The try block closes the socket and frees the port before the tag tries to connect to
		// it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			iPort = closed.getLocalPort();
		}
		// An absolute URL is used here in place of the relative path, so the tag connects to the
		// freed port.
		MockPageContext page = run(new GetVolumePropertiesTag(), "http://127.0.0.1:" + iPort + "/reportServer");
		assertEquals("connectError", ((ErrorObject) page.getAttribute("connectError")).getErrorCode());
		assertNull(page.getAttribute("volumeProperties"));
	}
}
