/*
 * Holds one sort request for a crosstab level as three plain strings (level name, key, direction),
 * stored exactly as set, with no checks, and null when not sent.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabSorter exchanged with the client.
 */
public class CrosstabSorter {
	private String levelName;
	private String key;
	private String direction;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getKey( ) {
		return key;
	}

	public void setKey( String key ) {
		this.key = key;
	}

	public String getDirection( ) {
		return direction;
	}

	public void setDirection( String direction ) {
		this.direction = direction;
	}
}
