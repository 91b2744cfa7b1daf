package com.obvivio.reportcast.utils;

import java.io.ByteArrayInputStream;

/**
 * The content of one MIME part of an HTTP response body (or the whole body).
 */
public class SinglePart extends ByteArrayInputStream
{
	public SinglePart(byte[] buf, int iOffset, int iLength)
	{
		super(buf, iOffset, iLength);
	}
}
