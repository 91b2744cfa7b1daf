/*
 * Wraps an array of measure views and can be built empty or around an existing array.
 */
package com.obvivio.schemas;

/**
 * Schema bean: MeasureViewList exchanged with the client.
 */
public class MeasureViewList {
	private MeasureView[] measureView;

	public MeasureViewList( ) {
	}

	public MeasureViewList( MeasureView[] measureView ) {
		this.measureView = measureView;
	}

	/**
	 * Replaces one element of the array already held: the array must be set first and i must be
	 * within its length, or the call throws.
	 */
	public void setMeasureView( int i, MeasureView value ) {
		this.measureView[i] = value;
	}

	public MeasureView[] getMeasureView( ) {
		return measureView;
	}

	public void setMeasureView( MeasureView[] measureView ) {
		this.measureView = measureView;
	}
}
