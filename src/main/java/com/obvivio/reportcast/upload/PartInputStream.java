package com.obvivio.reportcast.upload;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * The body of one part of a multipart/form-data request: it ends (-1) at the
 * CRLF that comes before the next boundary, and leaves the stream just after
 * that boundary's text (the rest of its line tells whether it is the closing
 * one). close() drains what is left of the part.
 */
class PartInputStream extends FilterInputStream
{
	/** CRLF and the boundary (with its leading "--"). */
	private final byte[] delimiter;
	/** How many bytes of the delimiter the last bytes read have matched. */
	private int matched = 0;
	/** Bytes taken for the start of a delimiter that turned out to be data. */
	private final byte[] held;
	private int heldPos = 0;
	private int heldLen = 0;
	private boolean eof = false;

	PartInputStream(ServletInputStream in, String boundary)
		throws IOException
	{
		super(in);
		delimiter = ("\r\n" + boundary).getBytes("ISO-8859-1");
		held = new byte[delimiter.length];
	}

	public int read()
		throws IOException
	{
		while (heldPos == heldLen)
		{
			if (eof)
				return -1;
			int c = in.read();
			if (c < 0)
				throw new IOException("The multipart request ends inside a part");
			if (c == (delimiter[matched] & 0xff))
			{
				if (++matched == delimiter.length)
					eof = true;
				continue;
			}
			// what matched so far is data; c may start a new delimiter (the boundary holds no CR)
			System.arraycopy(delimiter, 0, held, 0, matched);
			heldPos = 0;
			heldLen = matched;
			matched = 0;
			if (c == delimiter[0])
				matched = 1;
			else
				held[heldLen++] = (byte) c;
		}
		return held[heldPos++] & 0xff;
	}

	public int read(byte[] b, int off, int len)
		throws IOException
	{
		int i = 0;
		for (int c; i < len && (c = read()) >= 0; i++)
			b[off + i] = (byte) c;
		return i == 0 && len > 0 ? -1 : i;
	}

	public long skip(long n)
		throws IOException
	{
		long i = 0;
		while (i < n && read() >= 0)
			i++;
		return i;
	}

	public int available()
	{
		return heldLen - heldPos;
	}

	public boolean markSupported()
	{
		return false;
	}

	public void close()
		throws IOException
	{
		while (read() >= 0)
			;
	}
}
