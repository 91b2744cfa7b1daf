package com.obvivio.schemas;

/**
 * Schema bean: the value axes of a chart, the primary one first.
 */
public class YAxisList {
	private YAxis[] yAxis;

	public YAxis[] getYAxis( ) {
		return yAxis;
	}

	public YAxis getYAxis( int i ) {
		return yAxis[i];
	}

	public void setYAxis( YAxis[] yAxis ) {
		this.yAxis = yAxis;
	}
}
