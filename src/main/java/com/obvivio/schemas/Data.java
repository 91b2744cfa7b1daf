/*
 * Carries the payload of both an Operation and an UpdateData, each pointing at one of these beans.
 * Every part is optional and stays null unless set: raw JSON text, HTML text, the viewer page
 * state, and the crosstab measure, comparison and drill details. No field depends on another, so
 * any combination may be present.
 */
package com.obvivio.schemas;

/**
 * The data of an operation or of an update.
 */
public class Data
{

	/**
	 * Kept as raw text; nothing here parses or validates it.
	 */
	private String json;
	private Page page;
	private String html;
	private MeasureView measureView;
	private CrosstabComparison crosstabComparison;
	private CrosstabDriller crosstabDriller;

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

	public MeasureView getMeasureView( )
	{
		return measureView;
	}

	public void setMeasureView( MeasureView measureView )
	{
		this.measureView = measureView;
	}

	public CrosstabComparison getCrosstabComparison( )
	{
		return crosstabComparison;
	}

	public void setCrosstabComparison( CrosstabComparison crosstabComparison )
	{
		this.crosstabComparison = crosstabComparison;
	}

	public CrosstabDriller getCrosstabDriller( )
	{
		return crosstabDriller;
	}

	public void setCrosstabDriller( CrosstabDriller crosstabDriller )
	{
		this.crosstabDriller = crosstabDriller;
	}
}
