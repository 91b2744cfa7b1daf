package com.obvivio.reportcast.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.reportcast.dstruct.Parameter;
import com.obvivio.stubs.reportserver.ReportServerServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** The upload job: a browser's form post through the upload servlet to the report server stand-in and back. */
public class UploadFileServletTest
{
	/** The stand-in servlet behind a loopback HTTP server. */
	private static HttpServer reportServer()
		throws Exception
	{
		final ReportServerServlet servlet = new ReportServerServlet();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = x.getRequestBody();
			for (int c; (c = in.read()) >= 0; )
				body.write(c);
			Map<String, Object> resp = new HashMap<String, Object>();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			resp.put("getOutputStream", new ServletOutputStream() {
				public void write(int b) { out.write(b); }
			});
			try
			{
				servlet.service(Fakes.fake(HttpServletRequest.class,
					Fakes.post(x.getRequestHeaders().getFirst("Content-Type"), body.toByteArray(), 1000)),
					Fakes.fake(HttpServletResponse.class, resp));
			}
			catch (ServletException e)
			{
				// HttpHandler.handle may only throw IOException, so ServletException is wrapped.
				throw new IOException(e);
			}
			x.getResponseHeaders().set("Content-Type", (String) resp.get("getContentType"));
			// An empty output gives length 0, which HttpServer treats as a chunked body of any
			// length rather than no body.
			x.sendResponseHeaders((Integer) resp.get("getStatus"), out.size());
			try (OutputStream o = x.getResponseBody())
			{
				out.writeTo(o);
			}
		});
		http.start();
		return http;
	}

	/** Posts the form to the upload servlet; returns the result it forwarded to the page. */
	private static UploadFileResult post(String sServerUrl, byte[] body) throws Exception
	{
		Map<String, Object> context = new HashMap<String, Object>();
		// The fake context answers every getInitParameter call with the server URL, whatever name
		// is asked for.
		context.put("getInitParameter", sServerUrl);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("getServletContext", Fakes.fake(ServletContext.class, context));
		UploadFileServlet servlet = new UploadFileServlet();
		servlet.init(Fakes.fake(ServletConfig.class, config));
		Map<String, Object> answers = Fakes.post("multipart/form-data; boundary=BB", body, 8192);
		answers.put("getRequestURL", new StringBuffer("http://127.0.0.1/upload"));
		// The dispatcher fake shares the request's answers and has no entry for forward or
		// include, so those calls return null and the result stays in the request's attributes.
		answers.put("getRequestDispatcher", Fakes.fake(RequestDispatcher.class, answers));
		HttpServletRequest request = Fakes.fake(HttpServletRequest.class, answers);
		servlet.service(request, Fakes.fake(HttpServletResponse.class, new HashMap<String, Object>()));
		return (UploadFileResult) request.getAttribute("uploadFileResult");
	}

	@Test
	public void anUploadedDesignGetsAFileIdAndItsParametersWithChoices() throws Exception
	{
		HttpServer http = reportServer();
		try
		{
			String sUrl = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/reportServer";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write("--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"params.rptdesign\"\r\n\r\n".getBytes("UTF-8"));
			body.write(Files.readAllBytes(Paths.get(getClass().getResource("/params.rptdesign").toURI())));
			body.write("\r\n--BB--\r\n".getBytes("UTF-8"));
			UploadFileResult result = post(sUrl, body.toByteArray());
			assertTrue(result.isSuccess());
			assertEquals("1", result.getCurrentFile());
			assertEquals(2, result.getReportParameters().size());
			Parameter customer = (Parameter) result.getReportParameters().get(0), region = (Parameter) result.getReportParameters().get(1);
			assertEquals("Acme", customer.getProperties().get("DefaultValue"));
			assertNull(customer.getSelectValueList());
			assertEquals("Region", region.getProperties().get("Name"));
			assertArrayEquals(new String[] {"East", "West", "North"}, region.getSelectValueList());

			// A form without a file part must give the error key and no current file.
			result = post(sUrl, "--BB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--BB--\r\n".getBytes("UTF-8"));
			assertEquals("upload.noFile", result.getErrorMessageItem().getKey());
			assertNull(result.getCurrentFile());
		}
		finally
		{
			http.stop(0);
		}
	}
}
