package com.obvivio.da.utility;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DAColumnBinding;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * Helpers for the expressions of column bindings: JavaScript (data["x"], measure["x"],
 * dimension["d"]["l"]) and BIRT report expressions ("bre", [x]).
 */
public class DAExpressionUtil
{

	private static final List<String> AGGREGATIONS = Arrays.asList( "SUM", "COUNT", //$NON-NLS-1$ //$NON-NLS-2$
			"COUNTDISTINCT", "AVE", "MAX", "MIN", "FIRST", "LAST", "MEDIAN", "MODE", "STDDEV", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"VARIANCE", "RANK", "PERCENTRANK", "PERCENTSUM", "RUNNINGSUM", "RUNNINGCOUNT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"MOVINGAVE", "WEIGHTEDAVE", "PERCENTILE", "QUARTILE" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final Pattern DIMENSION_EXPRESSION = Pattern.compile( "\\s*dimension\\s*\\[\\s*\"([^\"]*)\"\\s*\\]\\s*\\[\\s*\"([^\"]*)\"\\s*\\](?:\\s*\\[\\s*\"([^\"]*)\"\\s*\\])?\\s*" ); //$NON-NLS-1$

	/**
	 * Blanks outside string literals (line breaks, tabs, runs of spaces) become one space; the
	 * ends are trimmed.
	 */
	public static String cleanBlank( String expression )
	{
		StringBuilder sb = new StringBuilder( );
		char quote = 0;
		for ( char c : expression.trim( ).toCharArray( ) )
		{
			if ( quote == 0 && Character.isWhitespace( c ) )
			{
				if ( sb.length( ) > 0 && sb.charAt( sb.length( ) - 1 ) != ' ' )
				{
					sb.append( ' ' );
				}
				continue;
			}
			if ( c == '"' || c == '\'' )
			{
				quote = quote == 0 ? c : quote == c ? 0 : quote;
			}
			sb.append( c );
		}
		return sb.toString( );
	}

	/**
	 * The data engine's name of an aggregate function given in either the engine's or the
	 * design's spelling ("sum", "average", "count-distinct"...); null if it is none.
	 */
	public static String getBuildInAggregateFunction( String function )
	{
		if ( function == null )
		{
			return null;
		}
		String name = function.toUpperCase( ).replace( "-", "" ); //$NON-NLS-1$ //$NON-NLS-2$
		if ( "AVERAGE".equals( name ) ) //$NON-NLS-1$
		{
			name = "AVE"; //$NON-NLS-1$
		}
		else if ( "WEIGHTEDAVG".equals( name ) ) //$NON-NLS-1$
		{
			name = "WEIGHTEDAVE"; //$NON-NLS-1$
		}
		return AGGREGATIONS.contains( name ) ? name : null;
	}

	/**
	 * Names of the bindings an expression refers to: [x] in a BIRT report expression, data["x"]
	 * in JavaScript.
	 */
	public static Set<String> getColumnBindingNames( ExpressionHandle expression )
	{
		Set<String> names = new LinkedHashSet<String>( );
		String text = expression == null ? null : expression.getStringExpression( );
		if ( text == null )
		{
			return names;
		}
		try
		{
			if ( "bre".equals( expression.getType( ) ) ) //$NON-NLS-1$
			{
				text = BreParser.toJavaScript( text );
			}
			for ( Object o : ExpressionUtil.extractColumnExpressions( text, ExpressionUtil.DATA_INDICATOR ) )
			{
				names.add( ( (IColumnBinding) o ).getResultSetColumnName( ) );
			}
		}
		catch ( BirtExpressionParseException e )
		{
			// refers to nothing that can be read
		}
		catch ( BirtException e )
		{
			// refers to nothing that can be read
		}
		return names;
	}

	public static String getDataTypeFromBRE( IBirtExpressionParser parser,
			String expression ) throws BirtExpressionParseException
	{
		return parser.getDataType( expression );
	}

	/**
	 * The level part of a "dimension/level" name, null if the name has none.
	 */
	public static String getLevelName( String cubeLevelName )
	{
		if ( cubeLevelName == null || cubeLevelName.indexOf( '/' ) < 0 )
		{
			return null;
		}
		return CubeUtil.splitLevelName( cubeLevelName )[1];
	}

	/**
	 * True if the binding shows a dimension level (dimension["d"]["l"]; a column of the data set
	 * of a linked data model) without aggregating it.
	 */
	public static boolean isDimensionExpr( ComputedColumnHandle binding,
			boolean isLinkedDataModel )
	{
		String expr = binding.getExpression( );
		if ( expr == null || binding.getAggregateFunction( ) != null )
		{
			return false;
		}
		if ( isLinkedDataModel && expr.contains( ExpressionUtil.DATASET_ROW_INDICATOR ) )
		{
			return true;
		}
		try
		{
			return !ExpressionUtil.getReferencedDimLevel( expr ).isEmpty( );
		}
		catch ( BirtException e )
		{
			return false;
		}
	}

	/**
	 * True if the binding is just a measure reference in JavaScript: measure["x"] (on a linked
	 * data model, a data set column dataSetRow["x"]).
	 */
	public static boolean isJSMeasureExpr( DAColumnBinding binding,
			boolean isLinkedDataModel )
	{
		ExpressionHandle expression = binding.getExpression( );
		String text = expression.getStringExpression( );
		if ( text == null || "bre".equals( expression.getType( ) ) ) //$NON-NLS-1$
		{
			return false;
		}
		String name = binding.getRefMeasureName( isLinkedDataModel );
		return name != null
				&& text.trim( ).equals( isLinkedDataModel ? ExpressionUtil.createJSDataSetRowExpression( name )
						: ExpressionUtil.createJSMeasureExpression( name ) );
	}


	/**
	 * The binding an expression data["x"] reads, as a quoted string ("x", see quoteString);
	 * null for any other expression.
	 */
	public static String expression2BindingName( String expression )
	{
		try
		{
			String name = expression == null ? null : ExpressionUtil.getColumnBindingName( expression );
			return name == null ? null : quoteString( name );
		}
		catch ( BirtException e )
		{
			return null;
		}
	}

	/**
	 * A name as a JavaScript string literal: "x", with quotes and backslashes escaped.
	 */
	public static String quoteString( String name )
	{
		return name == null ? null : JavascriptEvalUtil.transformToJsExpression( name );
	}

	/**
	 * The expression's text in JavaScript; a BIRT report expression is translated.
	 */
	public static String getJsExpression( ExpressionHandle expression,
			IBirtExpressionParser.BindingType bindingType ) throws DAExecutionException
	{
		String text = expression == null ? null : expression.getStringExpression( );
		if ( text == null || !"bre".equals( expression.getType( ) ) ) //$NON-NLS-1$
		{
			return text;
		}
		try
		{
			return BreParser.toJavaScript( text );
		}
		catch ( BirtExpressionParseException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * {dimension, level, attribute} of an expression dimension["d"]["l"] or
	 * dimension["d"]["l"]["a"] (attribute null without one); null for any other expression.
	 */
	public static String[] resolveDimensionExpression( String expression )
	{
		Matcher matcher = expression == null ? null : DIMENSION_EXPRESSION.matcher( expression );
		if ( matcher == null || !matcher.matches( ) )
		{
			return null;
		}
		return new String[]{
				matcher.group( 1 ), matcher.group( 2 ), matcher.group( 3 )
		};
	}
}
