/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * one choice of a parameter's selection list.
 */
package org.eclipse.birt.report.service.api;

public class ParameterSelectionChoice
{
	private final String label;
	private final Object value;

	public ParameterSelectionChoice( String label, Object value )
	{
		this.label = label;
		this.value = value;
	}

	public String getLabel( )
	{
		return label;
	}

	public Object getValue( )
	{
		return value;
	}
}
