package com.obvivio.da.model.data;

import com.obvivio.birt.report.model.api.LinkedDataModelHandle;

/**
 * A linked data model: a data set analysed directly, without a cube of its own.
 */
public interface IDALinkedDataModel
{

	LinkedDataModelHandle getLinkedDataModelHandle( );

	/**
	 * Data type of a column of the model, null if it has no such column.
	 */
	String getDataType( String columnName );
}
