package com.obvivio.da.datatype;

import java.util.List;

import org.eclipse.birt.report.model.api.Expression;

/**
 * A filter's operator with its operands as a BIRT filter holds them: the first operand list and,
 * for a range operator, the second operand.
 */
public class DAFilterOperatorAndValue
{

	private final String operator;
	private final List<Expression> value1;
	private final Expression value2;

	public DAFilterOperatorAndValue( String operator, List<Expression> value1,
			Expression value2 )
	{
		this.operator = operator;
		this.value1 = value1;
		this.value2 = value2;
	}

	public String getOperator( )
	{
		return operator;
	}

	public List<Expression> getValue1( )
	{
		return value1;
	}

	public Expression getValue2( )
	{
		return value2;
	}
}
