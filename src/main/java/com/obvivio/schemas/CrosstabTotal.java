/*
 * Describes one total of a crosstab measure: which measure it applies to, by position, the name of
 * its aggregation function, and two flags.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabTotal exchanged with the client.
 */
public class CrosstabTotal {
	/**
	 * A primitive int, so an unset index reads as 0.
	 */
	private int measureIndex;
	private String aggregationFunction;
	private boolean enabled;
	/**
	 * A Boolean wrapper rather than boolean, so null (not sent) stays distinct from false, unlike
	 * enabled, which defaults to false.
	 */
	private Boolean onDetailRow;

	public int getMeasureIndex( ) {
		return measureIndex;
	}

	public void setMeasureIndex( int measureIndex ) {
		this.measureIndex = measureIndex;
	}

	public String getAggregationFunction( ) {
		return aggregationFunction;
	}

	public void setAggregationFunction( String aggregationFunction ) {
		this.aggregationFunction = aggregationFunction;
	}

	public boolean isEnabled( ) {
		return enabled;
	}

	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

	public Boolean getOnDetailRow( ) {
		return onDetailRow;
	}

	public void setOnDetailRow( Boolean onDetailRow ) {
		this.onDetailRow = onDetailRow;
	}
}
