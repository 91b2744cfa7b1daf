package com.obvivio.reportcast.tags.volume;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class determines the scripting variables that the SetVolumePropertiesTag  
 * tag uses.
 * 
 */
public class SetVolumePropertiesTEI extends TagExtraInfo
{
	/**
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		// tell the container that we're exposing the errorSetVolumeProperties
		// and the connectError variables
		VariableInfo error = new VariableInfo("errorSetVolumeProperties",
					"com.obvivio.reportcast.dstruct.ErrorObject",true,
					VariableInfo.AT_END);
		// The error variable is declared and available after the end tag. connectError has declare
		// set to false, so it must already exist in page scope.
		VariableInfo conn = new VariableInfo("connectError",
				"com.obvivio.reportcast.dstruct.ErrorObject",false,
				VariableInfo.AT_END);

		// The returned array holds both variables. The container reads them from here instead of
		// from the tag.
		return(new VariableInfo[] {error,conn});
	}
}
