/*
 * Describes a comparison on one level by two CrosstabComparisonCondition objects, each with its
 * own label string, plus an overall label and two flags. All fields are set independently; nothing
 * here links a condition to its label beyond the field names.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabComparison exchanged with the client.
 */
public class CrosstabComparison {
	private String levelName;
	/**
	 * Either condition may be null; nothing requires the second one to be set when the first is.
	 */
	private CrosstabComparisonCondition firstCondition;
	private CrosstabComparisonCondition secondCondition;
	/**
	 * Labels are stored as given; none is derived from its condition.
	 */
	private String firstConditionLabel;
	private String secondConditionLabel;
	private String label;
	/**
	 * Both flags default to false and are read through get-prefixed getters, getShowAll and
	 * getShowSubTotal, which JavaBeans accepts for primitive booleans.
	 */
	private boolean showAll;
	private boolean showSubTotal;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public CrosstabComparisonCondition getFirstCondition( ) {
		return firstCondition;
	}

	public void setFirstCondition( CrosstabComparisonCondition firstCondition ) {
		this.firstCondition = firstCondition;
	}

	public CrosstabComparisonCondition getSecondCondition( ) {
		return secondCondition;
	}

	public void setSecondCondition( CrosstabComparisonCondition secondCondition ) {
		this.secondCondition = secondCondition;
	}

	public String getFirstConditionLabel( ) {
		return firstConditionLabel;
	}

	public void setFirstConditionLabel( String firstConditionLabel ) {
		this.firstConditionLabel = firstConditionLabel;
	}

	public String getSecondConditionLabel( ) {
		return secondConditionLabel;
	}

	public void setSecondConditionLabel( String secondConditionLabel ) {
		this.secondConditionLabel = secondConditionLabel;
	}

	public String getLabel( ) {
		return label;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public boolean getShowAll( ) {
		return showAll;
	}

	public void setShowAll( boolean showAll ) {
		this.showAll = showAll;
	}

	public boolean getShowSubTotal( ) {
		return showSubTotal;
	}

	public void setShowSubTotal( boolean showSubTotal ) {
		this.showSubTotal = showSubTotal;
	}
}
