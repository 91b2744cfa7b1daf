package com.obvivio.schemas;

/**
 * Schema bean: CrosstabMemberValueList exchanged with the client.
 */
public class CrosstabMemberValueList {
	private CrosstabMemberValue[] member;

	public CrosstabMemberValue[] getMember( ) {
		return member;
	}

	public void setMember( CrosstabMemberValue[] member ) {
		this.member = member;
	}
}
