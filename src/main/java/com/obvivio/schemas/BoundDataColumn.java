/*
 * Carries a column's name and expression and a data type kept as a plain Object, so any value,
 * null included, can be stored.
 */
package com.obvivio.schemas;

/**
 * Schema bean: BoundDataColumn exchanged with the client.
 */
public class BoundDataColumn {
	private String name;
	private String expression;
	/**
	 * Held as Object, so getDataType gives it back uncast.
	 */
	private Object dataType;

	public String getName( ) {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getExpression( ) {
		return expression;
	}

	public void setExpression( String expression ) {
		this.expression = expression;
	}

	public Object getDataType( ) {
		return dataType;
	}

	public void setDataType( Object dataType ) {
		this.dataType = dataType;
	}
}
