package com.obvivio.schemas;

/**
 * A request of the DA viewer: the operations to run, in order.
 */
public class GetUpdatedObjects
{

	private Operation[] operation;

	public Operation[] getOperation( )
	{
		return operation;
	}

	public void setOperation( Operation[] operation )
	{
		this.operation = operation;
	}
}
