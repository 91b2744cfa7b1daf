package com.obvivio.da.model.cube;

import com.obvivio.da.model.data.IDALinkedDataModel;

import java.util.List;

import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * The cube a crosstab analyses (a design cube or the cube of a linked data model).
 */
public interface IDACube
{

	String getName( );

	Object getCubeInfo( );

	LevelHandle findLevel( String dimensionName, String levelName );

	MeasureHandle findMeasure( String measureName );

	List<LevelHandle> getLevels( String dimensionName );

	List<LevelHandle> getLevels( String dimensionName, boolean isTimeType );

	List<LevelHandle> getLevelHandles( );

	List<MeasureHandle> getMeasureHandles( );

	List<String> getDrillDownPath( String levelName );

	boolean isLinkedDataModel( );

	IDALinkedDataModel getLinkedDataModel( );
}
