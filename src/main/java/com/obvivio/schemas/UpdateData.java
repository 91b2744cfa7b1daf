package com.obvivio.schemas;

/**
 * One update for the client: the client object it goes to, what that object does, and the data.
 */
public class UpdateData
{

	private String target;
	private UpdateDataAction action;
	private Data data;

	public String getTarget( )
	{
		return target;
	}

	public void setTarget( String target )
	{
		this.target = target;
	}

	public UpdateDataAction getAction( )
	{
		return action;
	}

	public void setAction( UpdateDataAction action )
	{
		this.action = action;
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
