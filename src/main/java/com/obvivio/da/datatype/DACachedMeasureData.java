package com.obvivio.da.datatype;

import java.util.Map;

/**
 * The measure binding names (old and new) that a measure change keeps in the
 * context for the changes that follow it.
 */
public class DACachedMeasureData
{

	private Map<String, String> oldMeasureBindingMap;

	private Map<String, String> newMeasureBindingMap;

	public Map<String, String> getOldMeasureBindingMap( )
	{
		return oldMeasureBindingMap;
	}

	public void setOldMeasureBindingMap( Map<String, String> map )
	{
		oldMeasureBindingMap = map;
	}

	public Map<String, String> getNewMeasureBindingMap( )
	{
		return newMeasureBindingMap;
	}

	public void setNewMeasureBindingMap( Map<String, String> map )
	{
		newMeasureBindingMap = map;
	}
}
