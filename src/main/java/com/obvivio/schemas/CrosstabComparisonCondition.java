/*
 * Wraps an array of CrosstabComparisonValue entries, each pairing a level name with a value.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabComparisonCondition exchanged with the client.
 */
public class CrosstabComparisonCondition {
	private CrosstabComparisonValue[] crosstabComparisonValue;

	public CrosstabComparisonCondition( ) {
	}

	/**
	 * Stores the given array reference, null included, without copying; the no-argument
	 * constructor leaves the array null.
	 */
	public CrosstabComparisonCondition( CrosstabComparisonValue[] crosstabComparisonValue ) {
		this.crosstabComparisonValue = crosstabComparisonValue;
	}

	public CrosstabComparisonValue[] getCrosstabComparisonValue( ) {
		return crosstabComparisonValue;
	}

	public void setCrosstabComparisonValue( CrosstabComparisonValue[] crosstabComparisonValue ) {
		this.crosstabComparisonValue = crosstabComparisonValue;
	}
}
