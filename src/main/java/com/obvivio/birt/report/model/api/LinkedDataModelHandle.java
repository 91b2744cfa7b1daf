package com.obvivio.birt.report.model.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * A linked data model: a data set of the design analysed directly, without a cube of its own. A
 * report item is linked to the model through its data set while it names no cube. The model may
 * name drill paths in the data set's string property "__DA_DRILL_PATHS" ("A>B>C;X>Y"): drilling
 * past column A continues with B, then C.
 */
public class LinkedDataModelHandle
{

	public static final String DRILL_PATHS_PROP = "__DA_DRILL_PATHS"; //$NON-NLS-1$

	private final DataSetHandle dataSet;

	public LinkedDataModelHandle( DataSetHandle dataSet )
	{
		this.dataSet = dataSet;
	}

	/**
	 * The model a report item is linked to, null if it names a cube or has no data set.
	 */
	public static LinkedDataModelHandle getLinkedDataModel( ReportItemHandle item )
	{
		if ( item.getProperty( "cube" ) != null || item.getDataSet( ) == null ) //$NON-NLS-1$
		{
			return null;
		}
		return new LinkedDataModelHandle( item.getDataSet( ) );
	}

	public static void setLinkedDataModel( ReportItemHandle item,
			LinkedDataModelHandle model ) throws SemanticException
	{
		item.setDataSet( model == null ? null : model.getDataSetHandle( ) );
	}

	public DataSetHandle getDataSetHandle( )
	{
		return dataSet;
	}

	public String getName( )
	{
		return dataSet.getName( );
	}

	/**
	 * Column names and data types of the model, in result set order.
	 */
	public Map<String, String> getColumns( )
	{
		Map<String, String> columns = new LinkedHashMap<String, String>( );
		Iterator it = dataSet.resultSetIterator( );
		if ( !it.hasNext( ) && dataSet.getCachedMetaDataHandle( ) != null )
		{
			it = dataSet.getCachedMetaDataHandle( ).getResultSet( ).iterator( );
		}
		while ( it.hasNext( ) )
		{
			ResultSetColumnHandle column = (ResultSetColumnHandle) it.next( );
			columns.put( column.getColumnName( ), column.getDataType( ) );
		}
		return columns;
	}

	public String getDataType( String columnName )
	{
		return getColumns( ).get( columnName );
	}

	/**
	 * Columns to drill into after the given one.
	 */
	public List<String> getDrillDownPath( String columnName )
	{
		Object paths = dataSet.getProperty( DRILL_PATHS_PROP );
		if ( paths != null && columnName != null )
		{
			for ( String path : paths.toString( ).split( ";" ) ) //$NON-NLS-1$
			{
				List<String> names = Arrays.asList( path.trim( ).split( "\\s*>\\s*" ) ); //$NON-NLS-1$
				int index = names.indexOf( columnName );
				if ( index >= 0 )
				{
					return new ArrayList<String>( names.subList( index + 1, names.size( ) ) );
				}
			}
		}
		return Collections.emptyList( );
	}
}
