package com.obvivio.da.model;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DAColumnBinding;

import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;

/**
 * A data item of the analysis model.
 */
public interface IDADataItem
{

	DataItemHandle handle( );

	String getResultSetColumn( );

	DAColumnBinding getColumnBinding( );

	String getJSDataExpression( );

	void applyEmptyCellValueMapRule( String emptyCellValue )
			throws DAExecutionException;

	void removeEmptyCellValueMapRule( ) throws DAExecutionException;

	/**
	 * Gives the item a copy of a cube element's default hyperlink (action).
	 */
	void copyAction( ActionHandle action ) throws DAExecutionException;

	/**
	 * Removes the item's hyperlink if it is a copied default one.
	 */
	void clearDefaultAction( ) throws DAExecutionException;
}
