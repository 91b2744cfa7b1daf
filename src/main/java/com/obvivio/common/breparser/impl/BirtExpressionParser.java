/*
 * Checks, lists and types BIRT expressions by walking the Rhino Node tree that BreParser.parse
 * returns; each public method parses its string again, so no tree is kept between calls. isAllowed
 * accepts a tree only when each node is a literal, a listed operator, a data["..."] or
 * measure["..."] lookup, or a call of IF, a listed function object or an aggregation, with every
 * argument checked the same way. The collect methods visit every node to gather aggregation calls
 * and column names in tree order. getType works out a type name bottom-up, reading column types
 * from the map given to the constructor.
 */
package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.BreParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;

/**
 * Checks BIRT report expressions on their Rhino parse tree. Allowed are literals, binding
 * references, arithmetic, comparison and logical operators, ?:, IF(condition, then, else) and
 * the functions of BirtMath, BirtStr, BirtDateTime, BirtComp and Math.
 */
public class BirtExpressionParser implements IBirtExpressionParser
{

	/**
	 * Matched against the part of a call name before the first dot, so "BirtMath.round" passes on
	 * "BirtMath"; any member of these objects is accepted.
	 */
	private static final List<String> FUNCTION_OBJECTS = Arrays.asList( "BirtMath", "BirtStr", //$NON-NLS-1$ //$NON-NLS-2$
			"BirtDateTime", "BirtComp", "Math" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Compared with the call name upper-cased, so "sum" matches "SUM"; a dotted name such as
	 * "Total.sum" becomes "TOTAL.SUM", which is not in this list.
	 */
	private static final List<String> AGGREGATIONS = Arrays.asList( "SUM", "COUNT", //$NON-NLS-1$ //$NON-NLS-2$
			"COUNTDISTINCT", "AVE", "AVERAGE", "MAX", "MIN", "FIRST", "LAST", "MEDIAN", "MODE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"STDDEV", "VARIANCE", "RANK", "TOTAL" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Binding name to type; getType returns the value's toString() for data["name"], so values
	 * should print as the type names the other branches return ("integer", "float", "string",
	 * ...).
	 */
	private final Map bindingTypes;

	public BirtExpressionParser( Map bindingTypes, Locale locale )
	{
		// The map is kept as passed, so later changes to it show in getDataType.
		this.bindingTypes = bindingTypes;
	}

	public boolean isValidBreWithSecurity( String expression )
	{
		try
		{
			// A parse failure gives false, like a forbidden expression, instead of being thrown.
			return isAllowed( BreParser.parse( expression ) );
		}
		catch ( BirtExpressionParseException e )
		{
			return false;
		}
	}

	public boolean isValidBreWithSecurityOnCrossTab( String expression )
	{
		// The tree check runs first; then a plain text test rejects any occurrence of "dataSetRow"
		// or "row[" anywhere in the string, string literals included.
		return isValidBreWithSecurity( expression )
				&& !expression.contains( "dataSetRow" ) && !expression.contains( "row[" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private boolean isAllowed( Node node )
	{
		// Whitelist: any node type not listed, such as a bare name, an assignment or a property
		// read outside a call target, reaches default and fails.
		switch ( node.getType( ) )
		{
			case Token.NUMBER :
			case Token.STRING :
			case Token.TRUE :
			case Token.FALSE :
			case Token.NULL :
				return true;
			case Token.GETELEM :
				// Only data["..."] and measure["..."] with a string literal index pass; data[x]
				// with a computed index fails.
				return isBindingReference( node ) || isMeasureReference( node );
			case Token.CALL :
				// A CALL's first child is the target being called; the arguments are its following
				// siblings.
				String name = getFunctionName( node.getFirstChild( ) );
				// && binds tighter than ||: rejected when the name is null, or when it is neither
				// IF nor a function object member nor an aggregation. "BirtStr.toUpper" passes on
				// its prefix.
				if ( name == null || !"IF".equalsIgnoreCase( name ) //$NON-NLS-1$
						&& !FUNCTION_OBJECTS.contains( name.split( "\\." )[0] ) //$NON-NLS-1$
						&& !AGGREGATIONS.contains( name.toUpperCase( ) ) )
				{
					return false;
				}
				// The target is skipped, not passed to isAllowed, because a GETPROP target would
				// fail the default branch.
				for ( Node arg = node.getFirstChild( ).getNext( ); arg != null; arg = arg.getNext( ) )
				{
					if ( !isAllowed( arg ) )
					{
						return false;
					}
				}
				return true;
			case Token.ADD :
			case Token.SUB :
			case Token.MUL :
			case Token.DIV :
			case Token.MOD :
			case Token.EQ :
			case Token.NE :
			case Token.SHEQ :
			case Token.SHNE :
			case Token.LT :
			case Token.LE :
			case Token.GT :
			case Token.GE :
			case Token.AND :
			case Token.OR :
			case Token.NOT :
			case Token.NEG :
			case Token.POS :
			case Token.HOOK :
				// Unary NOT, NEG and POS have one child, HOOK has three (condition, then, else);
				// every child must pass.
				for ( Node child = node.getFirstChild( ); child != null; child = child.getNext( ) )
				{
					if ( !isAllowed( child ) )
					{
						return false;
					}
				}
				return true;
			default :
				return false;
		}
	}

	private static boolean isBindingReference( Node node )
	{
		// The object must be the bare NAME data, so data.x["a"] or foo["a"] do not count.
		return node.getType( ) == Token.GETELEM
				&& node.getFirstChild( ).getType( ) == Token.NAME
				&& "data".equals( node.getFirstChild( ).getString( ) ) //$NON-NLS-1$
				&& node.getLastChild( ).getType( ) == Token.STRING;
	}

	private static boolean isMeasureReference( Node node )
	{
		// Unlike isBindingReference it does not test the node's own type; callers reach it only
		// with GETELEM nodes.
		return node.getFirstChild( ).getType( ) == Token.NAME
				&& "measure".equals( node.getFirstChild( ).getString( ) ) //$NON-NLS-1$
				&& node.getLastChild( ).getType( ) == Token.STRING;
	}

	/**
	 * "IF", "BirtMath.round"...; null for a target that is not a plain or dotted name.
	 */
	private static String getFunctionName( Node target )
	{
		if ( target.getType( ) == Token.NAME )
		{
			return target.getString( );
		}
		// A dotted target such as BirtMath.round is a GETPROP whose first child is the NAME and
		// whose last child holds the property string; a longer chain like a.b.c has a GETPROP
		// first child and gives null.
		if ( target.getType( ) == Token.GETPROP
				&& target.getFirstChild( ).getType( ) == Token.NAME )
		{
			return target.getFirstChild( ).getString( ) + "." //$NON-NLS-1$
					+ target.getLastChild( ).getString( );
		}
		return null;
	}

	/**
	 * Lists aggregation calls depth-first, outer before inner, without the isAllowed check:
	 * "SUM(data["a"]) + MAX(COUNT(data["b"]))" gives SUM, MAX, COUNT. Parse errors are thrown.
	 */
	public List<AggregationMethodNode> getAggregationMethodsList(
			String expression ) throws BirtExpressionParseException
	{
		List<AggregationMethodNode> list = new ArrayList<AggregationMethodNode>( );
		collectAggregations( BreParser.parse( expression ), list );
		return list;
	}

	private static void collectAggregations( Node node, List<AggregationMethodNode> list )
	{
		if ( node.getType( ) == Token.CALL )
		{
			String name = getFunctionName( node.getFirstChild( ) );
			// The "Total." prefix test is case-sensitive, while the AGGREGATIONS test is not.
			if ( name != null
					&& ( AGGREGATIONS.contains( name.toUpperCase( ) ) || name.startsWith( "Total." ) ) ) //$NON-NLS-1$
			{
				list.add( new AggregationMethodNode( name ) );
			}
		}
		for ( Node child = node.getFirstChild( ); child != null; child = child.getNext( ) )
		{
			collectAggregations( child, list );
		}
	}

	/**
	 * Names come in order of appearance with duplicates kept: data["a"] + data["a"] gives ["a",
	 * "a"].
	 */
	public List<String> getAllColumnNames( String expression )
			throws BirtExpressionParseException
	{
		List<String> names = new ArrayList<String>( );
		collectColumnNames( BreParser.parse( expression ), names );
		return names;
	}

	private static void collectColumnNames( Node node, List<String> names )
	{
		if ( isBindingReference( node ) )
		{
			names.add( node.getLastChild( ).getString( ) );
			// The index of a binding reference is a string literal, so nothing below it needs
			// visiting.
			return;
		}
		for ( Node child = node.getFirstChild( ); child != null; child = child.getNext( ) )
		{
			collectColumnNames( child, names );
		}
	}

	public String getDataType( String expression )
			throws BirtExpressionParseException
	{
		return getType( BreParser.parse( expression ) );
	}

	/**
	 * Results are "integer", "float", "string", "boolean", "date-time" or a binding's type text;
	 * any node it cannot type throws.
	 */
	private String getType( Node node ) throws BirtExpressionParseException
	{
		switch ( node.getType( ) )
		{
			case Token.NUMBER :
				double d = node.getDouble( );
				// Whole values count as integer: 3 and 3.0 give "integer", 2.5 gives "float".
				return d == Math.rint( d ) ? "integer" : "float"; //$NON-NLS-1$ //$NON-NLS-2$
			case Token.STRING :
				return "string"; //$NON-NLS-1$
			case Token.TRUE :
			case Token.FALSE :
			case Token.EQ :
			case Token.NE :
			case Token.SHEQ :
			case Token.SHNE :
			case Token.LT :
			case Token.LE :
			case Token.GT :
			case Token.GE :
			case Token.AND :
			case Token.OR :
			case Token.NOT :
				return "boolean"; //$NON-NLS-1$
			case Token.GETELEM :
				if ( isBindingReference( node ) )
				{
					Object type = bindingTypes.get( node.getLastChild( ).getString( ) );
					if ( type == null )
					{
						throw new BirtExpressionParseException( "Unknown column binding: " //$NON-NLS-1$
								+ node.getLastChild( ).getString( ) );
					}
					return type.toString( );
				}
				if ( isMeasureReference( node ) )
				{
					return "float"; //$NON-NLS-1$
				}
				// An index lookup on anything else falls through to the throw at the end.
				break;
			case Token.NEG :
			case Token.POS :
				return getType( node.getFirstChild( ) );
			case Token.ADD :
			case Token.SUB :
			case Token.MUL :
			case Token.DIV :
			case Token.MOD :
				// Both sides are typed first, so an untypeable operand throws even where
				// concatenation would decide the result.
				String left = getType( node.getFirstChild( ) );
				String right = getType( node.getLastChild( ) );
				// + with a string on either side concatenates: "a" + 1 gives "string".
				if ( node.getType( ) == Token.ADD
						&& ( "string".equals( left ) || "string".equals( right ) ) ) //$NON-NLS-1$ //$NON-NLS-2$
				{
					return "string"; //$NON-NLS-1$
				}
				// startsWith("date") covers "date-time" and any binding type starting with "date";
				// date minus date gives "integer".
				if ( node.getType( ) == Token.SUB && left.startsWith( "date" ) && right.startsWith( "date" ) ) //$NON-NLS-1$ //$NON-NLS-2$
				{
					return "integer"; //$NON-NLS-1$
				}
				// Integer only when both sides are and the operator is not division: 7 / 2 gives
				// "float", 7 % 2 "integer", 1 + 2.5 "float".
				return "integer".equals( left ) && "integer".equals( right ) //$NON-NLS-1$ //$NON-NLS-2$
						&& node.getType( ) != Token.DIV ? "integer" : "float"; //$NON-NLS-1$ //$NON-NLS-2$
			case Token.HOOK :
				return getCommonType( node.getFirstChild( ).getNext( ),
						node.getLastChild( ) );
			case Token.CALL :
				String name = getFunctionName( node.getFirstChild( ) );
				if ( "IF".equalsIgnoreCase( name ) ) //$NON-NLS-1$
				{
					// Skips the target and the condition; then.getNext() is the else argument,
					// null for a two-argument IF, which getCommonType treats as then's type.
					Node then = node.getFirstChild( ).getNext( ).getNext( );
					return getCommonType( then, then.getNext( ) );
				}
				if ( name != null && name.startsWith( "BirtStr." ) ) //$NON-NLS-1$
				{
					// Matched by suffix: charLength and indexOf give "integer", every other
					// BirtStr function "string".
					return name.endsWith( "charLength" ) || name.endsWith( "indexOf" ) ? "integer" : "string"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				if ( name != null && name.startsWith( "BirtDateTime." ) ) //$NON-NLS-1$
				{
					String f = name.substring( "BirtDateTime.".length( ) ); //$NON-NLS-1$
					// Functions starting with "add" or "firstDay", and now and today, give
					// "date-time"; every other BirtDateTime function "integer".
					return f.startsWith( "add" ) || f.startsWith( "firstDay" ) || f.equals( "now" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							|| f.equals( "today" ) ? "date-time" : "integer"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				if ( name != null && name.startsWith( "BirtComp." ) ) //$NON-NLS-1$
				{
					return "boolean"; //$NON-NLS-1$
				}
				// Aggregations, BirtMath, Math and other names are all typed "float".
				return "float"; //$NON-NLS-1$
			default :
				break;
		}
		throw new BirtExpressionParseException( "Cannot compute the type of the expression" ); //$NON-NLS-1$
	}

	private String getCommonType( Node a, Node b ) throws BirtExpressionParseException
	{
		String t1 = getType( a );
		// A missing second branch takes the first branch's type.
		String t2 = b == null ? t1 : getType( b );
		if ( t1.equals( t2 ) )
		{
			return t1;
		}
		// Mixed integer and float gives "float"; any other mix, such as "date-time" with "string",
		// gives "string".
		if ( ( "integer".equals( t1 ) || "float".equals( t1 ) ) && ( "integer".equals( t2 ) || "float".equals( t2 ) ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			return "float"; //$NON-NLS-1$
		}
		return "string"; //$NON-NLS-1$
	}
}
