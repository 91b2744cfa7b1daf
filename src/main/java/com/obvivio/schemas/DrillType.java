package com.obvivio.schemas;

/**
 * Schema bean: DrillType exchanged with the client.
 */
public class DrillType {
	private String value;

	public DrillType( ) {
	}

	public DrillType( String value ) {
		this.value = value;
	}

	public String getValue( ) {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
