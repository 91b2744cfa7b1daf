package com.obvivio.da.model;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DAColumnBinding;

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
}
