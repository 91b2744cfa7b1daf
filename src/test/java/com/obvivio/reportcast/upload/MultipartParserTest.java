/*
 * Drives MultipartParser over fake multipart POSTs from Fakes.multipart, whose input stream hands
 * out a fixed number of bytes per read, so delimiters and headers fall across reads. Each test
 * pulls parts in order with readNextPart and casts each to ParamPart or FilePart as the body
 * dictates. Once the closing delimiter is passed, readNextPart is expected to give null. The
 * constructor's second argument is a size limit; a request of the wrong type, over the limit or
 * cut short must raise IOException from the constructor or from the first read.
 */
package com.obvivio.reportcast.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The multipart reader over BufferedServletInputStream, making FilePart and ParamPart. */
public class MultipartParserTest
{
	/**
	 * Joins byte arrays and UTF-8 strings in order; a piece of any other type fails the cast.
	 */
	private static byte[] body(Object... pieces) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : pieces)
			out.write(p instanceof byte[] ? (byte[]) p : ((String) p).getBytes("UTF-8"));
		return out.toByteArray();
	}

	@Test
	public void fileAndFieldPartsThenNullAfterTheClosingBoundary() throws IOException
	{
		// The preamble before the first delimiter must be skipped. The note's "--B" is a prefix of
		// the delimiter "--BB" and must stay data. After "--BB--" the epilogue's "--BB" line must
		// give no part.
		byte[] body = body("preamble\r\n--BB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nline1\r\n--B\r\n\r\n",
			"\r\n--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\a;b.rptdesign\"\r\n"
			+ "Content-Type: text/xml\r\n\r\n<r>\r\r\n-</r>\r\r\n--BB\r\nContent-Disposition: form-data; name=\"empty\"\r\n\r\n"
			+ "\r\n--BB--\r\nepilogue --BB\r\n");
		// Reads of at most 7 bytes make the delimiters straddle reads; 1000 is well above this
		// body's length.
		MultipartParser parser = new MultipartParser(Fakes.multipart(body, 7), 1000);
		ParamPart note = (ParamPart) parser.readNextPart();
		assertEquals("note", note.getName());
		assertEquals("line1\r\n--B\r\n\r\n", note.getStringValue());
		FilePart file = (FilePart) parser.readNextPart();
		assertTrue(file.isFile());
		assertEquals("file", file.getName());
		// The name is what follows the last backslash of the path, keeping the quoted semicolon;
		// the extension comes back upper-cased.
		assertEquals("a;b.rptdesign", file.getFileName());
		assertEquals("C:\\dir\\a;b.rptdesign", file.getFilePath());
		assertEquals("RPTDESIGN", file.getFileExtension());
		assertEquals("text/xml", file.getContentType());
		// Only the CRLF right before the delimiter is dropped, so the lone CR before it stays, and
		// CR CR LF followed by "-" is plain data.
		assertEquals("<r>\r\r\n-</r>\r", new String(file.read(), "UTF-8"));
		assertEquals(0, ((ParamPart) parser.readNextPart()).getValue().length);
		assertNull(parser.readNextPart());
		assertNull(parser.readNextPart());
	}

	@Test
	public void aFileSpanningTheBufferIsReadWholeOrSkippedUnread() throws IOException
	{
		// Seed 5 makes the data repeat from run to run; every 1000 bytes it holds "\r\n--B", the
		// delimiter without its last byte.
		byte[] data = new byte[200000];
		new Random(5).nextBytes(data);
		for (int i = 0; i < data.length; i += 1000)
			System.arraycopy("\r\n--B".getBytes("UTF-8"), 0, data, i, 5);
		byte[] body = body("--BB\r\nContent-Disposition: form-data; name=\"f\"; filename=\"x.bin\"\r\n\r\n", data,
			"\r\n--BB\r\nContent-Disposition: form-data; name=\"after\"\r\n\r\nok\r\n--BB--");
		// With true the file is read whole; with false it is left unread, and the next
		// readNextPart must skip its 200000 bytes to reach the "after" field.
		for (boolean read : new boolean[] {true, false})
		{
			MultipartParser parser = new MultipartParser(Fakes.multipart(body, 40000), body.length);
			FilePart file = (FilePart) parser.readNextPart();
			assertEquals("application/octet-stream", file.getContentType());
			if (read)
				assertArrayEquals(data, file.read());
			assertEquals("ok", ((ParamPart) parser.readNextPart()).getStringValue());
			assertNull(parser.readNextPart());
		}
	}

	@Test
	public void anEmptyFileFieldHasNoFileName() throws IOException
	{
		byte[] body = body("--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"\"\r\n\r\n\r\n--BB--\r\n");
		FilePart file = (FilePart) new MultipartParser(Fakes.multipart(body, 100), 1000).readNextPart();
		assertNull(file.getFileName());
		assertNull(file.getFilePath());
	}

	@Test
	public void refusesOtherTypesTooLargeOrCutBodies() throws IOException
	{
		byte[] cut = body("--BB\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nno end");
		// Expected failures in order: a text/plain type, a 56-byte body against a limit of 10, a
		// body with no delimiter line, and a body with no closing delimiter. The first fake
		// answers nothing else, so its getContentLength gives -1 and its getInputStream gives
		// null.
		HttpServletRequest[] bad = {Fakes.fake(HttpServletRequest.class, Collections.singletonMap("getContentType", "text/plain")),
			Fakes.multipart(cut, 100), Fakes.multipart(body("no boundary"), 100), Fakes.multipart(cut, 100)};
		int[] limits = {1000, 10, 1000, 1000};
		for (int i = 0; i < bad.length; i++)
			try
			{
				new MultipartParser(bad[i], limits[i]).readNextPart();
				// fail throws AssertionError, which the catch below does not take, so an accepted
				// request ends the test.
				fail("request " + i);
			}
			catch (IOException e)
			{
				// expected
			}
	}
}
