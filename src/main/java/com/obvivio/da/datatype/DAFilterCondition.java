package com.obvivio.da.datatype;

import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CrosstabFilterCondition;
import com.obvivio.schemas.CrosstabFilterConditionValue;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabMemberValueList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A filter condition: an expression, an operator and its operand values, optionally bound to a
 * member of the crosstab.
 */
public class DAFilterCondition
{

	private Expression expression;
	private final String operator;
	private final Expression[] value1;
	private final DAMemberValue memberValue;
	private final boolean updateAggregation;
	private String filterTarget;
	private boolean daFilter;
	private String type;

	public DAFilterCondition( Expression expression, String operator,
			Expression[] value1, DAMemberValue memberValue,
			Object updateAggregation )
	{
		this.expression = expression;
		this.operator = operator;
		this.value1 = value1;
		this.memberValue = memberValue;
		this.updateAggregation = Boolean.TRUE.equals( updateAggregation );
	}

	public Expression getExpression( )
	{
		return expression;
	}

	public void setExpression( Expression expression )
	{
		this.expression = expression;
	}

	public String getOperator( )
	{
		return operator;
	}

	public Expression[] getValue1( )
	{
		return value1;
	}

	public DAMemberValue getMemberValue( )
	{
		return memberValue;
	}

	public boolean getUpdateAggregation( )
	{
		return updateAggregation;
	}

	/**
	 * The filter's target ("DataSet", "ResultSet"); null for none.
	 */
	public String getFilterTarget( )
	{
		return filterTarget;
	}

	public void setFilterTarget( String filterTarget )
	{
		this.filterTarget = filterTarget;
	}

	/**
	 * Whether the analysis made the filter (rather than the report's author).
	 */
	public boolean isDAFilter( )
	{
		return daFilter;
	}

	public void setDAFilter( boolean daFilter )
	{
		this.daFilter = daFilter;
	}

	/**
	 * The filter's type: "slicer" for a filter of the whole crosstab on a level, else null.
	 */
	public String getType( )
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	/**
	 * The operands as a BIRT filter holds them: a range operator ("between", "not-between")
	 * takes its second operand as value2, every other operator all its operands as value1.
	 */
	public DAFilterOperatorAndValue getOperatorAndValue( )
	{
		List<Expression> values = new ArrayList<Expression>( );
		for ( int i = 0; value1 != null && i < value1.length; i++ )
		{
			if ( value1[i] != null )
			{
				values.add( value1[i] );
			}
		}
		if ( ( "between".equals( operator ) || "not-between".equals( operator ) ) //$NON-NLS-1$ //$NON-NLS-2$
				&& values.size( ) > 1 )
		{
			return new DAFilterOperatorAndValue( operator,
					new ArrayList<Expression>( values.subList( 0, 1 ) ),
					values.get( 1 ) );
		}
		return new DAFilterOperatorAndValue( operator, values, null );
	}

	/**
	 * The condition for the client: its operator, the texts of its operands and a key naming
	 * the level (a dimension expression's level) or measure (measure["x"]) and the member the
	 * filter is bound to.
	 */
	public CrosstabFilterCondition toCrosstabFilterCondition( )
	{
		CrosstabFilterCondition condition = new CrosstabFilterCondition( );
		condition.setOperator( operator );
		List<String> values = new ArrayList<String>( );
		for ( int i = 0; value1 != null && i < value1.length; i++ )
		{
			values.add( value1[i] == null ? null : value1[i].getStringExpression( ) );
		}
		condition.setValue( values.toArray( new String[values.size( )] ) );
		condition.setUpdateAggregation( updateAggregation );
		CrosstabFilterConditionValue key = new CrosstabFilterConditionValue( );
		String[] names = expression == null ? null
				: DAExpressionUtil.resolveDimensionExpression( expression.getStringExpression( ) );
		if ( names != null )
		{
			key.setLevelName( CubeUtil.getFullLevelName( names[0], names[1] ) );
			key.setLevelAttributeName( names[2] );
		}
		else if ( expression != null && expression.getStringExpression( ) != null )
		{
			String measure = expression.getStringExpression( ).trim( )
					.replaceFirst( "^measure\\[\"(.*)\"\\]$", "$1" ); //$NON-NLS-1$ //$NON-NLS-2$
			key.setMeasureName( measure.equals( expression.getStringExpression( ).trim( ) ) ? null
					: measure );
		}
		key.setLevelValue( toCrosstabMemberValue( memberValue ) );
		condition.setKey( key );
		return condition;
	}

	private static CrosstabMemberValue toCrosstabMemberValue( DAMemberValue member )
	{
		if ( member == null )
		{
			return null;
		}
		CrosstabMemberValue value = new CrosstabMemberValue( );
		value.setLevelName( member.getLevelName( ) );
		value.setValue( member.getValue( ) );
		value.setCondition( member.getCondition( ) );
		if ( !member.getMembers( ).isEmpty( ) )
		{
			List<CrosstabMemberValue> members = new ArrayList<CrosstabMemberValue>( );
			for ( DAMemberValue child : member.getMembers( ) )
			{
				members.add( toCrosstabMemberValue( child ) );
			}
			CrosstabMemberValueList list = new CrosstabMemberValueList( );
			list.setMember( members.toArray( new CrosstabMemberValue[members.size( )] ) );
			value.setMembers( list );
		}
		return value;
	}
}
