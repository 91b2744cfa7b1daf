package com.obvivio.da.metadata;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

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
}
