package com.obvivio.reportcast.exceptions;

/**
 * An answer from the report server that is not a usable HTTP/MIME response
 * (a status other than 200 or 500, a bad status line or MIME body).
 */
public class HttpException extends Exception
{
	public HttpException(String sMessage)
	{
		super(sMessage);
	}
}
