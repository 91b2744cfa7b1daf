package com.obvivio.schemas;

/**
 * Schema bean: BoundDataColumnList exchanged with the client.
 */
public class BoundDataColumnList {
	private BoundDataColumn[] boundDataColumn;

	public BoundDataColumn[] getBoundDataColumn( ) {
		return boundDataColumn;
	}

	public void setBoundDataColumn( BoundDataColumn[] boundDataColumn ) {
		this.boundDataColumn = boundDataColumn;
	}
}
