/*
 * One name and value pair of an operation; nothing here keeps names unique within an operand
 * array.
 */
package com.obvivio.schemas;

/**
 * One named operand of an operation.
 */
public class Oprand
{

	private String name;
	private String value;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue( )
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
