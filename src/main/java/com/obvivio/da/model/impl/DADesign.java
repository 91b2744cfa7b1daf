package com.obvivio.da.model.impl;

import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.data.IDADataMart;
import com.obvivio.da.model.data.IDALinkedDataModel;
import com.obvivio.da.model.data.impl.DADataMart;
import com.obvivio.da.model.data.impl.DALinkedDataModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.core.Module;

/**
 * A report design of the crosstab analysis.
 */
public class DADesign
{

	private final ReportDesignHandle designHandle;

	public DADesign( ReportDesignHandle designHandle )
	{
		this.designHandle = designHandle;
	}

	/**
	 * A new report design made from the template read from the stream, in the session of the
	 * given module.
	 */
	public static ReportDesignHandle createReportDesignFromTemplate(
			Module module, String templateFile, InputStream template,
			ModuleOption options ) throws DAExecutionException
	{
		try
		{
			return module.getSession( )
					.createDesignFromTemplate( templateFile, template, options )
					.handle( );
		}
		catch ( DesignFileException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/** Sets the layout preference of the design ("auto layout" or "fixed layout"). */
	public void setLayout( String layout ) throws DAExecutionException
	{
		try
		{
			designHandle.setLayoutPreference( layout );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Includes the data mart library at the URL in the design, under the given name as its
	 * namespace (by default the file's name without its extension); the data mart in the design
	 * keeps the access type and version given.
	 */
	public IDADataMart createDataMart( Object name, String url,
			Object accessType, Object version ) throws DAExecutionException
	{
		String namespace = name != null ? name.toString( )
				: url.substring( url.lastIndexOf( '/' ) + 1 ).replaceFirst( "\\.[^.]*$", "" );
		try
		{
			designHandle.includeLibrary( url, namespace );
		}
		catch ( Exception e )
		{
			throw new DAExecutionException( e );
		}
		return new DADataMart( designHandle.getLibrary( namespace ),
				url,
				accessType,
				version );
	}

	/**
	 * Adds to the design a cube that extends the cube of that name in the data mart of the data
	 * source, and binds the design's crosstabs to it; null if the data mart has no such cube.
	 */
	public IDACube getProxyCube( String dataSourceName, String cubeName )
			throws DAExecutionException
	{
		DataSourceHandle source = designHandle.findDataSource( dataSourceName );
		CubeHandle cube = source == null ? null
				: source.getRoot( ).findCube( cubeName );
		if ( cube == null )
			return null;
		try
		{
			CubeHandle proxy = (CubeHandle) designHandle.getElementFactory( )
					.newElementFrom( cube, cubeName );
			designHandle.getCubes( ).add( proxy );
			for ( ExtendedItemHandle crosstab : getCrosstabs( ) )
				crosstab.setProperty( "cube", proxy ); //$NON-NLS-1$
			return new DACube( designHandle, proxy );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Adds to the design a data set that extends the linked data model (data set) of that name in
	 * the data mart of the data source, and links the design's crosstabs to it; null if the data
	 * mart has no such model.
	 */
	public IDALinkedDataModel getProxyLinkedDataModel( String dataSourceName,
			String name ) throws DAExecutionException
	{
		DataSourceHandle source = designHandle.findDataSource( dataSourceName );
		DataSetHandle dataSet = source == null ? null
				: source.getRoot( ).findDataSet( name );
		if ( dataSet == null )
			return null;
		try
		{
			DataSetHandle proxy = (DataSetHandle) designHandle.getElementFactory( )
					.newElementFrom( dataSet, name );
			designHandle.getDataSets( ).add( proxy );
			LinkedDataModelHandle model = new LinkedDataModelHandle( proxy );
			for ( ExtendedItemHandle crosstab : getCrosstabs( ) )
				LinkedDataModelHandle.setLinkedDataModel( crosstab, model );
			return new DALinkedDataModel( model );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/** The crosstabs in the design's body. */
	private List<ExtendedItemHandle> getCrosstabs( )
	{
		List<ExtendedItemHandle> crosstabs = new ArrayList<ExtendedItemHandle>( );
		for ( Object item : designHandle.getBody( ).getContents( ) )
		{
			if ( item instanceof ExtendedItemHandle
					&& ICrosstabConstants.CROSSTAB_EXTENSION_NAME.equals( ( (ExtendedItemHandle) item ).getExtensionName( ) ) )
				crosstabs.add( (ExtendedItemHandle) item );
		}
		return crosstabs;
	}

	/**
	 * The cube of that name in the design or its libraries, null if there is none.
	 */
	public CubeHandle findCubeHandle( String cubeName )
	{
		return designHandle.findCube( cubeName );
	}
}
