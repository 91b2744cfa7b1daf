/*
 * Wraps a BIRT library module as a data mart, keeping the module handle together with the URL,
 * access type and version it was opened or included with. The static open resolves a library name
 * through a resource locator and opens the library in the base module's session. The lookup
 * methods read cubes and data sets straight from that module, wrap each hit in a new model object
 * and return null on a miss. All four fields are final and set once in the constructor.
 */
package com.obvivio.da.model.data.impl;

import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.data.IDADataMart;
import com.obvivio.da.model.data.IDALinkedDataModel;

import java.net.URL;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * A data mart held in a BIRT library: its first data source, its cubes, and its data sets, each
 * of which is a linked data model too.
 */
public class DADataMart implements IDADataMart
{

	private final ModuleHandle handle;
	private final String url;
	private final Object accessType;
	private final Object version;

	public DADataMart( ModuleHandle handle, String url, Object accessType,
			Object version )
	{
		this.handle = handle;
		this.url = url;
		this.accessType = accessType;
		this.version = version;
	}

	/**
	 * Opens the data mart library of that name, found by the locator beside the base module or in
	 * its resource folder, in the base module's session.
	 */
	public static DADataMart open( IResourceLocator locator, ModuleHandle base,
			String name ) throws DAExecutionException
	{
		// If any of the three inputs is null the library counts as not found, so the caller gets
		// the same error code 125 as for an unknown name instead of a NullPointerException.
		URL url = locator == null || base == null || name == null ? null
				: locator.findResource( base, name, IResourceLocator.LIBRARY );
		if ( url == null )
			throw new DAExecutionException( 125, new Object[]{
					name, "not found"
			} );
		try
		{
			// The library is opened in the base module's own session; the access type stays null
			// here, and the version is read from the opened library.
			ModuleHandle library = base.getModule( ).getSession( ).openLibrary( url.toString( ),
					new ModuleOption( ) ).handle( );
			return new DADataMart( library, url.toString( ), null, library.getVersion( ) );
		}
		catch ( DesignFileException e )
		{
			// A library that fails to load is reported with the same code 125 as a missing one,
			// with the design error's message in place of "not found".
			throw new DAExecutionException( 125, new Object[]{
					name, e.getMessage( )
			} );
		}
	}

	public IDACube findCube( String cubeName )
	{
		CubeHandle cube = handle.findCube( cubeName );
		// The cube wrapper gets a null design handle, and each call builds a new wrapper, so two
		// lookups of one cube give distinct objects.
		return cube == null ? null : new DACube( null, cube );
	}

	public IDALinkedDataModel findLinkedDataModel( String name )
	{
		DataSetHandle dataSet = handle.findDataSet( name );
		// Any data set in the library counts as a linked data model, and its handle is wrapped
		// afresh on each call.
		return dataSet == null ? null
				: new DALinkedDataModel( new LinkedDataModelHandle( dataSet ) );
	}

	public ModuleHandle getDataMartHandle( )
	{
		return handle;
	}

	public String getURL( )
	{
		return url;
	}

	public Object getAccessType( )
	{
		return accessType;
	}

	public Object getVersion( )
	{
		return version;
	}

	public String getDataSourceName( )
	{
		// Only the first data source of the library is used; with none the result is null,
		// otherwise its qualified name rather than its plain name is returned.
		if ( handle.getDataSources( ).getCount( ) == 0 )
			return null;
		return ( (DataSourceHandle) handle.getDataSources( ).get( 0 ) ).getQualifiedName( );
	}
}
