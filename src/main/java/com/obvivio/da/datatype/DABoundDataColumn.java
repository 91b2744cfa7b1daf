package com.obvivio.da.datatype;

import java.util.Map;

/**
 * A column binding to be added to a crosstab.
 */
public class DABoundDataColumn
{

	private String name;
	private String expression;
	private String dataType;
	private String aggregateFunction;
	private String[] aggregationOns;

	public DABoundDataColumn( String name, String expression, String dataType,
			String aggregateFunction, String[] aggregationOns )
	{
		this.name = name;
		this.expression = expression;
		this.dataType = dataType;
		this.aggregateFunction = aggregateFunction;
		this.aggregationOns = aggregationOns;
	}

	public String getName( )
	{
		return name;
	}

	public String getExpression( )
	{
		return expression;
	}

	public String getDataType( )
	{
		return dataType;
	}

	public String getAggregateFunction( )
	{
		return aggregateFunction;
	}

	public String[] getAggregationOns( )
	{
		return aggregationOns;
	}

	/*
	 * The client's measures carry no aggregation arguments and no time function (calculation
	 * type, its arguments, time dimension and reference date), so these stay unset.
	 */
	public Map<String, String> getArgments( )
	{
		return null;
	}

	public String getCalculationType( )
	{
		return null;
	}

	public Map<String, String> getCalculationArgments( )
	{
		return null;
	}

	public String getTimeDimension( )
	{
		return null;
	}

	public String getRefDateType( )
	{
		return null;
	}

	public String getRefDateValue( )
	{
		return null;
	}
}
