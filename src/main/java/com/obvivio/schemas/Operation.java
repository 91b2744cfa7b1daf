package com.obvivio.schemas;

/**
 * One client operation of a GetUpdatedObjects request: its operator (the action to run), its operands and its data.
 */
public class Operation
{

	private String operator;
	private Oprand[] oprand;
	private Data data;

	public String getOperator( )
	{
		return operator;
	}

	public void setOperator( String operator )
	{
		this.operator = operator;
	}

	public Oprand[] getOprand( )
	{
		return oprand;
	}

	public void setOprand( Oprand[] oprand )
	{
		this.oprand = oprand;
	}

	public Data getData( )
	{
		return data;
	}

	public void setData( Data data )
	{
		this.data = data;
	}
}
