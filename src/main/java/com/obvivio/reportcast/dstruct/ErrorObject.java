package com.obvivio.reportcast.dstruct;

/**
 * An error reported by the report server (a SOAP Fault) or met while
 * talking to it.
 */
public class ErrorObject
{
	private String sErrorCode;
	private String sMessage;

	public ErrorObject()
	{
	}

	public ErrorObject(String sErrorCode, String sMessage)
	{
		this.sErrorCode = sErrorCode;
		this.sMessage = sMessage;
	}

	public String getErrorCode()
	{
		return sErrorCode;
	}

	public void setErrorCode(String sErrorCode)
	{
		this.sErrorCode = sErrorCode;
	}

	public String getMessage()
	{
		return sMessage;
	}

	public void setMessage(String sMessage)
	{
		this.sMessage = sMessage;
	}
}
