/*
 * Combines a dimension name, a DrillType and a CrosstabMemberValueList of members; all three are
 * plain references with no checks.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabDriller exchanged with the client.
 */
public class CrosstabDriller {
	private String dimension;
	private DrillType type;
	/**
	 * CrosstabMemberValue holds a field of this same list type, and both keep the list by
	 * reference.
	 */
	private CrosstabMemberValueList members;

	public String getDimension( ) {
		return dimension;
	}

	public void setDimension( String dimension ) {
		this.dimension = dimension;
	}

	public DrillType getType( ) {
		return type;
	}

	public void setType( DrillType type ) {
		this.type = type;
	}

	public CrosstabMemberValueList getMembers( ) {
		return members;
	}

	public void setMembers( CrosstabMemberValueList members ) {
		this.members = members;
	}
}
