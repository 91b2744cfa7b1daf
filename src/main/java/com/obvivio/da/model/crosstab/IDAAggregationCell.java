package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DAColumnBinding;

/**
 * An aggregation cell of a measure view: detail, sub total or grand total.
 */
public interface IDAAggregationCell extends IDACrosstabCell
{

	DAColumnBinding getColumnBinding( );

	/**
	 * Full name of the level the cell aggregates on, on the given axis; null for a grand total.
	 */
	String getLevelName( int axisType );

	/**
	 * The level view the cell aggregates on, on the given axis; null for a grand total.
	 */
	IDALevelView getLevelView( int axisType ) throws DAExecutionException;
}
