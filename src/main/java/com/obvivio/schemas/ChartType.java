package com.obvivio.schemas;

/**
 * Schema bean: a chart's type (e.g. "Bar Chart"), sub type (e.g. "Stacked") and dimension (a ChartDimension name: "TwoDimensional", "ThreeDimensional").
 */
public class ChartType {
	private String type;
	private String subType;
	private String dimension;

	public String getType( ) {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getSubType( ) {
		return subType;
	}

	public void setSubType( String subType ) {
		this.subType = subType;
	}

	public String getDimension( ) {
		return dimension;
	}

	public void setDimension( String dimension ) {
		this.dimension = dimension;
	}
}
