/*
 * Pairs an axis, given as an int, with the totals computed along it.
 */
package com.obvivio.schemas;

/**
 * Schema bean: GrandTotal exchanged with the client.
 */
public class GrandTotal {
	private int axisType;
	private CrosstabTotal[] total;

	public int getAxisType( ) {
		return axisType;
	}

	public void setAxisType( int axisType ) {
		this.axisType = axisType;
	}

	public CrosstabTotal[] getTotal( ) {
		return total;
	}

	public void setTotal( CrosstabTotal[] total ) {
		this.total = total;
	}
}
