package com.obvivio.schemas;

/**
 * Schema enumeration: which subtotals of an axis the client asks for.
 */
public enum CrosstabSubTotalsState {
	all, none
}
