package com.obvivio.reportcast.tags.volume;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class determines the scripting variables that the SetScheduleTag  
 * tag uses.
 * 
 */
public class SetScheduleTEI extends TagExtraInfo
{
	/**
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		// tell the container that we're exposing the errorSetSchedule
		// and the connectError variables
		VariableInfo error = new VariableInfo("errorSetSchedule",
					"com.obvivio.reportcast.dstruct.ErrorObject",true,
					VariableInfo.AT_END);
		// The third argument is "declare". errorSetSchedule is declared as a new scripting
		// variable, while connectError is not declared and must already be in scope. AT_END makes
		// both visible only after the end tag.
		VariableInfo connect = new VariableInfo("connectError",
				"com.obvivio.reportcast.dstruct.ErrorObject",false,
				VariableInfo.AT_END);

		// The returned array holds both variables. The container reads them from here instead of
		// from the tag.
		return(new VariableInfo[] {error,connect});
	}
}
