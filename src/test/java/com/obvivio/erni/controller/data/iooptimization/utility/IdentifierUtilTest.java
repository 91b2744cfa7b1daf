/*
 * Pins the rules IdentifierUtil applies to identifiers: when a name needs double quotes, how inner
 * quotes are doubled and undoubled, how a unique name gets the smallest free numeric suffix, and
 * how invalid characters are replaced or dropped.
 */
package com.obvivio.erni.controller.data.iooptimization.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdentifierUtilTest
{
	@Test
	public void normalisesQuotesAndKeywords( )
	{
		// A plain lower-case name stays bare. A space, a keyword such as order, or a leading digit
		// forces quotes. A quoted plain name loses its quotes, while a quoted upper-case keyword
		// keeps them.
		assertEquals( "abc", IdentifierUtil.getNormalizedIdentifier( "abc" ) );
		assertEquals( "\"a b\"", IdentifierUtil.getNormalizedIdentifier( "a b" ) );
		assertEquals( "abc", IdentifierUtil.getNormalizedIdentifier( "\"abc\"" ) );
		assertEquals( "\"order\"", IdentifierUtil.getNormalizedIdentifier( "order" ) );
		assertEquals( "\"ORDER\"", IdentifierUtil.getNormalizedIdentifier( "\"ORDER\"" ) );
		assertEquals( "\"1x\"", IdentifierUtil.getNormalizedIdentifier( "1x" ) );
	}

	@Test
	public void quotesAndUnquotesWithDoubledInnerQuotes( )
	{
		// Inner quotes are doubled when quoting and halved when unquoting, and a name that needs
		// no quotes comes back unchanged.
		assertEquals( "\"a\"\"b\"", IdentifierUtil.addQuotes( "a\"b" ) );
		assertEquals( "a\"b", IdentifierUtil.removeQuotes( "\"a\"\"b\"" ) );
		assertEquals( "abc", IdentifierUtil.addQuotes( "abc" ) );
		// a quote inside that is not doubled: not a valid quoted identifier, left as it is
		assertEquals( "\"a\"b\"", IdentifierUtil.removeQuotes( "\"a\"b\"" ) );
	}

	@Test
	public void uniqueNamesTakeTheSmallestFreeSuffix( )
	{
		// The taken names are compared case-insensitively, so COL_1 blocks suffix 1 while col_3
		// leaves 2 free; a name not already taken is returned as it is.
		assertEquals( "col_2", IdentifierUtil.getUniqueIdentifier( "col", new String[]{ "col", "COL_1", "col_3" } ) );
		assertEquals( "col", IdentifierUtil.getUniqueIdentifier( "col", new String[]{ "col_1" } ) );
		// The quoted form of "a b" counts as taken, and the result is the quoted a b_1 even though
		// an unquoted a b_1 is in the list.
		assertEquals( "\"a b_1\"", IdentifierUtil.deduplicateIdentifier( "a b", new String[]{ "\"a b\"", "a b_1" } ) );
	}

	@Test
	public void invalidCharactersAreRemoved( )
	{
		// The leading digit brings in the id prefix with an underscore, the dot becomes an
		// underscore and the space is dropped. A name left with no valid characters falls back to
		// the prefix alone.
		assertEquals( "id_1_2x", IdentifierUtil.removeInvalidChars( "1.2 x", "id" ) );
		assertEquals( "id", IdentifierUtil.removeInvalidChars( "%%", "id" ) );
		// getUniqueIdentifier applies the same cleanup, so a.b becomes a_b.
		assertEquals( "a_b", IdentifierUtil.getUniqueIdentifier( "a.b", new String[0] ) );
	}
}
