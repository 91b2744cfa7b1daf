/*
 * Pairs a level name with a value, both strings stored as given; it is the element type of
 * CrosstabComparisonCondition's array.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabComparisonValue exchanged with the client.
 */
public class CrosstabComparisonValue {
	private String levelName;
	private String value;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getValue( ) {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
