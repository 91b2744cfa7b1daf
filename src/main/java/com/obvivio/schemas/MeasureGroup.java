package com.obvivio.schemas;

/**
 * Schema bean: MeasureGroup exchanged with the client.
 */
public class MeasureGroup {
	private String name;

	public String getName( ) {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}
}
