/*
 * Holds the category-axis settings of a chart as primitive flags, a label interval and rotation
 * angles held as text, plus the value axes in a YAxisList; nothing is validated or derived.
 */
package com.obvivio.schemas;

/**
 * Schema bean: the appearance of a chart's axes.
 */
public class ChartAppearance {
	/**
	 * All booleans here default to false and categoryLabelsInterval to 0 until set, so a fresh
	 * instance reads as every option off.
	 */
	private boolean isCategoryAxis;
	private int categoryLabelsInterval;
	private boolean staggerCategoryLabels;
	private boolean showCategoryXLabels;
	/**
	 * Rotation degrees are kept as strings, so no numeric range is enforced; parsing falls to
	 * whoever reads them.
	 */
	private String categoryXLabelsRotateDegrees;
	private String categoryYLabelsRotateDegrees;
	private YAxisList yAxes;

	/**
	 * JavaBeans naming turns isIsCategoryAxis/setIsCategoryAxis into a boolean property named
	 * isCategoryAxis.
	 */
	public boolean isIsCategoryAxis( ) {
		return isCategoryAxis;
	}

	public void setIsCategoryAxis( boolean isCategoryAxis ) {
		this.isCategoryAxis = isCategoryAxis;
	}

	public int getCategoryLabelsInterval( ) {
		return categoryLabelsInterval;
	}

	public void setCategoryLabelsInterval( int categoryLabelsInterval ) {
		this.categoryLabelsInterval = categoryLabelsInterval;
	}

	public boolean isStaggerCategoryLabels( ) {
		return staggerCategoryLabels;
	}

	public void setStaggerCategoryLabels( boolean staggerCategoryLabels ) {
		this.staggerCategoryLabels = staggerCategoryLabels;
	}

	public boolean isShowCategoryXLabels( ) {
		return showCategoryXLabels;
	}

	public void setShowCategoryXLabels( boolean showCategoryXLabels ) {
		this.showCategoryXLabels = showCategoryXLabels;
	}

	public String getCategoryXLabelsRotateDegrees( ) {
		return categoryXLabelsRotateDegrees;
	}

	public void setCategoryXLabelsRotateDegrees( String categoryXLabelsRotateDegrees ) {
		this.categoryXLabelsRotateDegrees = categoryXLabelsRotateDegrees;
	}

	public String getCategoryYLabelsRotateDegrees( ) {
		return categoryYLabelsRotateDegrees;
	}

	public void setCategoryYLabelsRotateDegrees( String categoryYLabelsRotateDegrees ) {
		this.categoryYLabelsRotateDegrees = categoryYLabelsRotateDegrees;
	}

	/**
	 * With two capitals after get, JavaBeans introspection keeps the property name as YAxes rather
	 * than yAxes.
	 */
	public YAxisList getYAxes( ) {
		return yAxes;
	}

	public void setYAxes( YAxisList yAxes ) {
		this.yAxes = yAxes;
	}
}
