package com.obvivio.schemas;

/**
 * Schema bean: a value axis of a chart: its labels, scale and type (an AxisType name: "Linear", "Logarithmic", "DateTime", "Text").
 */
public class YAxis {
	private boolean showCategoryYLabels;
	private AxisScale scaleForYAxis;
	private String axisType;

	public boolean isShowCategoryYLabels( ) {
		return showCategoryYLabels;
	}

	public void setShowCategoryYLabels( boolean showCategoryYLabels ) {
		this.showCategoryYLabels = showCategoryYLabels;
	}

	public AxisScale getScaleForYAxis( ) {
		return scaleForYAxis;
	}

	public void setScaleForYAxis( AxisScale scaleForYAxis ) {
		this.scaleForYAxis = scaleForYAxis;
	}

	public String getAxisType( ) {
		return axisType;
	}

	public void setAxisType( String axisType ) {
		this.axisType = axisType;
	}
}
