/*
 * Wraps an array of dimension views and can be built empty or around an existing array.
 */
package com.obvivio.schemas;

/**
 * Schema bean: DimensionViewList exchanged with the client.
 */
public class DimensionViewList {
	private DimensionView[] dimensionView;

	public DimensionViewList( ) {
	}

	public DimensionViewList( DimensionView[] dimensionView ) {
		this.dimensionView = dimensionView;
	}

	/**
	 * Writes into the array already held and does not grow it: the array must be set first and i
	 * must be within its length, or the call throws.
	 */
	public void setDimensionView( int i, DimensionView value ) {
		this.dimensionView[i] = value;
	}

	public DimensionView[] getDimensionView( ) {
		return dimensionView;
	}

	public void setDimensionView( DimensionView[] dimensionView ) {
		this.dimensionView = dimensionView;
	}
}
