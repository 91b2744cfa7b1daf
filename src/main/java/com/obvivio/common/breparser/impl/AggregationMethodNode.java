package com.obvivio.common.breparser.impl;

/**
 * A call of an aggregation function found in an expression.
 */
public class AggregationMethodNode
{

	private final String name;

	public AggregationMethodNode( String name )
	{
		this.name = name;
	}

	/**
	 * The function's name as written.
	 */
	public String getNodeValue( )
	{
		return name;
	}
}
