/*
 * Builds drill data for the compare dialog from the dimension named in the operation's
 * CrosstabDriller and sends it as JSON made by DADrillHelper. doExecute calls createData, which
 * calls mergeXtabAndCubeLevels to gather the levels and fill two out-lists: a dimension and
 * level-name table used for cube extraction, and the full level names. createData then uses
 * hasMeasureFilter to choose between extracting through the crosstab and reading straight from the
 * cube. For a linked data model the levels come from every dimension view on the dimension's axis;
 * otherwise they come from the crosstab levels of that dimension plus deeper cube levels.
 */
package com.obvivio.da.controller.actionhandler.crosstab;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.AbstractDAModelActionHandler;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.helper.DADrillHelper;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

public class DAGetCompareDrillActionHandler extends AbstractDAModelActionHandler
{

	public DAGetCompareDrillActionHandler(IDAContext context,
			Operation operation, GetUpdatedObjectsResponse response)
			throws DAExecutionException
	{
		super(context, operation, response);
		this.needRender = false;
		this.needStartTrans = false;
		this.needRefreshCrosstabLayout = false;
		this.needStartPersistentTrans = true;
	}

	@Override
	protected IActionHandler doExecute() throws DAExecutionException
	{
		CrosstabDriller data = operation.getData().getCrosstabDriller();
		// When the dimension yields no levels, createData returns a Data with no JSON, and that
		// empty Data is still sent.
		Data updateData = createData(data.getDimension());
		appendUpdate(response, this.createUpdateData(
				"actuate.da.ui.dialog.DASelectedCompareDialog",
				UpdateDataAction.None, updateData));
		return null;
	}

	private Data createData(String dimension) throws DAExecutionException
	{
		Data data = new Data();
		// mergeXtabAndCubeLevels fills this with exactly two entries: index 0 is a list of
		// dimension names and index 1 is a parallel list of level-name lists.
		List<List<?>> allCompareLevel = new ArrayList<List<?>>();
		List<String> allLevelName = new ArrayList<String>();
		List<LevelHandle> levels = mergeXtabAndCubeLevels(dimension,
				allCompareLevel, allLevelName);
		if (levels.size() > 0)
		{
			int axisType = this.crosstabFacade.getDimensionViewHandle(dimension)
					.getAxisType();
			List<? extends IDALevelView> viewLevels = crosstabFacade.getCrosstab()
					.getLevelViews(axisType);

			List<String[]> dataList = null;
			// If any cube-extract filter on this axis names a measure, extraction goes through the
			// crosstab's level views. Otherwise cube data is read for the levels gathered in
			// allCompareLevel, which can include levels deeper than the crosstab shows.
			if (hasMeasureFilter(axisType))
			{
				// has measure filter, extract using xtab
				dataList = crosstabFacade.extract(context, viewLevels, null,
						null);
			}
			else
			{
				// non measure filter, extract from cube
				dataList = crosstabFacade.extractCubeDataWithFilters(context,
						allCompareLevel);
			}
			// no id values in extracted data list, require to fill null
			crosstabFacade.getDrillMemberValues(dimension);
			List<DAMemberValue> drillMemberValues;
			DAMemberValue filterMemberValue;
			// Linked data models look up drill and filter member values by axis type; other models
			// look them up by dimension name.
			if (crosstabFacade.isLinkedDataModel())
			{
				drillMemberValues = crosstabFacade
						.getDrillMemberValues(axisType);
				filterMemberValue = crosstabFacade
						.getFilterMemberValue(axisType);
			}
			else
			{
				drillMemberValues = crosstabFacade
						.getDrillMemberValues(dimension);
				filterMemberValue = crosstabFacade
						.getFilterMemberValue(dimension);
			}
			// The same extracted list is passed for both data arguments, and the last two
			// arguments are null.
			data.setJson(DADrillHelper.makeJsonDriller(dimension,
					allLevelName, dataList, dataList,drillMemberValues,
					filterMemberValue, null, null)
					.toString());
		}
		return data;
	}

