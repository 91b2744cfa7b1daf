/*
 * Checks HttpResponse and SoapParser on raw HTTP answers sent by a one-shot loopback server.
 * getNextPart hands out the response body one part at a time and gives null when none is left.
 * SoapParser then streams a part's XML into a Recorder, and the tests compare the recorded calls.
 * A bad status or a broken multipart body must surface as HttpException from getNextPart.
 */
package com.obvivio.reportcast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.reportcast.exceptions.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;

/** HttpResponse and SoapParser on raw answers from a loopback socket. */
public class SoapParserTest
{
	/**
	 * The Header holds an Id element; since Recorder only hears body callbacks, that element must
	 * never appear among the recorded calls.
	 */
	private static final String ENV = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><Id>h</Id></s:Header><s:Body>";

	/** Records the callbacks as "<name", ">name" and "text". */
	static class Recorder extends DefaultSoapHandler
	{
		final List<String> calls = new ArrayList<String>();

		public void startBodyElement(String u, String n, String q, Attributes a) { calls.add("<" + n); }
		public void endBodyElement(String u, String n, String q) { calls.add(">" + n); }
		public void bodyCharacters(char[] c, int s, int l) { calls.add(new String(c, s, l)); }
	}

	/** A response whose bytes come from a one-shot loopback server. */
	private static HttpResponse answer(String sRaw) throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final byte[] raw = sRaw.getBytes("UTF-8");
		new Thread(() -> {
			try (Socket s = server.accept(); OutputStream out = s.getOutputStream())
			{
				out.write(raw);
			}
			catch (Exception e)
			{
				// the test fails on the client side
			}
			finally
			{
				try { server.close(); } catch (Exception e) { }
			}
		}).start();
		return new HttpResponse(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
	}

	private static Recorder parse(SinglePart part) throws Exception
	{
		Recorder r = new Recorder();
		new SoapParser(r).parse(part);
		return r;
	}

	@Test
	public void aFaultBecomesTheHandlersErrorObjectAndNoText() throws Exception
	{
		String sXml = ENV + "<s:Fault><faultcode>s:Client</faultcode><faultstring>No such volume</faultstring>"
			+ "<detail><ErrorCode>3003</ErrorCode></detail></s:Fault></s:Body></s:Envelope>";
		// Content-Length uses the character count, which equals the byte count for this ASCII
		// text.
		HttpResponse response = answer("HTTP/1.1 500 Server Error\r\nContent-Type: text/xml\r\nContent-Length: "
			+ sXml.length() + "\r\n\r\n" + sXml);
		// A 500 status still hands out the part, unlike the 404 in the last test, and the Fault
		// must give no body callbacks.
		Recorder r = parse(response.getNextPart());
		assertEquals(500, response.getStatus());
		assertEquals("3003", r.eo.getErrorCode());
		assertEquals("No such volume", r.eo.getMessage());
		assertEquals(0, r.calls.size());
		// A body that is not multipart is expected to be a single part, so the second call gives
		// null.
		assertNull(response.getNextPart());
		response.closeSocket();
	}

	@Test
	public void chunkedTextOfOneElementArrivesInOnePieceWithoutWhitespace() throws Exception
	{
		String sXml = ENV + "<R>\n  <Name>Sales &amp; </Name>\n</R></s:Body></s:Envelope>";
		// The split falls inside the entity, so the first chunk ends with "&a" and the second
		// starts with "mp;".
		int iSplit = sXml.indexOf("&amp;") + 2;
		String a = sXml.substring(0, iSplit), b = sXml.substring(iSplit);
		// The first size line carries the extension ";x=1", and a trailer follows the zero-size
		// last chunk; the reader must skip both.
		HttpResponse response = answer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
			+ Integer.toHexString(a.length()) + ";x=1\r\n" + a + "\r\n" + Integer.toHexString(b.length()) + "\r\n" + b
			+ "\r\n0\r\nTrailer: t\r\n\r\n");
		Recorder r = parse(response.getNextPart());
		// The text must arrive as one piece with the entity decoded and its trailing space kept,
		// while whitespace-only text between elements gives no call.
		assertEquals("[<R, <Name, Sales & , >Name, >R]", r.calls.toString());
		assertNull(r.eo);
	}

	@Test
	public void aMultipartBodyIsHandedOutPartByPart() throws Exception
	{
		String sXml = ENV + "<FileId>42</FileId></s:Body></s:Envelope>";
		// The boundary is quoted and comes after another parameter of the content type.
		HttpResponse response = answer("HTTP/1.1 200 OK\r\nContent-Type: multipart/related; type=\"text/xml\"; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: text/xml\r\n\r\n" + sXml + "\r\n--b1\r\n\r\nline1\r\n--b\r\n--b1--\r\n");
		assertEquals("[<FileId, 42, >FileId]", parse(response.getNextPart()).calls.toString());
		InputStream attachment = response.getNextPart();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c; (c = attachment.read()) >= 0; )
			bytes.write(c);
		// The "--b" that begins the delimiter "--b1" stays data; only the CRLF before the real
		// delimiter is dropped.
		assertEquals("line1\r\n--b", bytes.toString("UTF-8"));
		assertNull(response.getNextPart());
	}

	@Test
	public void anotherStatusOrABrokenMultipartIsAnHttpException() throws Exception
	{
		// Only HttpException is caught, so any other exception from answer or getNextPart fails
		// the test.
		String[] bad = {"HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\nContent-Type: multipart/related; boundary=b1\r\n\r\n--b1\r\n\r\nno end"};
		for (String sRaw : bad)
			try
			{
				answer(sRaw).getNextPart();
				fail(sRaw);
			}
			catch (HttpException e)
			{
				// expected
			}
	}
}
