/*
 * Holds a level name, a value and a condition string, plus a CrosstabMemberValueList of members,
 * the same list type CrosstabDriller uses.
 */
package com.obvivio.schemas;

/**
 * Schema bean: CrosstabMemberValue exchanged with the client.
 */
public class CrosstabMemberValue {
	private String levelName;
	private String value;
	private String condition;
	/**
	 * Null unless set; the list is set and returned by reference, so a change made through one
	 * holder is seen by every holder of that list.
	 */
	private CrosstabMemberValueList members;

	public String getLevelName( ) {
		return levelName;
	}

	public void setLevelName( String levelName ) {
		this.levelName = levelName;
	}

	public String getValue( ) {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}

	public String getCondition( ) {
		return condition;
	}

	public void setCondition( String condition ) {
		this.condition = condition;
	}

	public CrosstabMemberValueList getMembers( ) {
		return members;
	}

	public void setMembers( CrosstabMemberValueList members ) {
		this.members = members;
	}
}
