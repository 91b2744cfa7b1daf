/*
 * Declares the operations a level view in a crosstab dimension view offers. It combines binding
 * management and verification from IDACrosstabItem with the filter element and filter property
 * from IDAFilterOwner. It exposes the view's cube level, axis and cell, plus operations for
 * subtotals, sorting, the subtotal header location and level attributes.
 */
package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAColumnBinding;
import com.obvivio.da.model.crosstab.impl.DAAggregationCell;
import com.obvivio.da.model.crosstab.impl.DACrosstabCell;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.LevelAttribute;

import java.util.List;

import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * A level view in a dimension view of a crosstab.
 */
public interface IDALevelView extends IDACrosstabItem, IDAFilterOwner
{

	String getFullLevelName( );

	int getAxisType( );

	LevelHandle getCubeLevel( );

	DACrosstabCell getCell( );

	boolean isInnerMost( );

	void addSubTotal( List<MeasureViewHandle> measures, List<String> functions )
			throws DAExecutionException;

	void removeSubTotal( ) throws DAExecutionException;

	void removeSubTotal( List<Integer> measureIndexes )
			throws DAExecutionException;

	DAAggregationCell getSubTotalAggregationCell( MeasureViewHandle measure );

	void applySorter( CrosstabSorter sorter ) throws DAExecutionException;

	void syncCornerSubTotalAggrCellBindingExpr( MeasureViewHandle measure )
			throws DAExecutionException;

	IDAColumnBinding getColumnBinding( String name );

	/**
	 * Where the level's subtotal header goes: "before" or "after" the level's members.
	 */
	void setAggregationHeaderLocation( String location ) throws DAExecutionException;

	boolean setLevelAttributes( LevelAttribute[] attributes ) throws DAExecutionException;
}
