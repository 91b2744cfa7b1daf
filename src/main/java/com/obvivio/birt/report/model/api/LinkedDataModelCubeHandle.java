package com.obvivio.birt.report.model.api;

import java.util.Map;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularDimensionHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.TabularMeasureHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * The cube of a linked data model, built on the model's data set and not added to the design:
 * every numeric column is a measure (summed), every other column a dimension with one level of
 * the same name.
 */
public class LinkedDataModelCubeHandle extends TabularCubeHandle
{

	private final LinkedDataModelHandle linkedDataModel;

	public LinkedDataModelCubeHandle( Module module, DesignElement element,
			LinkedDataModelHandle linkedDataModel )
	{
		super( module, element );
		this.linkedDataModel = linkedDataModel;
	}

	public static LinkedDataModelCubeHandle newLinkedDataModelCubeHandle(
			ElementFactory factory, LinkedDataModelHandle model )
			throws SemanticException
	{
		TabularCubeHandle cube = factory.newTabularCube( model.getName( ) );
		cube.setDataSet( model.getDataSetHandle( ) );
		TabularMeasureGroupHandle group = factory.newTabularMeasureGroup( model.getName( ) );
		cube.add( CubeHandle.MEASURE_GROUPS_PROP, group );
		for ( Map.Entry<String, String> column : model.getColumns( ).entrySet( ) )
		{
			String name = column.getKey( );
			String type = column.getValue( );
			if ( "integer".equals( type ) || "float".equals( type ) || "decimal".equals( type ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				TabularMeasureHandle measure = factory.newTabularMeasure( name );
				measure.setMeasureExpression( ExpressionUtil.createJSDataSetRowExpression( name ) );
				measure.setFunction( "sum" ); //$NON-NLS-1$
				measure.setDataType( type );
				group.add( MeasureGroupHandle.MEASURES_PROP, measure );
			}
			else
			{
				TabularDimensionHandle dimension = factory.newTabularDimension( name );
				// the new dimension comes with its hierarchy
				HierarchyHandle hierarchy = (HierarchyHandle) dimension.getContent( DimensionHandle.HIERARCHIES_PROP,
						0 );
				TabularLevelHandle level = factory.newTabularLevel( dimension, name );
				level.setColumnName( name );
				level.setDataType( type );
				hierarchy.add( HierarchyHandle.LEVELS_PROP, level );
				cube.add( CubeHandle.DIMENSIONS_PROP, dimension );
			}
		}
		return new LinkedDataModelCubeHandle( cube.getModule( ), cube.getElement( ), model );
	}

	public LinkedDataModelHandle getLinkedDataModel( )
	{
		return linkedDataModel;
	}
}
