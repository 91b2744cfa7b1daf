package com.obvivio.reportcast.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request one part at a time: a FilePart for a
 * part with a filename, a ParamPart for any other, null after the closing
 * boundary.
 */
public class MultipartParser
{
	private final ServletInputStream in;
	private final String boundary;
	private FilePart lastFilePart = null;
	private boolean done = false;

	/**
	 * @param maxSize the largest request body taken, in bytes
	 * @throws IOException when the request is not multipart/form-data, is
	 * larger than maxSize, or holds no boundary line
	 */
	public MultipartParser(HttpServletRequest req, int maxSize)
		throws IOException
	{
		String type = req.getContentType();
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
			throw new IOException("Posted content type isn't multipart/form-data");
		if (req.getContentLength() > maxSize)
			throw new IOException("Posted content length of " + req.getContentLength() + " exceeds limit of " + maxSize);
		String b = parameter(type, "boundary");
		if (b == null)
			throw new IOException("Separation boundary was not specified");
		boundary = "--" + b;
		in = new BufferedServletInputStream(req.getInputStream());
		String line;
		do
		{
			line = readLine();
			if (line == null)
				throw new IOException("Corrupt form data: no leading boundary");
		}
		while (!line.equals(boundary));
	}

	/**
	 * @return the next part, or null after the last one. An unread file part
	 * before it is skipped.
	 */
	public Part readNextPart()
		throws IOException
	{
		if (lastFilePart != null)
		{
			lastFilePart.getInputStream().close();
			done = isClosingBoundary();
			lastFilePart = null;
		}
		if (done)
			return null;
		String disposition = null;
		String contentType = null;
		String line;
		while ((line = readLine()) != null && line.length() > 0)
		{
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:"))
				disposition = line;
			else if (lower.startsWith("content-type:"))
				contentType = line.substring(13).trim();
		}
		if (line == null)
			throw new IOException("Corrupt form data: the request ends in a part's headers");
		String name = disposition == null ? null : parameter(disposition, "name");
		String filePath = disposition == null ? null : parameter(disposition, "filename");
		if (name == null)
			throw new IOException("Corrupt form data: a part has no name");
		if (filePath == null)
		{
			Part part = new ParamPart(name, in, boundary);
			done = isClosingBoundary();
			return part;
		}
		String fileName = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
		if (fileName.length() == 0)
			fileName = filePath = null;
		lastFilePart = new FilePart(name, in, boundary,
			contentType == null ? "application/octet-stream" : contentType, fileName, filePath);
		return lastFilePart;
	}

	/** Reads the rest of the line after a part's boundary: "--" marks the closing one. */
	private boolean isClosingBoundary()
		throws IOException
	{
		String rest = readLine();
		return rest == null || rest.startsWith("--");
	}

	/** The value of name=value or name="value" in a header line, or null. */
	private static String parameter(String header, String name)
	{
		Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))",
			Pattern.CASE_INSENSITIVE).matcher(header);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** A line without its CRLF (UTF-8), or null at the end of the request. */
	private String readLine()
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.readLine(buf, 0, buf.length)) > 0)
		{
			line.write(buf, 0, n);
			if (buf[n - 1] == '\n')
				break;
		}
		if (n < 0 && line.size() == 0)
			return null;
		String s = line.toString("UTF-8");
		return s.endsWith("\r\n") ? s.substring(0, s.length() - 2) : s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
	}
}
