package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelView;

import java.util.List;
import java.util.Set;

import org.eclipse.birt.report.model.api.olap.DimensionHandle;

/**
 * A dimension view on an axis of a crosstab.
 */
public interface IDADimensionView extends IDACrosstabItem
{

	DimensionHandle getCubeDimension( );

	boolean isTimeType( );

	DimensionView getView( ) throws DAExecutionException;

	/**
	 * Names of the bindings of the given levels' cells.
	 */
	Set<String> getLevelBindings( List<LevelView> levelViews );

	List<IDALevelView> getLevelViews( );
}
