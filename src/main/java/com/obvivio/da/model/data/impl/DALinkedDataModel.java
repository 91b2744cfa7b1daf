package com.obvivio.da.model.data.impl;

import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.da.model.data.IDALinkedDataModel;

/**
 * A linked data model of a data mart or of a design.
 */
public class DALinkedDataModel implements IDALinkedDataModel
{

	private final LinkedDataModelHandle handle;

	public DALinkedDataModel( LinkedDataModelHandle handle )
	{
		this.handle = handle;
	}

	public LinkedDataModelHandle getLinkedDataModelHandle( )
	{
		return handle;
	}

	public String getDataType( String columnName )
	{
		return handle.getDataType( columnName );
	}
}
