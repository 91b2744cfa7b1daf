/*
 * Describes one level of a dimension: its name, its data type as text, and the list of its
 * attributes.
 */
package com.obvivio.schemas;

/**
 * Schema bean: LevelView exchanged with the client.
 */
public class LevelView {
	private String levelName;
	private String dataType;
	/**
	 * Wrapped in LevelAttributeList rather than held as a bare array; stays null when not set.
	 */
	private LevelAttributeList levelAttributes;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getDataType( ) {
		return dataType;
	}

	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}

	public LevelAttributeList getLevelAttributes( ) {
		return levelAttributes;
	}

	public void setLevelAttributes( LevelAttributeList levelAttributes ) {
		this.levelAttributes = levelAttributes;
	}
}
