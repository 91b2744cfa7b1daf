/*
 * Holds a filter test: a key operand as one CrosstabFilterConditionValue, an operator string, and
 * operands either as plain strings or as CrosstabFilterConditionValue objects, plus an optional
 * flag.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabFilterCondition exchanged with the client.
 */
public class CrosstabFilterCondition {
	private CrosstabFilterConditionValue key;
	private String operator;
	/**
	 * Both value and complexValue may be set at once; nothing here picks between them or checks
	 * them against the operator.
	 */
	private String[] value;
	private CrosstabFilterConditionValue[] complexValue;
	/**
	 * Boxed, so null means the flag was not sent, distinct from false.
	 */
	private Boolean updateAggregation;

	public CrosstabFilterConditionValue getKey( ) {
		return key;
	}

	public void setKey( CrosstabFilterConditionValue key ) {
		this.key = key;
	}

	public String getOperator( ) {
		return operator;
	}

	public void setOperator( String operator ) {
		this.operator = operator;
	}

	public String[] getValue( ) {
		return value;
	}

	public void setValue( String[] value ) {
		this.value = value;
	}

	public CrosstabFilterConditionValue[] getComplexValue( ) {
		return complexValue;
	}

	public void setComplexValue( CrosstabFilterConditionValue[] complexValue ) {
		this.complexValue = complexValue;
	}

	public Boolean getUpdateAggregation( ) {
		return updateAggregation;
	}

	public void setUpdateAggregation( Boolean updateAggregation ) {
		this.updateAggregation = updateAggregation;
	}
}
