package com.obvivio.da.model.impl;

import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAColumnBinding;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.utility.DAExpressionUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A column binding of a report item.
 */
public class DAColumnBinding implements IDAColumnBinding
{

	private final ComputedColumnHandle handle;

	public DAColumnBinding( ComputedColumnHandle handle )
	{
		this.handle = handle;
	}

	public ComputedColumnHandle getColumnBindingHandle( )
	{
		return handle;
	}

	public String getName( )
	{
		return handle.getName( );
	}

	public String getDisplayName( )
	{
		return handle.getDisplayName( );
	}

	public void setDisplayName( String displayName ) throws DAExecutionException
	{
		try
		{
			handle.setDisplayName( displayName );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public ExpressionHandle getExpression( )
	{
		return handle.getExpressionProperty( ComputedColumn.EXPRESSION_MEMBER );
	}

	/**
	 * @param type
	 *            the expression's type ("javascript", "bre"); null for JavaScript
	 * @param dataType
	 *            the new data type; null keeps it
	 */
	public void setExpression( String expression, String type, String dataType )
			throws DAExecutionException
	{
		try
		{
			handle.setExpressionProperty( ComputedColumn.EXPRESSION_MEMBER,
					new Expression( expression, type == null ? "javascript" : type ) ); //$NON-NLS-1$
			if ( dataType != null )
			{
				handle.setDataType( dataType );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public String getAggregateFunction( )
	{
		return handle.getAggregateFunction( );
	}

	public void setAggregateFunction( String function ) throws DAExecutionException
	{
		try
		{
			handle.setAggregateFunction( function );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	public String getAggregateOn( )
	{
		List list = handle.getAggregateOnList( );
		return list == null || list.isEmpty( ) ? null : (String) list.get( 0 );
	}

	/**
	 * The binding's data type; one left open ("any" or none) is taken from the cube.
	 */
	public String getDataType( IDACube cube )
	{
		String type = handle.getDataType( );
		if ( ( type == null || "any".equals( type ) ) && cube instanceof DACube ) //$NON-NLS-1$
		{
			String cubeType = getDataTypeFromCube( (DACube) cube );
			if ( cubeType != null )
			{
				return cubeType;
			}
		}
		return type;
	}

	public void setDataType( String dataType ) throws DAExecutionException
	{
		try
		{
			handle.setDataType( dataType );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * The data engine's code of the binding's data type.
	 */
	public Object getDataTypeCode( DACube cube )
	{
		return Integer.valueOf( DataAdapterUtil.adaptModelDataType( getDataType( cube ) ) );
	}

	/**
	 * The data type of the measure or level the expression refers to; the count functions give
	 * integers. Null if the expression refers to neither.
	 */
	public String getDataTypeFromCube( DACube cube )
	{
		String function = DAExpressionUtil.getBuildInAggregateFunction( getAggregateFunction( ) );
		if ( "COUNT".equals( function ) || "COUNTDISTINCT".equals( function ) ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return "integer"; //$NON-NLS-1$
		}
		String measure = getRefMeasureName( false );
		if ( measure != null )
		{
			MeasureHandle measureHandle = cube.findMeasure( measure );
			return measureHandle == null ? null : measureHandle.getDataType( );
		}
		for ( String level : getReferencedLevels( ) )
		{
			LevelHandle levelHandle = cube.findLevel( level );
			return levelHandle == null ? null : levelHandle.getDataType( );
		}
		return null;
	}

	/**
	 * The measure the expression refers to: measure["x"]; on a linked data model the data set
	 * column dataSetRow["x"]. Null for none.
	 */
	public String getRefMeasureName( boolean isLinkedDataModel )
	{
		String expr = getJavaScript( );
		if ( expr == null )
		{
			return null;
		}
		try
		{
			if ( isLinkedDataModel )
			{
				List columns = ExpressionUtil.extractColumnExpressions( expr,
						ExpressionUtil.DATASET_ROW_INDICATOR );
				return columns.isEmpty( ) ? null
						: ( (IColumnBinding) columns.get( 0 ) ).getResultSetColumnName( );
			}
			return ExpressionUtil.getReferencedMeasure( expr );
		}
		catch ( BirtException e )
		{
			return null;
		}
	}

	/**
	 * The expression in JavaScript (a BIRT report expression translated); null if it has none
	 * or does not translate.
	 */
	private String getJavaScript( )
	{
		String expr = handle.getExpression( );
		try
		{
			return expr != null && "bre".equals( getExpression( ).getType( ) ) ? BreParser.toJavaScript( expr ) //$NON-NLS-1$
					: expr;
		}
		catch ( BirtExpressionParseException e )
		{
			return null;
		}
	}

	/**
	 * Full names of the levels the binding refers to in its expression and aggregates on.
	 */
	public Set<String> getRefLevelViewNames( boolean isLinkedDataModel )
	{
		Set<String> names = new LinkedHashSet<String>( getReferencedLevels( ) );
		List aggregateOns = handle.getAggregateOnList( );
		if ( aggregateOns != null )
		{
			names.addAll( aggregateOns );
		}
		return names;
	}

	private List<String> getReferencedLevels( )
	{
		List<String> levels = new ArrayList<String>( );
		String expr = getJavaScript( );
		if ( expr != null )
		{
			try
			{
				for ( IDimLevel level : ExpressionUtil.getReferencedDimLevel( expr ) )
				{
					levels.add( CubeUtil.getFullLevelName( level.getDimensionName( ),
							level.getLevelName( ) ) );
				}
			}
			catch ( BirtException e )
			{
				// the expression refers to no level
			}
		}
		return levels;
	}

	/**
	 * Names of the bindings the expression refers to; deep adds those they refer to in turn.
	 */
	public List<String> getRefDataBindingNames( DACrosstab crosstab, boolean deep )
			throws DAExecutionException
	{
		Set<String> names = new LinkedHashSet<String>( DAExpressionUtil.getColumnBindingNames( getExpression( ) ) );
		if ( deep )
		{
			List<String> todo = new ArrayList<String>( names );
			while ( !todo.isEmpty( ) )
			{
				DAColumnBinding binding = crosstab.getColumnBinding( todo.remove( 0 ) );
				if ( binding != null )
				{
					for ( String name : DAExpressionUtil.getColumnBindingNames( binding.getExpression( ) ) )
					{
						if ( names.add( name ) )
						{
							todo.add( name );
						}
					}
				}
			}
		}
		return new ArrayList<String>( names );
	}

	public void delete( ) throws DAExecutionException
	{
		try
		{
			handle.drop( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
