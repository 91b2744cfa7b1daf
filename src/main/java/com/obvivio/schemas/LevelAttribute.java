/*
 * Names one attribute of a level and gives its data type as text.
 */
package com.obvivio.schemas;

/**
 * Schema bean: LevelAttribute exchanged with the client.
 */
public class LevelAttribute {
	private String name;
	private String dataType;

	public String getName( ) {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getDataType( ) {
		return dataType;
	}

	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}
}
