/*
 * Describes one dimension of a crosstab: its name, its current axis and position, an optional
 * requested axis and position, whether it is time-based, and its levels.
 */
package com.obvivio.schemas;

/**
 * Schema bean: DimensionView exchanged with the client.
 */
public class DimensionView {
	private String dimension;
	/**
	 * Primitive ints, so an unset current axis or position reads as 0.
	 */
	private int axisType;
	private int index;
	/**
	 * Integer wrappers: null means no value was sent, which stays distinct from 0.
	 */
	private Integer newAxisType;
	private Integer newIndex;
	private boolean isTimeType;
	private LevelViewList levels;

	public String getDimension( ) {
		return dimension;
	}

	public void setDimension( String dimension ) {
		this.dimension = dimension;
	}

	public int getAxisType( ) {
		return axisType;
	}

	public void setAxisType( int axisType ) {
		this.axisType = axisType;
	}

	public int getIndex( ) {
		return index;
	}

	public void setIndex( int index ) {
		this.index = index;
	}

	public Integer getNewAxisType( ) {
		return newAxisType;
	}

	public void setNewAxisType( Integer newAxisType ) {
		this.newAxisType = newAxisType;
	}

	public Integer getNewIndex( ) {
		return newIndex;
	}

	public void setNewIndex( Integer newIndex ) {
		this.newIndex = newIndex;
	}

	/**
	 * The field is named isTimeType, so the bean property read and written by this pair is
	 * isTimeType.
	 */
	public boolean isIsTimeType( ) {
		return isTimeType;
	}

	public void setIsTimeType( boolean isTimeType ) {
		this.isTimeType = isTimeType;
	}

	public LevelViewList getLevels( ) {
		return levels;
	}

	public void setLevels( LevelViewList levels ) {
		this.levels = levels;
	}
}
