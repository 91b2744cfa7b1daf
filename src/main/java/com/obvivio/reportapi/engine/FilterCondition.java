package com.obvivio.reportapi.engine;

/**
 * A condition on a column of extracted data: the column's value compared with an operand.
 */
public class FilterCondition
{

	private final String columnName;
	private final String operator;
	private final String value;

	/**
	 * @param operator
	 *            "eq" or "ne"
	 */
	public FilterCondition( String columnName, String operator, String value )
	{
		this.columnName = columnName;
		this.operator = operator;
		this.value = value;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public String getOperator( )
	{
		return operator;
	}

	public String getValue( )
	{
		return value;
	}

	/**
	 * True if a column value meets the condition.
	 */
	public boolean accept( String columnValue )
	{
		boolean equal = value == null ? columnValue == null : value.equals( columnValue );
		return "ne".equals( operator ) ? !equal : equal; //$NON-NLS-1$
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof FilterCondition && toString( ).equals( o.toString( ) );
	}

	@Override
	public int hashCode( )
	{
		return toString( ).hashCode( );
	}

	@Override
	public String toString( )
	{
		return columnName + " " + operator + " " + value; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
