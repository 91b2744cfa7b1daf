package com.obvivio.da.datatype;

/**
 * A filter of the crosstab, on the crosstab itself, a level or a measure.
 */
public class DAFilter
{

	private final String id;
	private final String levelName;
	private final String measureName;
	private final DAFilterCondition condition;

	public DAFilter( String id, String levelName, String measureName,
			DAFilterCondition condition )
	{
		this.id = id;
		this.levelName = levelName;
		this.measureName = measureName;
		this.condition = condition;
	}

	public String getId( )
	{
		return id;
	}

	public String getLevelName( )
	{
		return levelName;
	}

	public String getMeasureName( )
	{
		return measureName;
	}

	public DAFilterCondition getCondition( )
	{
		return condition;
	}
}
