package com.obvivio.schemas;

/**
 * The data of an operation or of an update.
 */
public class Data
{

	private String json;
	private Page page;
	private String html;

	public String getJson( )
	{
		return json;
	}

	public void setJson( String json )
	{
		this.json = json;
	}

	public Page getPage( )
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}

	public String getHtml( )
	{
		return html;
	}

	public void setHtml( String html )
	{
		this.html = html;
	}
}
