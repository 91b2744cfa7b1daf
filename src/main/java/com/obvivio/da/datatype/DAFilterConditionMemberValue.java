/*
 * Holds one chain of level members for an operand of a complex filter, built from the client's
 * member tree or from stored JSON and turned back into the client's form by toCrosstabMemberValue.
 * Each node has a level name, a value and at most one child, so "level A = x, then level B = y" is
 * a two-node chain. Equality compares the whole chain recursively, while the hash uses only the
 * top node's level name and value.
 */
package com.obvivio.da.datatype;

import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabMemberValueList;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * A member path of a complex filter value: a value of a level, then (optionally) the member on
 * the next level below it.
 */
public class DAFilterConditionMemberValue
{

	private final String levelName;
	private final String value;
	private final DAFilterConditionMemberValue member;

	public DAFilterConditionMemberValue( CrosstabMemberValue memberValue )
	{
		this.levelName = memberValue.getLevelName( );
		this.value = memberValue.getValue( );
		CrosstabMemberValueList members = memberValue.getMembers( );
		// Only the first child is kept, so the path follows one member per level; an absent, null
		// or empty child list ends the path at this node.
		this.member = members == null || members.getMember( ) == null
				|| members.getMember( ).length == 0 ? null
				: new DAFilterConditionMemberValue( members.getMember( )[0] );
	}

	private DAFilterConditionMemberValue( JSONObject json )
	{
		this.levelName = text( json, "levelName" ); //$NON-NLS-1$
		this.value = text( json, "value" ); //$NON-NLS-1$
		// optJSONObject gives null when "member" is missing or not an object, and isNullObject
		// catches a stored JSON null; either one ends the chain here.
		JSONObject child = json.optJSONObject( "member" ); //$NON-NLS-1$
		this.member = child == null || child.isNullObject( ) ? null
				: new DAFilterConditionMemberValue( child );
	}

	/**
	 * The member path stored as JSON (see JSONObject.fromObject), null for none.
	 */
	static DAFilterConditionMemberValue fromJson( JSONObject json )
	{
		return json == null || json.isNullObject( ) ? null
				: new DAFilterConditionMemberValue( json );
	}

	public String getLevelName( )
	{
		return levelName;
	}

	public String getValue( )
	{
		return value;
	}

	public DAFilterConditionMemberValue getMember( )
	{
		return member;
	}

	public CrosstabMemberValue toCrosstabMemberValue( )
	{
		CrosstabMemberValue memberValue = new CrosstabMemberValue( );
		memberValue.setLevelName( levelName );
		memberValue.setValue( value );
		if ( member != null )
		{
			// Wraps the single child in a one-element list, which is the shape the constructor
			// reads back as the first child.
			CrosstabMemberValueList members = new CrosstabMemberValueList( );
			members.setMember( new CrosstabMemberValue[]{
				member.toCrosstabMemberValue( )
			} );
			memberValue.setMembers( members );
		}
		return memberValue;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( !( o instanceof DAFilterConditionMemberValue ) )
		{
			return false;
		}
		DAFilterConditionMemberValue other = (DAFilterConditionMemberValue) o;
		return same( levelName, other.levelName ) && same( value, other.value )
				&& same( member, other.member );
	}

	@Override
	public int hashCode( )
	{
		// Equal objects always share levelName and value, so leaving the child out keeps this
		// consistent with equals; two paths that differ only below the top node share a hash.
		return ( levelName == null ? 0 : levelName.hashCode( ) ) * 31
				+ ( value == null ? 0 : value.hashCode( ) );
	}

	/**
	 * The text of a JSON property, null for a missing or null one.
	 */
	static String text( JSONObject json, String key )
	{
		Object value = json.opt( key );
		return JSONNull.getInstance( ).equals( value ) ? null : value.toString( );
	}

	static boolean same( Object a, Object b )
	{
		// Null-tolerant equality, also used by DAFilterConditionValue, where two nulls count as
		// equal.
		return a == null ? b == null : a.equals( b );
	}
}
