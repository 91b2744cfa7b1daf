/*
 * An immutable sort key made of a column name and a direction, compared by value so equal criteria
 * match in sets and maps.
 */
package com.obvivio.reportapi.engine;

/**
 * Sorting of extracted data on a column.
 */
public class SortCriteria
{

	private final String columnName;
	private final boolean ascending;

	public SortCriteria( String columnName, boolean ascending )
	{
		this.columnName = columnName;
		this.ascending = ascending;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public boolean isAscending( )
	{
		return ascending;
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof SortCriteria && columnName.equals( ( (SortCriteria) o ).columnName )
				&& ascending == ( (SortCriteria) o ).ascending;
	}

	@Override
	public int hashCode( )
	{
		// Adds 1 for ascending, so "a" ascending and "a" descending hash one apart.
		return columnName.hashCode( ) + ( ascending ? 1 : 0 );
	}
}
