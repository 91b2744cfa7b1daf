package com.obvivio.erni;

public interface IERNIConstants
{
	/** The app context key under which the engine gets the user's name. */
	String JREM_BIRT_APP_CONTEXT_USERNAME = "UserName";
}
