/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * the options of one report service call, by name.
 */
package org.eclipse.birt.report.service.api;

import java.util.HashMap;
import java.util.Map;

public class InputOptions
{
	private final Map<String, Object> options = new HashMap<String, Object>( );

	public void setOption( String name, Object value )
	{
		options.put( name, value );
	}

	public Object getOption( String name )
	{
		return options.get( name );
	}
}
