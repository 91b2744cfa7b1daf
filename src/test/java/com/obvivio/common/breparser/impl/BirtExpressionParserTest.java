/*
 * Checks the BIRT expression parser against three bindings: qty (integer), price (float) and name
 * (string). It covers the translation to JavaScript by BreParser, the security check, the inferred
 * result type, and the finding of column names and aggregation calls. The parser comes from the
 * English-locale factory and is built once per test instance from the binding types.
 */
package com.obvivio.common.breparser.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.BreParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** Rules of BIRT report expressions: their JavaScript form, what they may contain, their types. */
public class BirtExpressionParserTest
{

	private final IBirtExpressionParser parser;

	public BirtExpressionParserTest( )
	{
		// Maps each binding name to its type, and getDataType must refuse names not in this map.
		Map<String, String> types = new HashMap<String, String>( );
		types.put( "qty", "integer" );
		types.put( "price", "float" );
		types.put( "name", "string" );
		parser = BirtExpressionParserFactory.getFactoryInstance( Locale.ENGLISH ).getParserInstance( types );
	}

	@Test
	public void referencesBecomeJavaScriptOutsideStrings( ) throws Exception
	{
		// A bracketed name becomes data["..."] except inside a string literal. [measure], in any
		// letter case, followed by .name or .[name] becomes measure["..."].
		assertEquals( "data[\"a b\"] + \"[x]\" - measure[\"rev\"] + measure[\"c d\"]",
				BreParser.toJavaScript( "[a b] + \"[x]\" - [measure].rev + [Measure].[c d]" ) );
		// An unclosed bracket, an unclosed string and a measure reference with no name after the
		// dot must each throw.
		for ( String bad : new String[]{"[a", "'open", "[measure]. + 1"} )
		{
			try
			{
				BreParser.toJavaScript( bad );
				fail( bad );
			}
			catch ( BirtExpressionParseException e )
			{
				// refused
			}
		}
	}

	@Test
	public void onlyExpressionsOverBindingsAndAllowedFunctionsAreValid( )
	{
		for ( String ok : new String[]{"[qty] * [price]", "IF([qty] > 2, 1, 0)",
				"BirtMath.round([price], 2)", "-[qty] % 3 == 1 && ![name]"} )
		{
			// Arithmetic, comparison, logic, IF and BirtMath calls over bindings all pass.
			assertTrue( ok, parser.isValidBreWithSecurity( ok ) );
		}
		// Each of these breaks one rule: an assignment, a Java package path, a function literal,
		// new, two statements, eval, and an unfinished expression.
		for ( String bad : new String[]{"[qty] = 2", "java.lang.System.exit(0)",
				"(function(){return 1})()", "new Date()", "[qty]; [price]", "eval('1')", "[qty] +"} )
		{
			assertFalse( bad, parser.isValidBreWithSecurity( bad ) );
		}
		// The crosstab variant refuses dataSetRow references.
		assertFalse( parser.isValidBreWithSecurityOnCrossTab( "dataSetRow[\"x\"]" ) );
	}

	@Test
	public void typesFollowOperandsAndFunctions( ) throws Exception
	{
		// Integer operands with * and - give integer, and any / gives float. Integer with float
		// gives float, + with a string gives string, and comparisons give boolean. IF takes the
		// wider type of its two branches.
		assertEquals( "integer", parser.getDataType( "[qty] * 2 - 1" ) );
		assertEquals( "float", parser.getDataType( "[qty] / 2" ) );
		assertEquals( "float", parser.getDataType( "[qty] + [price]" ) );
		assertEquals( "string", parser.getDataType( "[name] + [qty]" ) );
		assertEquals( "boolean", parser.getDataType( "[qty] > 1" ) );
		assertEquals( "float", parser.getDataType( "IF([qty] > 1, [qty], 0.5)" ) );
		assertEquals( "string", parser.getDataType( "IF([qty] > 1, [name], 1)" ) );
		assertEquals( "string", parser.getDataType( "BirtStr.left([name], 2)" ) );
		try
		{
			// An unknown binding throws, and the message names it.
			parser.getDataType( "[other] + 1" );
			fail( );
		}
		catch ( BirtExpressionParseException e )
		{
			assertTrue( e.getMessage( ).contains( "other" ) );
		}
	}

	@Test
	public void columnsAndAggregationsAreFound( ) throws Exception
	{
		// Names come back in order of appearance, with repeats kept.
		assertEquals( Arrays.asList( "qty", "price", "qty" ), parser.getAllColumnNames( "[qty] * [price] / [qty]" ) );
		// Plain and Total.-prefixed aggregate calls are found by node value, while BirtMath.round
		// is not counted as an aggregation.
		assertEquals( "sum", parser.getAggregationMethodsList( "1 + sum([qty])" ).get( 0 ).getNodeValue( ) );
		assertEquals( "Total.ave", parser.getAggregationMethodsList( "Total.ave([qty])" ).get( 0 ).getNodeValue( ) );
		assertTrue( parser.getAggregationMethodsList( "BirtMath.round([qty])" ).isEmpty( ) );
	}
}
