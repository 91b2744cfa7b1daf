/*
 * Checks before an analysis run that each ODA data source of a report design can be reached, and
 * removes hidden text items from a crosstab facade. validateDataSource opens a direct-presentation
 * data session on the design and turns each ODA source handle into a data source design. It merges
 * that design's public and private properties through putAll, then opens a connection and closes
 * it at once. The session is shut down whether or not a source fails. removeCrosstabHiddenTexts
 * gives the facade's own hidden text items back to it for removal.
 */
package com.obvivio.da.helper;

import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.facade.DACrosstabFacade;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.Operation;

import java.util.Map;
import java.util.Properties;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.OdaDataSourceDesign;
import org.eclipse.birt.data.engine.odaconsumer.ConnectionManager;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Report-level helpers of the crosstab analysis.
 */
public class DAReportHelper
{

	/**
	 * Opens (and closes) a connection to each ODA data source of the design,
	 * so that an unreachable data source stops a run before it starts.
	 */
	public static void validateDataSource( IDAContext context,
			Operation operation, ReportDesignHandle design )
			throws DAExecutionException
	{
		// A null design has no sources to check, so no session is opened.
		if ( design == null )
			return;
		DataSessionContext sessionContext = null;
		DataRequestSession session = null;
		// Holds the source being checked when a BirtException is caught, so error 121 can name it;
		// it is still null if the session cannot be created.
		String name = null;
		try
		{
			sessionContext = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
					design );
			session = DataRequestSession.newSession( sessionContext );
			for ( Object source : design.getAllDataSources( ) )
			{
				if ( !( source instanceof OdaDataSourceHandle ) )
					continue;
				name = ( (OdaDataSourceHandle) source ).getName( );
				OdaDataSourceDesign sourceDesign = (OdaDataSourceDesign) session.getModelAdaptor( )
						.adaptDataSource( (OdaDataSourceHandle) source );
				Properties properties = new Properties( );
				putAll( properties, sourceDesign.getPublicProperties( ) );
				// Private properties are put after public ones, so a key set in both ends up with
				// the private value.
				putAll( properties, sourceDesign.getPrivateProperties( ) );
				// The connection is closed right after it opens, because only reachability is
				// tested and nothing else uses it.
				ConnectionManager.getInstance( )
						.openConnection( sourceDesign.getExtensionID( ),
								properties,
								sessionContext.getAppContext( ) )
						.close( );
			}
		}
		catch ( BirtException e )
		{
			throw new DAExecutionException( 121, new Object[]{
					name, e.getMessage( )
			} );
		}
		finally
		{
			// The session is still null if newSession threw, so there is nothing to shut down.
			if ( session != null )
				session.shutdown( );
		}
	}

	private static void putAll( Properties properties, Map<?, ?> values )
	{
		for ( Map.Entry<?, ?> entry : values.entrySet( ) )
		{
			// Properties is a Hashtable, which throws on a null value, so null entries are
			// skipped.
			if ( entry.getValue( ) != null )
				properties.put( entry.getKey( ), entry.getValue( ) );
		}
	}

	/**
	 * Removes the hidden text items of the facade's crosstab and the bindings they keep.
	 */
	public static void removeCrosstabHiddenTexts( DACrosstabFacade facade )
			throws DAExecutionException
	{
		facade.removeHiddenTextItems( facade.getHiddenTextItems( ) );
	}
}
