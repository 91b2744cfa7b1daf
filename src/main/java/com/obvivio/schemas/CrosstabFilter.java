/*
 * Names a filter by a string id and ties it to a level name, a measure name, a type string and one
 * CrosstabFilterCondition.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabFilter exchanged with the client.
 */
public class CrosstabFilter {
	/**
	 * The id is a string here, unlike the long id of Crosstab.
	 */
	private String id;
	private String levelName;
	/**
	 * Level and measure names are separate fields; nothing forces one to be set or the other to be
	 * left null.
	 */
	private String measureName;
	private String type;
	private CrosstabFilterCondition condition;

	public String getId( ) {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getMeasureName( ) {
		return measureName;
	}

	public void setMeasureName( String measureName ) {
		this.measureName = measureName;
	}

	public String getType( ) {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public CrosstabFilterCondition getCondition( ) {
		return condition;
	}

	public void setCondition( CrosstabFilterCondition condition ) {
		this.condition = condition;
	}
}