	/**
	 * Returns the LevelHandles to offer and, as side effects, appends to allCompareLevel and
	 * allLevelName. Callers pass empty lists, because entries are only ever added.
	 */
	private List<LevelHandle> mergeXtabAndCubeLevels(String dimension,
			List<List<?>> allCompareLevel, List<String> allLevelName)
			throws DAExecutionException
	{
		List<LevelHandle> dimensionLevels = new ArrayList<LevelHandle>();
		List<String> xtabDimension = new ArrayList<String>();
		List<List<String>> xtabLevel = new ArrayList<List<String>>();
		String xtabDimensionName = null;
		boolean isLinkedDataModel = this.crosstabFacade.isLinkedDataModel();
		if (isLinkedDataModel)
		{
			int axisType = this.crosstabFacade.getCrosstab().getAxisType(
					dimension);
			List<IDADimensionView> crosstabDimension = crosstabFacade
					.getCrosstab().getDimensionViews(axisType);

			// The scan stops at the first view with no cube dimension, no name or no levels. For
			// views A, B with no levels, and C, only A is collected.
			int size = crosstabDimension.size();
			for (int k = 0; k < size; k++)
			{
				IDADimensionView dimensionView = crosstabDimension.get(k);
				if (dimensionView.getCubeDimension() == null)
					break;
				xtabDimensionName = dimensionView.getCubeDimension().getName();
				if (xtabDimensionName == null)
					break;
				List<IDALevelView> levels = dimensionView.getLevelViews();
				if (levels.size() <= 0)
					break;
				List<String> levelNames = new ArrayList<String>();
				for (IDALevelView level : levels)
				{
					// In the linked branch only levels already placed in the crosstab are
					// collected; deeper cube levels are not added.
					allLevelName.add(level.getCubeLevel().getFullName());
					levelNames.add(level.getCubeLevel().getName());
					dimensionLevels.add(level.getCubeLevel());
				}
				xtabDimension.add(xtabDimensionName);
				xtabLevel.add(levelNames);
			}
		}
		else
		{
			// This branch expects at least one crosstab level for the dimension, since the last
			// one is read at size - 1.
			List<? extends IDALevelView> levels = crosstabFacade.getLevelViews(dimension);
			for (IDALevelView level : levels)
			{
				dimensionLevels.add(level.getCubeLevel());
			}
			// get the last level handle from xtab
			IDALevelView lastlevel = levels.get(levels.size() - 1);
			// get the order no of the last level in xtab
			int orderno = lastlevel.getCubeLevel().getIndex();

			List<LevelHandle> dimensionList = crosstabFacade.getCube()
					.getLevels(dimension);
			// Cube levels whose index exceeds that of the last crosstab level are appended after
			// it. If the crosstab shows Year (0) and Quarter (1) and the cube also has Month (2)
			// and Day (3), the result is Year, Quarter, Month, Day.
			for (LevelHandle level : dimensionList)
			{
				if (level.getIndex() > orderno)
					dimensionLevels.add(level);
			}
			// Names are taken after the merge, so here, unlike the linked branch, both name lists
			// also cover the deeper cube levels.
			List<String> levelNames = new ArrayList<String>();
			for (LevelHandle level : dimensionLevels)
			{
				allLevelName.add(level.getFullName());
				levelNames.add(level.getName());
			}
			xtabDimension.add(dimension);
			xtabLevel.add(levelNames);
		}
		// The dimension list must go in before the level list, because index 0 and index 1 of
		// allCompareLevel are read as that pair.
		allCompareLevel.add(xtabDimension);
		allCompareLevel.add(xtabLevel);
		return dimensionLevels;
	}

