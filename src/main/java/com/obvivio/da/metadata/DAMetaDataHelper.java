package com.obvivio.da.metadata;

import com.obvivio.schemas.Crosstab;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertyFilter;

/**
 * JSON metadata of the analysis model for the client.
 */
public class DAMetaDataHelper
{

	/**
	 * An item of a cell's item list: its id, its kind and, for a cell, its contents.
	 */
	public static JSONObject makeJsonItemObject( Long id, String type, JSONArray children )
	{
		JSONObject item = new JSONObject( );
		item.put( "id", id ); //$NON-NLS-1$
		item.put( "type", type ); //$NON-NLS-1$
		if ( children != null )
		{
			item.put( "children", children ); //$NON-NLS-1$
		}
		return item;
	}

	/**
	 * The crosstab's description as JSON, without the properties that are not set.
	 * 
	 * @param withCube
	 *            whether the description of the cube goes with it
	 */
	public static JSONObject makeJsonCrosstab( Crosstab crosstab, final boolean withCube )
	{
		JsonConfig config = new JsonConfig( );
		config.setJsonPropertyFilter( new PropertyFilter( ) {

			public boolean apply( Object source, String name, Object value )
			{
				return value == null || !withCube && source instanceof Crosstab
						&& "cube".equals( name ); //$NON-NLS-1$
			}
		} );
		return JSONObject.fromObject( crosstab, config );
	}
}
