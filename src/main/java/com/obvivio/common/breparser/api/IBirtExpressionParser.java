package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.AggregationMethodNode;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.util.List;

/**
 * Checks and analyses BIRT report expressions over a set of column bindings.
 */
public interface IBirtExpressionParser
{

	/**
	 * What the bindings of an expression are bound to.
	 */
	enum BindingType {
		CUBE
	}

	/**
	 * True if the expression parses and uses only bindings, literals, operators and the allowed
	 * functions.
	 */
	boolean isValidBreWithSecurity( String expression );

	/**
	 * As isValidBreWithSecurity, for a crosstab on a cube: data set rows cannot be referred to.
	 */
	boolean isValidBreWithSecurityOnCrossTab( String expression );

	List<AggregationMethodNode> getAggregationMethodsList( String expression )
			throws BirtExpressionParseException;

	/**
	 * Names of the bindings the expression refers to, in order of appearance.
	 */
	List<String> getAllColumnNames( String expression )
			throws BirtExpressionParseException;

	/**
	 * The data type of the expression's value ("integer", "float", "string", "boolean",
	 * "date-time").
	 */
	String getDataType( String expression ) throws BirtExpressionParseException;
}
