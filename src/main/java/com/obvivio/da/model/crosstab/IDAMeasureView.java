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
}
