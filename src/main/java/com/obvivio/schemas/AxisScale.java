package com.obvivio.schemas;

/**
 * Schema bean: the scale of a value axis: minimum, maximum and number of steps, as text.
 */
public class AxisScale {
	private String minValue;
	private String maxValue;
	private String stepNumber;

	public String getMinValue( ) {
		return minValue;
	}

	public void setMinValue( String minValue ) {
		this.minValue = minValue;
	}

	public String getMaxValue( ) {
		return maxValue;
	}

	public void setMaxValue( String maxValue ) {
		this.maxValue = maxValue;
	}

	public String getStepNumber( ) {
		return stepNumber;
	}

	public void setStepNumber( String stepNumber ) {
		this.stepNumber = stepNumber;
	}
}
