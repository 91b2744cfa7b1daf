package com.obvivio.reportcast.dstruct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a volume, by name, in the order the server sent them.
 */
public class VolumeProperties
{
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public void setProperty(String sName, String sValue)
	{
		properties.put(sName, sValue);
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}
}
