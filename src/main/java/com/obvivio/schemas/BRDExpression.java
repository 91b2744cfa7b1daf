/*
 * Holds a named expression together with a validity flag and a parser error text, all set and read
 * through plain accessors with no checks on any value.
 */
package com.obvivio.schemas;

/**
 * Schema bean: BRDExpression exchanged with the client.
 */
public class BRDExpression {
	private String bindingName;
	private String expression;
	/**
	 * Defaults to false until setIsValid is called; under JavaBeans naming the pair
	 * isIsValid/setIsValid exposes a boolean property named isValid.
	 */
	private boolean isValid;
	private String parserError;

	public String getBindingName( ) {
		return bindingName;
	}

	public void setBindingName( String bindingName ) {
		this.bindingName = bindingName;
	}

	public String getExpression( ) {
		return expression;
	}

	public void setExpression( String expression ) {
		this.expression = expression;
	}

	public boolean isIsValid( ) {
		return isValid;
	}

	public void setIsValid( boolean isValid ) {
		this.isValid = isValid;
	}

	public String getParserError( ) {
		return parserError;
	}

	public void setParserError( String parserError ) {
		this.parserError = parserError;
	}
}
