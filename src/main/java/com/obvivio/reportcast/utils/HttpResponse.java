package com.obvivio.reportcast.utils;

import com.obvivio.reportcast.exceptions.HttpException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP response of the report server, read from the socket the request
 * was sent on. The body (Content-Length, chunked, or up to the end of the
 * connection) is handed out as its MIME parts when it is multipart, else as
 * one part.
 */
public class HttpResponse
{
	private static final String ISO = "ISO-8859-1";

	private final Socket socket;
	private final InputStream in;
	private int iStatus = -1;
	private final Map<String, String> headers = new HashMap<String, String>();
	private List<SinglePart> parts = null;
	private int iNextPart = 0;

	public HttpResponse(Socket socket)
		throws IOException
	{
		this.socket = socket;
		this.in = new BufferedInputStream(socket.getInputStream());
	}

	/**
	 * Sends an HTTP/1.1 POST over a new socket and returns its response.
	 */
	public static HttpResponse post(URL url, String sContentType, byte[] body)
		throws IOException
	{
		int iPort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		Socket socket = new Socket(url.getHost(), iPort);
		String sPath = url.getFile().length() == 0 ? "/" : url.getFile();
		OutputStream out = socket.getOutputStream();
		out.write(("POST " + sPath + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + iPort
				+ "\r\nContent-Type: " + sContentType + "\r\nSOAPAction: \"\"\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
		out.write(body);
		out.flush();
		return new HttpResponse(socket);
	}

	public int getStatus()
		throws IOException, HttpException
	{
		readHead();
		return iStatus;
	}

	/** @return the header's value (name in any case), or null. */
	public String getHeader(String sName)
		throws IOException, HttpException
	{
		readHead();
		return headers.get(sName.toLowerCase());
	}

	/**
	 * @return the next part of the body, or null after the last one.
	 * @throws HttpException for a status other than 200 and 500 (a SOAP Fault), or a bad body
	 */
	public SinglePart getNextPart()
		throws HttpException, IOException
	{
		if (parts == null)
		{
			readHead();
			if (iStatus != HttpURLConnection.HTTP_OK && iStatus != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new HttpException("HTTP status " + iStatus);
			parts = split(readBody());
		}
		return iNextPart < parts.size() ? parts.get(iNextPart++) : null;
	}

	public void closeSocket()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// nothing left to do with this connection
		}
	}

	private void readHead()
		throws IOException, HttpException
	{
		if (iStatus >= 0)
			return;
		String sLine = readLine();
		String[] status = sLine.split(" ");
		if (!sLine.startsWith("HTTP/") || status.length < 2 || !status[1].matches("\\d{3}"))
			throw new HttpException("Bad HTTP status line: " + sLine);
		iStatus = Integer.parseInt(status[1]);
		while ((sLine = readLine()).length() > 0)
		{
			int iColon = sLine.indexOf(':');
			if (iColon > 0)
				headers.put(sLine.substring(0, iColon).trim().toLowerCase(), sLine.substring(iColon + 1).trim());
		}
	}

	private String readLine()
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
				throw new IOException("Connection closed in the HTTP head");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(ISO);
	}

	private byte[] readBody()
		throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String sEncoding = headers.get("transfer-encoding");
		String sLength = headers.get("content-length");
		if (sEncoding != null && sEncoding.toLowerCase().contains("chunked"))
		{
			int iSize;
			while ((iSize = Integer.parseInt(readLine().split(";")[0].trim(), 16)) > 0)
			{
				copy(body, iSize);
				readLine();
			}
			while (readLine().length() > 0)
				; // trailers
		}
		else if (sLength != null)
			copy(body, Integer.parseInt(sLength.trim()));
		else
			copy(body, Integer.MAX_VALUE);
		return body.toByteArray();
	}

	/** Copies iCount bytes, or up to the end of the stream when iCount is MAX_VALUE. */
	private void copy(ByteArrayOutputStream out, int iCount)
		throws IOException
	{
		byte[] buf = new byte[8192];
		while (iCount > 0)
		{
			int n = in.read(buf, 0, Math.min(buf.length, iCount));
			if (n < 0)
			{
				if (iCount == Integer.MAX_VALUE)
					return;
				throw new IOException("Connection closed in the HTTP body");
			}
			out.write(buf, 0, n);
			if (iCount != Integer.MAX_VALUE)
				iCount -= n;
		}
	}

	private List<SinglePart> split(byte[] body)
		throws HttpException, IOException
	{
		List<SinglePart> list = new ArrayList<SinglePart>();
		String sType = headers.get("content-type");
		int iBoundary = sType == null ? -1 : sType.toLowerCase().indexOf("boundary=");
		if (iBoundary < 0 || !sType.toLowerCase().startsWith("multipart/"))
		{
			list.add(new SinglePart(body, 0, body.length));
			return list;
		}
		String sBoundary = sType.substring(iBoundary + 9).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("\r\n--" + sBoundary).getBytes(ISO);
		// the first delimiter may open the body without a CRLF before it
		int iAt = indexOf(body, ("--" + sBoundary).getBytes(ISO), 0);
		if (iAt < 0)
			throw new HttpException("MIME boundary not found: " + sBoundary);
		iAt += delimiter.length - 2;
		while (!(iAt + 1 < body.length && body[iAt] == '-' && body[iAt + 1] == '-'))
		{
			int iContent = indexOf(body, "\r\n\r\n".getBytes(ISO), iAt);
			int iEnd = iContent < 0 ? -1 : indexOf(body, delimiter, iContent + 4);
			if (iEnd < 0)
				throw new HttpException("Unterminated MIME part");
			list.add(new SinglePart(body, iContent + 4, iEnd - iContent - 4));
			iAt = iEnd + delimiter.length;
		}
		return list;
	}

	private static int indexOf(byte[] data, byte[] pattern, int iFrom)
	{
		outer:
		for (int i = iFrom; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
