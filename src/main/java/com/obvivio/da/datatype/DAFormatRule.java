package com.obvivio.da.datatype;

import java.util.Map;

/**
 * A conditional format: the style properties applied where the condition holds.
 */
public class DAFormatRule
{

	private final DAFilterCondition condition;
	private final Map<String, String> style;

	public DAFormatRule( DAFilterCondition condition, Map<String, String> style )
	{
		this.condition = condition;
		this.style = style;
	}

	public DAFilterCondition getCondition( )
	{
		return condition;
	}

	/**
	 * Style property names (e.g. "color", "fontWeight") and their values.
	 */
	public Map<String, String> getStyle( )
	{
		return style;
	}
}
