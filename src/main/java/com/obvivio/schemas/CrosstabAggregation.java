/*
 * Holds an aggregation as three strings: a function, an expression and a data type; unlike
 * BoundDataColumn, the data type here is text.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabAggregation exchanged with the client.
 */
public class CrosstabAggregation {
	/**
	 * No check ties the function to a known set of names.
	 */
	private String function;
	private String expression;
	private String dataType;

	public String getFunction( ) {
		return function;
	}

	public void setFunction( String function ) {
		this.function = function;
	}

	public String getExpression( ) {
		return expression;
	}

	public void setExpression( String expression ) {
		this.expression = expression;
	}

	public String getDataType( ) {
		return dataType;
	}

	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}
}
