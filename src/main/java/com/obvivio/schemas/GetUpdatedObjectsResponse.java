package com.obvivio.schemas;

/**
 * The answer to a GetUpdatedObjects request: the updates for the client, in order.
 */
public class GetUpdatedObjectsResponse
{

	private UpdateData[] updateData;
	private String locale;

	public UpdateData[] getUpdateData( )
	{
		return updateData;
	}

	public void setUpdateData( UpdateData[] updateData )
	{
		this.updateData = updateData;
	}

	public String getLocale( )
	{
		return locale;
	}

	public void setLocale( String locale )
	{
		this.locale = locale;
	}
}