	@SuppressWarnings("unused")
	private List<LevelHandle> getLevelsNotInXtab(String dimension, int axisType)
			throws DAExecutionException
	{
		List<LevelHandle> retLevels = new ArrayList<LevelHandle>();
		boolean isLinkedDataModel = this.crosstabFacade.isLinkedDataModel();
		boolean isTimeType = false;
		if (isLinkedDataModel)
		{
			List<IDADimensionView> dimensionViews = crosstabFacade
					.getCrosstab().getDimensionViews(axisType);
			if (dimensionViews != null && dimensionViews.size() > 0)
			{
				IDADimensionView dimensionView = dimensionViews.get(dimensionViews
						.size() - 1);
				isTimeType = dimensionView != null ? dimensionView.getView()
						.isIsTimeType() : false;
				DimensionHandle dimensionHandle = dimensionView != null ? dimensionView
						.getCubeDimension()
						: null;
				if (dimensionHandle != null)
					dimension = dimensionHandle.getName();
			}
		}

		List<? extends IDALevelView> levels = crosstabFacade.getLevelViews(dimension);
		if (levels != null && !levels.isEmpty())
		{
			// get the last level handle from xtab
			IDALevelView lastlevel = levels.get(levels.size() - 1);
			// get the order no of the last level in xtab
			int orderno = lastlevel.getCubeLevel().getIndex();
			// get all the level handles from the Dimension in Cube
			List<LevelHandle> dimensionList = null;
			if (isLinkedDataModel)
			{
				dimensionList = crosstabFacade.getCube().getLevels(dimension,
						isTimeType);
			}
			else
			{
				dimensionList = crosstabFacade.getCube().getLevels(dimension);
			}
			for (LevelHandle level : dimensionList)
			{
				if (level.getIndex() > orderno)
					retLevels.add(level);
			}
		}
		if (isLinkedDataModel)
		{
			if (retLevels.isEmpty())
			{
				List<String> drillDownPaths = crosstabFacade.getCube()
						.getDrillDownPath(dimension);
				for (String drillDownPath : drillDownPaths)
				{
					List<LevelHandle> levelHandles = crosstabFacade.getCube()
							.getLevels(drillDownPath, false);
					retLevels.addAll(levelHandles);
				}
			}
		}
		if (retLevels.isEmpty())
		{
			return null;
		}
		return retLevels;
	}

	@SuppressWarnings("unused")
	private LevelHandle getLastXtabLevel(String dimension, int axisType)
			throws DAExecutionException
	{
		boolean isLinkedDataModel = this.crosstabFacade.isLinkedDataModel();
		if (isLinkedDataModel)
		{
			List<IDADimensionView> dimensionViews = crosstabFacade
					.getCrosstab().getDimensionViews(axisType);
			if (dimensionViews != null && dimensionViews.size() > 0)
			{
				IDADimensionView dimensionView = dimensionViews.get(dimensionViews
						.size() - 1);
				DimensionHandle dimensionHandle = dimensionView != null ? dimensionView
						.getCubeDimension()
						: null;
				if (dimensionHandle != null)
					dimension = dimensionHandle.getName();
			}
		}
		List<? extends IDALevelView> levels = crosstabFacade.getLevelViews(dimension);
		if (!levels.isEmpty())
		{
			// get the last level handle from xtab
			return levels.get(levels.size() - 1).getCubeLevel();
		}
		return null;
	}

	/**
	 * Returns true as soon as one cube-extract filter on the axis has a non-blank measure name; a
	 * name made only of spaces counts as no measure.
	 */
	private boolean hasMeasureFilter(int axisType) throws DAExecutionException
	{
		for (DAFilter daFilter : this.crosstabFacade.getCrosstab()
				.getCrosstabFiltersForCubeExtract(axisType))
		{
			String measureName = daFilter.getMeasureName();
			if (measureName != null && measureName.trim().length() > 0)
				return true;
		}
		return false;
	}

	@Override
	protected String getActionName()
	{
		return "GetCompareDrill";
	}

}
