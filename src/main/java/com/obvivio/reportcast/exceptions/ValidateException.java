package com.obvivio.reportcast.exceptions;

import javax.servlet.jsp.JspException;

/**
 * Thrown by a tag when one of its attributes holds an invalid value.
 */
public class ValidateException extends JspException
{
	private String sTagClass;
	private String sDescription;
	private String sOperation;

	public void setTagClass(String sTagClass)
	{
		this.sTagClass = sTagClass;
	}

	public void setDescription(String sDescription)
	{
		this.sDescription = sDescription;
	}

	public void setOperation(String sOperation)
	{
		this.sOperation = sOperation;
	}

	public String getMessage()
	{
		return sTagClass + " (" + sOperation + "): " + sDescription;
	}
}
