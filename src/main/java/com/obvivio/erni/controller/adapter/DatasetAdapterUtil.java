package com.obvivio.erni.controller.adapter;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;

/**
 * Tells the data sets on information objects, and those whose base query ERNI wrote, apart.
 */
public class DatasetAdapterUtil
{
	/** The ODA extension id of a data set on an information object. */
	public static final String INFO_OBJECT_DATA_SET_ID = "com.obvivio.data.oda.birt.dataSet";

	/** The user property that ERNI sets (true) on a data set whose base query it wrote. */
	public static final String BASE_QUERY_CREATED_IN_ERNI = "baseQueryCreatedInERNI";

	public static boolean isInfoObjOdaType( DataSetHandle handle )
	{
		return handle instanceof OdaDataSetHandle && INFO_OBJECT_DATA_SET_ID.equals( ( (OdaDataSetHandle) handle ).getExtensionID( ) );
	}

	public static boolean isBaseQueryCreatedInERNI( DataSetHandle handle )
	{
		return handle != null && Boolean.TRUE.equals( handle.getProperty( BASE_QUERY_CREATED_IN_ERNI ) );
	}
}
