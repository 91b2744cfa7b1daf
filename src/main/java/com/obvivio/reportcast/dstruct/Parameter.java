package com.obvivio.reportcast.dstruct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report parameter's definition as the server sent it: its properties
 * (Name, DataType, DefaultValue, ...) by name, in the order they came, and
 * its list of choices, if it has one.
 */
public class Parameter
{
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private String[] selectValueList = null;

	public void setProperty(String sName, String sValue)
	{
		properties.put(sName, sValue);
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	/** @return the number of properties */
	public int size()
	{
		return properties.size();
	}

	public void setSelectValueList(String[] values)
	{
		selectValueList = values;
	}

	/** @return the choices, or null when the parameter has none */
	public String[] getSelectValueList()
	{
		return selectValueList;
	}
}
