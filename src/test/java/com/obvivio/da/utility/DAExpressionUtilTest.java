/*
 * Checks three static helpers of DAExpressionUtil directly: mapping aggregate names to built-in
 * function names, collapsing blanks in expressions, and taking the level name from a
 * dimension/level path.
 */
package com.obvivio.da.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules of binding expressions the crosstab model rests on. */
public class DAExpressionUtilTest
{

	@Test
	public void aggregateFunctionsInEitherSpelling( )
	{
		// Long or hyphenated lower-case names map to the short upper-case built-in name, an
		// upper-case built-in name maps to itself, and an unknown name or null gives null.
		assertEquals( "AVE", DAExpressionUtil.getBuildInAggregateFunction( "average" ) );
		assertEquals( "COUNTDISTINCT", DAExpressionUtil.getBuildInAggregateFunction( "count-distinct" ) );
		assertEquals( "WEIGHTEDAVE", DAExpressionUtil.getBuildInAggregateFunction( "weighted-avg" ) );
		assertEquals( "SUM", DAExpressionUtil.getBuildInAggregateFunction( "SUM" ) );
		assertNull( DAExpressionUtil.getBuildInAggregateFunction( "none" ) );
		assertNull( DAExpressionUtil.getBuildInAggregateFunction( null ) );
	}

	@Test
	public void blanksAreCleanedOutsideStringsAndLevelNamesSplit( )
	{
		// Runs of spaces, tabs and newlines become one space and the ends are trimmed, but
		// whitespace inside a double-quoted string is kept exactly.
		assertEquals( "[a] + \"x  \ty\" * 2", DAExpressionUtil.cleanBlank( "  [a]\n +   \"x  \ty\"\t* 2 " ) );
		// The part after the slash is returned; a name without a slash gives null.
		assertEquals( "year", DAExpressionUtil.getLevelName( "Time/year" ) );
		assertNull( DAExpressionUtil.getLevelName( "year" ) );
	}
}
