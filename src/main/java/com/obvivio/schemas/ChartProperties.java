package com.obvivio.schemas;

/**
 * Schema bean: the chart view's properties sent by the client: type, appearance, labels.
 */
public class ChartProperties {
	private ChartType chartType;
	private ChartAppearance apperance;
	private ChartLabels labels;

	public ChartType getChartType( ) {
		return chartType;
	}

	public void setChartType( ChartType chartType ) {
		this.chartType = chartType;
	}

	public ChartAppearance getApperance( ) {
		return apperance;
	}

	public void setApperance( ChartAppearance apperance ) {
		this.apperance = apperance;
	}

	public ChartLabels getLabels( ) {
		return labels;
	}

	public void setLabels( ChartLabels labels ) {
		this.labels = labels;
	}
}
