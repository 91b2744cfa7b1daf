/*
 * Groups a crosstab's grand totals and subtotals in two arrays; the getters return the arrays
 * themselves, so a caller's changes to an element show in this bean.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabTotalList exchanged with the client.
 */
public class CrosstabTotalList {
	private GrandTotal[] grandTotal;
	private SubTotal[] subTotal;

	public GrandTotal[] getGrandTotal( ) {
		return grandTotal;
	}

	public void setGrandTotal( GrandTotal[] grandTotal ) {
		this.grandTotal = grandTotal;
	}

	public SubTotal[] getSubTotal( ) {
		return subTotal;
	}

	public void setSubTotal( SubTotal[] subTotal ) {
		this.subTotal = subTotal;
	}
}
