/*
 * Wraps an array of CalculationTypeInfo entries; the setter keeps the given array itself and the
 * getter returns that same array, or null when unset.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CalculationTypeList exchanged with the client.
 */
public class CalculationTypeList {
	private CalculationTypeInfo[] calculationTypeInfo;

	public CalculationTypeInfo[] getCalculationTypeInfo( ) {
		return calculationTypeInfo;
	}

	public void setCalculationTypeInfo( CalculationTypeInfo[] calculationTypeInfo ) {
		this.calculationTypeInfo = calculationTypeInfo;
	}
}
