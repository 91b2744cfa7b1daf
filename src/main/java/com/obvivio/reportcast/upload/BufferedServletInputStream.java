/*
 * Wraps a servlet input stream with a 64 KB buffer; readLine and both read methods drain the
 * shared buf between pos and count, and fill reloads it only once it is empty.
 */
package com.obvivio.reportcast.upload;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * This class provides a ServletInputStream that reads through an 
 * internal buffer. This improves performance by reducing the 
 * number of IO operations on the underlying stream.
 * 
 */
public class BufferedServletInputStream 
	extends ServletInputStream 
{
	private ServletInputStream in;
	private byte[] buf = new byte [65536];
	private int count;
	private int pos;

	public BufferedServletInputStream(ServletInputStream in)
	{
		this.in = in;
	}

	/**
	 * If the wrapped stream returns zero or -1, pos and count stay unchanged, so count - pos
	 * remains 0 and callers treat that as end of stream.
	 */
	private void fill() throws IOException
	{
		int n = in.read(buf, 0, buf.length);
		if (n > 0) 
		{
			pos = 0;
			count = n;
		}
	}

	public int readLine(byte[] b, int off, int len) throws IOException 
	{
		if (len == 0) 
			return 0;

		int avail = count - pos;
		if (avail <= 0) 
		{
			fill();
			avail = count - pos;
			if (avail <= 0) 
				return -1;
		}

		int copy = Math.min(len, avail);
		// When a '\n' lies within the copied span, copy shrinks to the line length including it,
		// and the non-negative eol stops the refill loop below.
		int eol = findeol(buf, pos, copy);
		if (eol != -1) 
			copy = eol;

		System.arraycopy(buf, pos, b, off, copy);

		pos += copy;
		int i = copy;
		while (i < len && eol == -1) 
		{
			fill();
			avail = count - pos;
			if (avail <= 0) // feof
				return i;

			copy = Math.min(len - i, avail);
			eol = findeol(buf, pos, copy);
			if (eol != -1) 
				copy = eol;

			System.arraycopy(buf, pos, b, off + i, copy);
			pos += copy;
			i += copy;
		}
		return i;
	}

	/**
	 * Counts bytes up to and including the first '\n'; for "ab\ncd" from off 0 it returns 3, or -1
	 * if none.
	 */
	private static int findeol(byte[] buf, int off, int len) 
	{
		int max = off + len;
		for (int i = off; i < max;) 
		{
			byte b = buf[i++];
			if (b == '\n')
				return i - off;
		}
		return -1;
	}

	public int read() throws IOException 
	{
		if (count <= pos) 
		{
			fill();
			if (count <= pos) 
				return -1;
		}

		// Masking returns byte 0xFF as 255, so only end of stream yields -1.
		return buf[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException 
	{
		int total = 0;
		while (total < len) 
		{
			int avail = count - pos;
			if (avail <= 0) 
			{
				fill();
				avail = count - pos;
				if (avail <= 0) 
				{
					// The loop runs until len bytes arrive, so a short count comes back only at
					// end of stream.
					return total > 0 ? total : -1;
				}
			}
			int copy = Math.min(len - total, avail);
			System.arraycopy(buf, pos, b, off + total, copy);
			pos += copy;
			total += copy;
		}
		return total;
	}
}
