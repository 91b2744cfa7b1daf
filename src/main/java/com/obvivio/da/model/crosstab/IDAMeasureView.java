package com.obvivio.da.model.crosstab;

import com.obvivio.da.model.crosstab.impl.DAAggregationCell;

/**
 * A measure view of a crosstab.
 */
public interface IDAMeasureView extends IDACrosstabItem, IDAFilterOwner
{

	String getMeasureName( );

	DAAggregationCell getCell( );

	boolean isComputedMeasure( );

	boolean isLinkedDataModelMeasureView( );

	/**
	 * The measure's aggregation cell on the given row and column levels.
	 */
	DAAggregationCell getAggregationCell( String rowLevelName, String columnLevelName );
}
