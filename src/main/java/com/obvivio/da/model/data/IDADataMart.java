package com.obvivio.da.model.data;

import com.obvivio.da.model.cube.IDACube;

import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * A data mart: a module (a BIRT library) whose data source, data sets, cubes and linked data
 * models a report design can use.
 */
public interface IDADataMart
{

	/** The cube of that name, null if the data mart has none. */
	IDACube findCube( String cubeName );

	/** The linked data model of that name, null if the data mart has none. */
	IDALinkedDataModel findLinkedDataModel( String name );

	ModuleHandle getDataMartHandle( );

	/** Where the data mart's file is. */
	String getURL( );

	/** How the data mart is reached, null when it does not say. */
	Object getAccessType( );

	/** The version of the data mart's file. */
	Object getVersion( );

	/** The name of the data mart's data source, as the module that holds it names it. */
	String getDataSourceName( );
}
