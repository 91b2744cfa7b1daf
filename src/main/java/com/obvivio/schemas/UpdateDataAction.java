package com.obvivio.schemas;

/**
 * What the client object of an update does with it.
 */
public enum UpdateDataAction
{
	None, Close
}
