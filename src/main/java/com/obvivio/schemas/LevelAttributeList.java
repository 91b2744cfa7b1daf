package com.obvivio.schemas;

/**
 * Schema bean: LevelAttributeList exchanged with the client.
 */
public class LevelAttributeList {
	private LevelAttribute[] attribute;

	public LevelAttribute[] getAttribute( ) {
		return attribute;
	}

	public void setAttribute( LevelAttribute[] attribute ) {
		this.attribute = attribute;
	}
}
