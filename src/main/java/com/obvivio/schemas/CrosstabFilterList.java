package com.obvivio.schemas;

/**
 * Schema bean: CrosstabFilterList exchanged with the client.
 */
public class CrosstabFilterList {
	private CrosstabFilter[] crosstabFilter;

	public CrosstabFilter[] getCrosstabFilter( ) {
		return crosstabFilter;
	}

	public void setCrosstabFilter( CrosstabFilter[] crosstabFilter ) {
		this.crosstabFilter = crosstabFilter;
	}
}
