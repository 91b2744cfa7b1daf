package com.obvivio.da.datatype;

import org.eclipse.birt.report.model.api.Expression;

/**
 * A filter condition: an expression, an operator and its operand values, optionally bound to a
 * member of the crosstab.
 */
public class DAFilterCondition
{

	private Expression expression;
	private final String operator;
	private final Expression[] value1;
	private final DAMemberValue memberValue;
	private final boolean updateAggregation;

	public DAFilterCondition( Expression expression, String operator,
			Expression[] value1, DAMemberValue memberValue,
			Object updateAggregation )
	{
		this.expression = expression;
		this.operator = operator;
		this.value1 = value1;
		this.memberValue = memberValue;
		this.updateAggregation = Boolean.TRUE.equals( updateAggregation );
	}

	public Expression getExpression( )
	{
		return expression;
	}

	public void setExpression( Expression expression )
	{
		this.expression = expression;
	}

	public String getOperator( )
	{
		return operator;
	}

	public Expression[] getValue1( )
	{
		return value1;
	}

	public DAMemberValue getMemberValue( )
	{
		return memberValue;
	}

	public boolean getUpdateAggregation( )
	{
		return updateAggregation;
	}
}
