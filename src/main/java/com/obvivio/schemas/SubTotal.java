/*
 * Gives the totals shown for one level, with the level's name and a location, both stored as
 * strings.
 */
package com.obvivio.schemas;

/**
 * Schema bean: SubTotal exchanged with the client.
 */
public class SubTotal {
	private String levelName;
	/**
	 * Text as given; nothing here checks it against a set of allowed values.
	 */
	private String location;
	private CrosstabTotal[] total;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getLocation( ) {
		return location;
	}

	public void setLocation( String location ) {
		this.location = location;
	}

	public CrosstabTotal[] getTotal( ) {
		return total;
	}

	public void setTotal( CrosstabTotal[] total ) {
		this.total = total;
	}
}
