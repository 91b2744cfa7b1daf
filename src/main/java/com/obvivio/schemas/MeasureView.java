/*
 * Describes one crosstab measure: its name, its current position, an optional new position, the
 * source data field, the data type and the aggregation used.
 */
package com.obvivio.schemas;

/**
 * Schema bean: MeasureView exchanged with the client.
 */
public class MeasureView {
	private String measureName;
	/**
	 * Primitive, so an unset current position reads as 0.
	 */
	private int index;
	/**
	 * Integer wrapper: null means no new position was sent, which stays distinct from 0.
	 */
	private Integer newIndex;
	private String dataField;
	private String dataType;
	private CrosstabAggregation aggregation;

	public String getMeasureName( ) {
		return measureName;
	}

	public void setMeasureName( String measureName ) {
		this.measureName = measureName;
	}

	public int getIndex( ) {
		return index;
	}

	public void setIndex( int index ) {
		this.index = index;
	}

	public Integer getNewIndex( ) {
		return newIndex;
	}

	public void setNewIndex( Integer newIndex ) {
		this.newIndex = newIndex;
	}

	public String getDataField( ) {
		return dataField;
	}

	public void setDataField( String dataField ) {
		this.dataField = dataField;
	}

	public String getDataType( ) {
		return dataType;
	}

	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}

	public CrosstabAggregation getAggregation( ) {
		return aggregation;
	}

	public void setAggregation( CrosstabAggregation aggregation ) {
		this.aggregation = aggregation;
	}
}
