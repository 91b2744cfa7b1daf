/*
 * Holds two axis title strings and four Font references: a title font and a label font for each of
 * the x and y axes.
 */
package com.obvivio.schemas;

/**
 * Schema bean: the axis titles of a chart and the fonts of its axis titles and axis labels.
 */
public class ChartLabels {
	private String xAxisTitle;
	private String yAxisTitle;
	private Font xAxisFont;
	private Font xAxisLabelFont;
	private Font yAxisFont;
	private Font yAxisLabelFont;

	/**
	 * Accessors with two capitals after get or set, such as getXAxisTitle, give JavaBeans property
	 * names like XAxisTitle, not xAxisTitle.
	 */
	public String getXAxisTitle( ) {
		return xAxisTitle;
	}

	public void setXAxisTitle( String xAxisTitle ) {
		this.xAxisTitle = xAxisTitle;
	}

	public String getYAxisTitle( ) {
		return yAxisTitle;
	}

	public void setYAxisTitle( String yAxisTitle ) {
		this.yAxisTitle = yAxisTitle;
	}

	/**
	 * Fonts are stored by reference and nothing copies them, so one Font instance may be set in
	 * several of these fields.
	 */
	public Font getXAxisFont( ) {
		return xAxisFont;
	}

	public void setXAxisFont( Font xAxisFont ) {
		this.xAxisFont = xAxisFont;
	}

	public Font getXAxisLabelFont( ) {
		return xAxisLabelFont;
	}

	public void setXAxisLabelFont( Font xAxisLabelFont ) {
		this.xAxisLabelFont = xAxisLabelFont;
	}

	public Font getYAxisFont( ) {
		return yAxisFont;
	}

	public void setYAxisFont( Font yAxisFont ) {
		this.yAxisFont = yAxisFont;
	}

	public Font getYAxisLabelFont( ) {
		return yAxisLabelFont;
	}

	public void setYAxisLabelFont( Font yAxisLabelFont ) {
		this.yAxisLabelFont = yAxisLabelFont;
	}
}
