package com.obvivio.erni.context;

/**
 * The design a user works on: where it is stored and whether it is saved.
 */
public class ERNIDesignInfo
{
	private String reportPath;
	private boolean isSaved;

	public String getReportPath( )
	{
		return reportPath;
	}

	public void setReportPath( String reportPath )
	{
		this.reportPath = reportPath;
	}

	public boolean isSaved( )
	{
		return isSaved;
	}

	public void setIsSaved( boolean isSaved )
	{
		this.isSaved = isSaved;
	}
}
