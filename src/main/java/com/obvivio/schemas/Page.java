package com.obvivio.schemas;

/**
 * The viewer's page state: page number and total pages (as text), and whether the document is complete.
 */
public class Page
{

	private String pageNumber;
	private String totalPage;
	private Boolean completed;

	public String getPageNumber( )
	{
		return pageNumber;
	}

	public void setPageNumber( String pageNumber )
	{
		this.pageNumber = pageNumber;
	}

	public String getTotalPage( )
	{
		return totalPage;
	}

	public void setTotalPage( String totalPage )
	{
		this.totalPage = totalPage;
	}

	public Boolean getCompleted( )
	{
		return completed;
	}

	public void setCompleted( Boolean completed )
	{
		this.completed = completed;
	}
}
