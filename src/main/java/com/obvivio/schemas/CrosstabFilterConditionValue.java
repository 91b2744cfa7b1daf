/*
 * Holds a cell id, level name, level attribute name and measure name, an int axis type and a
 * CrosstabMemberValue; no field depends on another and none is checked.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabFilterConditionValue exchanged with the client.
 */
public class CrosstabFilterConditionValue {
	private String cellId;
	private String levelName;
	private String levelAttributeName;
	private String measureName;
	/**
	 * An int defaulting to 0, so an unset axis type cannot be told apart from an explicit 0.
	 */
	private int axisType;
	/**
	 * Stored by reference; the CrosstabMemberValue it names can itself carry a member list.
	 */
	private CrosstabMemberValue levelValue;

	public String getCellId( ) {
		return cellId;
	}

	public void setCellId( String cellId ) {
		this.cellId = cellId;
	}

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getLevelAttributeName( ) {
		return levelAttributeName;
	}

	public void setLevelAttributeName( String levelAttributeName ) {
		this.levelAttributeName = levelAttributeName;
	}

	public String getMeasureName( ) {
		return measureName;
	}

	public void setMeasureName( String measureName ) {
		this.measureName = measureName;
	}

	public int getAxisType( ) {
		return axisType;
	}

	public void setAxisType( int axisType ) {
		this.axisType = axisType;
	}

	public CrosstabMemberValue getLevelValue( ) {
		return levelValue;
	}

	public void setLevelValue( CrosstabMemberValue levelValue ) {
		this.levelValue = levelValue;
	}
}
