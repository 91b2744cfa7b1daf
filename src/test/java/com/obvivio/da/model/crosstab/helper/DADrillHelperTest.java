/*
 * Checks how the drill helper flattens a member tree into one path per deepest member, each path
 * starting at the root. findLastLevel then reports the level of that path's deepest member. A
 * childless member gives a single path that names its own level.
 */
package com.obvivio.da.model.crosstab.helper;

import static org.junit.Assert.assertEquals;

import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabMemberValueList;

import java.util.List;

import org.junit.Test;

/** How drilled members are read: a member tree is one path per deepest member. */
public class DADrillHelperTest
{

	/**
	 * Every member gets a members list, even when empty, so a leaf holds a zero-length array.
	 */
	private static CrosstabMemberValue member( String level, String value,
			CrosstabMemberValue... children )
	{
		CrosstabMemberValue m = new CrosstabMemberValue( );
		m.setLevelName( level );
		m.setValue( value );
		CrosstabMemberValueList list = new CrosstabMemberValueList( );
		list.setMember( children );
		m.setMembers( list );
		return m;
	}

	@Test
	public void aTreeSplitsIntoPathsWithTheirLastLevel( )
	{
		CrosstabMemberValue tree = member( "T/year", "2013", member( "T/quarter", "Q1" ),
				member( "T/quarter", "Q2", member( "T/month", "4" ) ) );
		List<CrosstabMemberValue> paths = DADrillHelper.parseCrosstabMember( tree );
		assertEquals( 2, paths.size( ) );
		assertEquals( "T/quarter", DADrillHelper.findLastLevel( paths.get( 0 ) ) );
		assertEquals( "T/month", DADrillHelper.findLastLevel( paths.get( 1 ) ) );
		// The second path keeps the root and only the Q2 branch, so its first child is Q2 and not
		// Q1.
		assertEquals( "Q2", paths.get( 1 ).getMembers( ).getMember( )[0].getValue( ) );
		assertEquals( "T/year", DADrillHelper.findLastLevel( DADrillHelper.parseCrosstabMember( member( "T/year", "2014" ) ).get( 0 ) ) );
	}
}
