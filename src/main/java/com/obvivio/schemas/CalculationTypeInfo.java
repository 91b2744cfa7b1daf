/*
 * Pairs a dimension name with two string arrays, one of levels and one of calculation types; both
 * arrays are stored and returned by reference, so a caller's later edits show through.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CalculationTypeInfo exchanged with the client.
 */
public class CalculationTypeInfo {
	private String dimension;
	/**
	 * Null unless set; no length match with calculationTypes is checked.
	 */
	private String[] levels;
	private String[] calculationTypes;

	public String getDimension( ) {
		return dimension;
	}

	public void setDimension( String dimension ) {
		this.dimension = dimension;
	}

	public String[] getLevels( ) {
		return levels;
	}

	public void setLevels( String[] levels ) {
		this.levels = levels;
	}

	public String[] getCalculationTypes( ) {
		return calculationTypes;
	}

	public void setCalculationTypes( String[] calculationTypes ) {
		this.calculationTypes = calculationTypes;
	}
}
