package com.obvivio.da.model.crosstab.impl;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.helper.DADataExtractionHelper;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDAAggregationCell;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDACrosstabCell;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.schemas.CalculationTypeInfo;
import com.obvivio.schemas.CalculationTypeList;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants {

	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;

	// Model DACube Instance
	private DACube cube = null;

	/**
	 * Starts true, so level views are checked until a caller turns it off.
	 */
	private boolean needCheckLevelView = true;

	/**
	 * Prepare data formatters for an edited level view.
	 */
	public Map<Object, String> prepareFormatter(final List<String> dimensions, final List<List<String>> levelsInDims)
			throws DAExecutionException {
		if (dimensions == null || levelsInDims == null) {
			return null;
		}
		final Map<Object, String> dataFormatters = new HashMap<Object, String>();
		final Iterator<String> dimIter = dimensions.iterator();
		int dimIndex = 0;
		int levelIndex = 0;
		final DACube cube = getCube();
		while (dimIter.hasNext()) {
			final String dimName = dimIter.next();
			// A dimension with no matching entry in levelsInDims adds no levels and does not
			// advance levelIndex, so later dimensions shift down by nothing.
			if (levelsInDims.size() > dimIndex) {
				final List<String> levels = levelsInDims.get(dimIndex);
				for (final String levelName : levels) {
					// Level keys are 1-based positions counted across all dimensions in order,
					// never restarting per dimension. With dimension A having levels [Year, Month]
					// and B having [Region], the keys are 1, 2 and 3, matching the columns of the
					// extracted rows.
					levelIndex ++;
					final LevelHandle levelHandle = cube.findLevel(dimName, levelName);
					final String levelDataType = (levelHandle != null) ? levelHandle.getDataType() : null;
					final String dataFormatter = DADataExtractionHelper.getDataExtractionPattern(levelDataType);
					if (dataFormatter != null) {
						dataFormatters.put(new Integer(levelIndex), dataFormatter);
					}
				}
			}
			dimIndex++;
		}
		return dataFormatters;
	}

	/**
	 * Extract a distinct two-D list with filter criteria.
	 *
	 * @param context
	 * @param dimensionStructure
	 *            dimension names and the level names of each dimension
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCubeDataWithFilters(final IDAContext context, final List<List<?>> dimensionStructure)
			throws DAExecutionException {
		// Index 0 holds dimension names and index 1 holds a parallel list of level-name lists, one
		// per dimension. The casts are unchecked, so wrong element types fail only when used.
		final List<String> dimensions = (List<String>) dimensionStructure.get(0);
		final List<List<String>> levelsInDim = (List<List<String>>) dimensionStructure.get(1);
		final Map<Object, String> dataFormatters = prepareFormatter(dimensions, levelsInDim);
		return DADataExtractionHelper.extractCubeDataWithFilter(context, getCrosstab(), dimensions, levelsInDim,
				dataFormatters);
	}

	/**
	 * Extract data for dimension levels.
	 *
	 * @param context
	 * @param dimensionName
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCubeData(final IDAContext context, final String dimensionName)
			throws DAExecutionException {
		return DADataExtractionHelper.extractCubeData(context, getCube().getCubeHandle(),
				getDimensionViewHandleList(dimensionName), -1);
	}

	/**
	 * Extract data for crosstab levels.
	 *
	 * @param context
	 * @param levelViews
	 * @param filters
	 * @param sorts
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCrosstabLevelsData(final IDAContext context, final List< ? extends IDALevelView> levelViews,
			final Set<FilterCondition> filters, final Set<SortCriteria> sorts) throws DAExecutionException {
		if ((levelViews != null) && (levelViews.size() > 0)) {
			final List<String> validBindingNames = new ArrayList<String>();
			for (final IDALevelView levelView : levelViews) {
				final IDACrosstabCell cell = levelView.getCell();
				// A single level view without a cell or without a usable binding makes the whole
				// extraction return null, not a partial result.
				if (cell == null) {
					return null;
				}
				// Prefer the result set column of a level data item, fall back to the
				// hidden text binding.
				final IDADataItem dataItem = cell.getDataItem();
				// A level data item's result set column is used only when the cell's key item is a
				// level data item. Every other cell must supply a hidden text binding.
				if ((cell.getKeyItemType() == DACrosstabUtil.DATAITM_TYPE_LEVEL) && (dataItem != null)
						&& (dataItem.getResultSetColumn() != null)) {
					validBindingNames.add(dataItem.getResultSetColumn());
				} else {
					final String hiddenTextBinding = cell.getHiddenTextColumnBinding();
					if (hiddenTextBinding != null) {
						validBindingNames.add(hiddenTextBinding);
					} else {
						return null;
					}
				}
			}

			final Map<Object, String> dataFormatters = prepareFormatter(validBindingNames);
			// Only the first level view's axis picks the mirror starting level, so all given level
			// views are expected to share one axis.
			final int axis = levelViews.get(0).getAxisType();
			final String startingLevelFullName = getMirrorStartingLevel(axis);
			return DADataExtractionHelper.extractResultSet(context, getIid(), validBindingNames, filters, sorts,
					startingLevelFullName, dataFormatters);
		}
		return null;
	}

	/**
	 * Prepare data formatters for edited column bindings.
	 */
	private Map<Object, String> prepareFormatter(final List<String> validBindingNames) throws DAExecutionException {
		if (validBindingNames == null) {
			return null;
		}
		final Map<Object, String> dataFormatters = new HashMap<Object, String>();
		// Bindings are keyed in list order, matching the column order passed on to the result set
		// extraction.
		final Iterator<String> bindingIter = validBindingNames.iterator();
		int index = 0;
		final DACube cube = getCube();
		while (bindingIter.hasNext()) {
			final String bindingName = bindingIter.next();
			// The index advances even when a binding is unknown or has no pattern, so each key
			// stays equal to the binding's 1-based column position.
			index++;
			final DAColumnBinding columnBinding = getColumnBinding(bindingName);
			if (columnBinding != null) {
				final String dataType = columnBinding.getDataType(cube);
				final String dataFormatter = DADataExtractionHelper.getDataExtractionPattern(dataType);
				if (dataFormatter != null) {
					dataFormatters.put(new Integer(index), dataFormatter);
				}
			}
		}
		return dataFormatters;
	}

	/**
	 *Get all full level names in a giving structure.
	 */
	public List<String> getAllFullLevelNames(final List<List<?>> dimensionStructure) throws DAExecutionException {
		final List<String> dimensions = (List<String>) dimensionStructure.get(0);
		final List<List<String>> levelNames = (List<List<String>>) dimensionStructure.get(1);
		final List<String> fullLevelNames = new ArrayList<String>();
		for (final String dimName : dimensions) {
			// Levels are looked up by the dimension's first position, so a repeated dimension name
			// reuses the level list of its first occurrence.
			final List<String> levels = levelNames.get(dimensions.indexOf(dimName));
			for (final String levelName : levels) {
				fullLevelNames.add(CubeUtil.getFullLevelName(dimName, levelName));
			}
		}
		return fullLevelNames;
	}

	/**
	 * Get all full level names of crosstab item.
	 */
	public List<String> getAllFullLevelNames() throws DAExecutionException {
		return DACrosstabUtil.getAllLevelNames(crosstabHandle);
	}

	/**
	 * Get all full level names on an axis.
	 */
	public List<String> getAllFullLevelNames(final int axis) throws DAExecutionException {
		return DACrosstabUtil.getLevelNames(crosstabHandle, axis);

	}

	/**
	 * NOTE: The level names are arranged by the position of their levels in the
	 * default hierarchy of the dimension.
	 *
	 * @param newDimView
	 * @throws DAExecutionException
	 */
	private List<String> prepareLevelNames(final DimensionView newDimView) throws DAExecutionException {
		final DimensionHandle dimension = crosstabHandle.getCube().getDimension(newDimView.getDimension());
		// Returns null when the dimension is not in the crosstab's cube or has no default
		// hierarchy; callers then return null for the whole structure.
		if (dimension == null) {
			return null;
		}
		final HierarchyHandle hierarchy = dimension.getDefaultHierarchy();
		if (hierarchy != null) {
			final List<String> levelNames = new ArrayList<String>();
			final int levelCount = hierarchy.getLevelCount();
			final LevelViewList views = newDimView.getLevels();
			if ((views != null) && (views.getLevelView() != null) && (views.getLevelView().length > 0)) {
				// Have level views, ignore levels in hierarchy not used as level
				// view in crosstab.
				final List<String> usedLevels = getLevelNames(newDimView.getDimension());
				final List<String> newLevels = new ArrayList<String>();
				final LevelView[] levelViews = views.getLevelView();
				for (int i = 0; i < levelViews.length; i++) {
					final String levelName = levelViews[i].getLevelName();
					// Every requested level must be named and must exist in the default hierarchy;
					// otherwise the whole request fails before any name is collected.
					if (levelName == null) {
						throw new DAExecutionException(33, null);
					}
					if (hierarchy.getLevel(levelName) == null) {
						throw new DAExecutionException(34, new Object[] {levelName});
					}
					newLevels.add(levelName);
				}
				// The result follows the default hierarchy's level order, not the order of the
				// requested level views. Only levels already used for this dimension or newly
				// requested are kept.
				for (int ii = 0; ii < levelCount; ii++) {
					final String levelName = hierarchy.getLevel(ii).getName();
					if (usedLevels.contains(levelName) || newLevels.contains(levelName)) {
						levelNames.add(levelName);
					}
				}
			} else {
				// With no level views requested, every level of the default hierarchy is used.
				for (int ii = 0; ii < levelCount; ii++) {
					levelNames.add(hierarchy.getLevel(ii).getName());
				}
			}
			return levelNames;
		}
		return null;
	}

	/**
	 * Get a arrangement of a new dimension structure and its levels, which are added
	 * to an existing dimension structure at a given hierarchy and level.
	 *
	 * @param newDimView
	 *            A DimensionView defining a new dimension.
	 * @throws DAExecutionException
	 */
	public List<List<?>> getAddingDimensionStructures(final DimensionView newDimView) throws DAExecutionException {
		final String dimName = newDimView.getDimension();
		final int hierarchyIndex = newDimView.getIndex();
		final int axis = newDimView.getAxisType();
		final List<String> levels = prepareLevelNames(newDimView);
		if (levels != null) {
			final List<String> dimNames = new ArrayList<String>();
			final List<List<String>> newLevels = new ArrayList<List<String>>();
			buildDimensionStructure(dimName, levels, hierarchyIndex, getDimensionViewHandleList(axis), dimNames,
					newLevels);
			final List<List<?>> dimensionStructure = new ArrayList<List<?>>();
			dimensionStructure.add(dimNames);
			dimensionStructure.add(newLevels);
			return dimensionStructure;
		}
		return null;
	}

	/**
	 * Fill dimension names and their level names from the used dimension views,
	 * merging or inserting the new dimension.
	 *
	 * @param dimName_p
	 * @param levels_p
	 * @param targetHierarchyIndex
	 * @param usedDimViews_p
	 * @param dimNames_p
	 * @param levelNames_p
	 */
	private void buildDimensionStructure(final String dimName_p, final List<String> levels_p,
			final int targetHierarchyIndex, final List<DimensionViewHandle> usedDimViews_p,
			final List<String> dimNames_p, final List<List<String>> levelNames_p) {
		// If the new dimension is already used, merge its levels with the used ones
		// in the order of the default hierarchy.
		final Iterator<DimensionViewHandle> iter = usedDimViews_p.iterator();
		boolean setDimName = true;
		while (iter.hasNext()) {
			final DimensionViewHandle dimViewHandle = iter.next();
			final DimensionHandle dimHandle = dimViewHandle.getCubeDimension();
			final String usedDimName = dimHandle.getName();
			final List<String> levels = new ArrayList<String>();
			// A dimension already on the axis is merged in place rather than added again. Its used
			// and new levels are reordered by the default hierarchy, and a level named in both
			// appears only once because each hierarchy level is visited once.
			if (usedDimName.equals(dimName_p)) {
				setDimName = false;
				final List<String> refinedLevels = new ArrayList<String>();
				final int levelCount = dimViewHandle.getLevelCount();
				for (int ii = 0; ii < levelCount; ii++) {
					final String cubeLevelName = dimViewHandle.getLevel(ii).getCubeLevelName();
					final String levelName = DAExpressionUtil.getLevelName(cubeLevelName);
					if (levelName != null) {
						refinedLevels.add(levelName);
					}
				}
				refinedLevels.addAll(levels_p);
				final HierarchyHandle hierarchy = dimHandle.getDefaultHierarchy();
				final int levelCount2 = hierarchy.getLevelCount();
				for (int i = 0; i < levelCount2; i++) {
					final LevelHandle level = hierarchy.getLevel(i);
					final String levelName = level.getName();
					// Names not found in the default hierarchy are dropped here, including used
					// levels whose cube level name did not resolve.
					if (refinedLevels.contains(levelName)) {
						levels.add(levelName);
					}
				}
			} else {
				final int levelCount = dimViewHandle.getLevelCount();
				for (int i = 0; i < levelCount; i++) {
					final String cubeLevelName = dimViewHandle.getLevel(i).getCubeLevelName();
					final String levelName = DAExpressionUtil.getLevelName(cubeLevelName);
					if (levelName != null) {
						levels.add(levelName);
					}
				}
			}
			dimNames_p.add(usedDimName);
			levelNames_p.add(levels);
		}
		// Only a dimension not already on the axis is added. A negative index appends it;
		// otherwise it is inserted at that position. With [Time, Geo] and Product at index 1, the
		// result is [Time, Product, Geo]. An index larger than the list size throws
		// IndexOutOfBoundsException.
		if (setDimName) {
			if (targetHierarchyIndex < 0) {
				dimNames_p.add(dimName_p);
				levelNames_p.add(levels_p);
			} else {
				dimNames_p.add(targetHierarchyIndex, dimName_p);
				levelNames_p.add(targetHierarchyIndex, levels_p);
			}
		}
	}

	/**
	 * Get the dimension structure for a newly used dimension.
	 *
	 * @param dimensionView_p
	 *            A DimensionView defining a new dimension.
	 * @throws DAExecutionException
	 */
	public List<List<?>> getDimensionStructure(final DimensionView dimensionView_p) throws DAExecutionException {
		final List<String> levels = prepareLevelNames(dimensionView_p);
		if (levels != null) {
			final List<String> dimensions = new ArrayList<String>();
			final List<List<String>> newLevels = new ArrayList<List<String>>();
			final List<List<?>> dimensionStructure = new ArrayList<List<?>>();
			dimensions.add(dimensionView_p.getDimension());
			newLevels.add(levels);
			dimensionStructure.add(dimensions);
			dimensionStructure.add(newLevels);
			return dimensionStructure;
		}
		return null;
	}

	/**
	 * Get dimension view handle of a dimension specified by name.
	 *
	 * @param dimName
	 * @throws DAExecutionException
	 */
	private List<DimensionViewHandle> getDimensionViewHandleList(final String dimName) throws DAExecutionException {
		final List<DimensionViewHandle> dimensionViewHandleList = new ArrayList<DimensionViewHandle>();
		final DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(dimName);
		// An absent dimension yields an empty list, never null.
		if (dimensionViewHandle != null) {
			dimensionViewHandleList.add(dimensionViewHandle);
		}
		return dimensionViewHandleList;
	}

	/**
	 * Get dimension view handles of dimensions on an axis.
	 *
	 * @param axis
	 * @throws DAExecutionException
	 */
	private List<DimensionViewHandle> getDimensionViewHandleList(final int axis) throws DAExecutionException {
		final int count = crosstabHandle.getDimensionCount(axis);
		final List<DimensionViewHandle> dimensionViewHandleList = new ArrayList<DimensionViewHandle>();
		for (int ii = 0; ii < count; ii++) {
			dimensionViewHandleList.add(crosstabHandle.getDimension(axis, ii));
		}
		return dimensionViewHandleList;
	}

	/**
	 * @see com.obvivio.da.model.IDAFilterConstraint#getFilterPropName()
	 */
	public String getFilterPropName() {
		return "filter";
	}

	public int getAxisType(final String dimensionName) {
		final DimensionViewHandle dimViewHandle = crosstabHandle.getDimension(dimensionName);
		if (dimViewHandle != null) {
			return dimViewHandle.getAxisType();
		}
		// -1 means the dimension is not placed in this crosstab.
		return -1;
	}

	/**
	 * Switch current view to the chart view.
	 *
	 * @param categoryLevel
	 * @param valueLevel
	 * @throws DAExecutionException
	 */
	public void switchToChartView(final DimensionValue categoryLevel, final DimensionValue valueLevel)
			throws DAExecutionException {
		// The preference order is the current view if it is a chart view, then the first existing
		// chart view, then a newly created default. If none applies, the handle stays null and the
		// crosstab ends up in grid view, as switchToGridView does.
		DesignElementHandle chartViewHandle = getElementHandle().getCurrentView();
		if ((chartViewHandle == null) || !DACrosstabChartView.isCrosstabChartView(chartViewHandle)) {
			chartViewHandle = findChartViewElementHandle();
			if (chartViewHandle == null) {
				if (DACrosstabChartView.canCreateDefaultChartView(this)) {
					chartViewHandle = DACrosstabChartView.createDafault(this, categoryLevel, valueLevel)
							.getElementHandle();
				}
			}
		}
		setCurrentView(chartViewHandle);
	}

	/**
	 * Set current as grid view.
	 *
	 * @throws DAExecutionException
	 */
	public void switchToGridView() throws DAExecutionException {
		// A null current view means the grid view.
		setCurrentView(null);
	}

	/**
	 * Find the first crosstab chart view among the views of the crosstab.
	 */
	private DesignElementHandle findChartViewElementHandle() {
		final List<DesignElementHandle> views = (List<DesignElementHandle>) (List) getElementHandle().getViews();
		for (DesignElementHandle view : views) {
			if (DACrosstabChartView.isCrosstabChartView(view)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Get the chart view, either the current view only or any chart view.
	 */
	public DACrosstabChartView getChartView(final boolean currentOnly) throws DAExecutionException {
		DesignElementHandle chartViewHandle = null;
		if (currentOnly) {
			final DesignElementHandle currentView = getElementHandle().getCurrentView();
			if (DACrosstabChartView.isCrosstabChartView(currentView)) {
				chartViewHandle = currentView;
			}
		} else {
			chartViewHandle = findChartViewElementHandle();
		}
		if (chartViewHandle != null) {
			return new DACrosstabChartView(designHandle, (ExtendedItemHandle) chartViewHandle, this);
		}
		return null;
	}

	/**
	 * Drop a view from the views list of a crosstab.
	 *
	 * @param view_p
	 *            a view to be dropped.
	 * @throws DAExecutionException
	 */
	public void dropView(final DesignElementHandle view_p) throws DAExecutionException {
		try {
			getElementHandle().dropView(view_p);
		} catch (final SemanticException ex) {
			throw new DAExecutionException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#getBadLevelViewList()
	 */
	public List<DALevelView> getBadLevelViewList() {
		final List<DALevelView> badLevelViewList = new ArrayList<DALevelView>();
		// Level views of axes 0 and 1 are combined so bad level views are reported for both.
		final List<DALevelView> levelViewList = getLevelViews(0);
		levelViewList.addAll(getLevelViews(1));
		for (DALevelView levelView : levelViewList) {
			if (levelView.isBadLevelView()) {
				badLevelViewList.add(levelView);
			}
		}
		return badLevelViewList;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#addHiddenTextItems()
	 */
	public void addHiddenTextItems() throws DAExecutionException {
		final List<DALevelView> badLevelViewList = getBadLevelViewList();
		// Only bad level views get a hidden text item.
		for (DALevelView levelView : badLevelViewList) {
			levelView.addHiddenTextItem();
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#getHiddenTextItems()
	 */
	public Map<String, TextItemHandle> getHiddenTextItems() {
		final Map<String, TextItemHandle> hiddenTextItems = new HashMap<String, TextItemHandle>();
		final List<DALevelView> levelViewList = getLevelViews(0);
		levelViewList.addAll(getLevelViews(1));
		for (DALevelView levelView : levelViewList) {
			final IDACrosstabCell cell = levelView.getCell();
			if (cell != null) {
				final TextItemHandle hiddenTextHandle = cell.getHiddenTextItemHandle();
				if (hiddenTextHandle != null) {
					final String expr = DACrosstabUtil.getHiddenTextColumnBinding(hiddenTextHandle);
					if (expr != null) {
						// Items are keyed by their binding expression. When two items share an
						// expression, the later level view replaces the earlier one.
						hiddenTextItems.put(expr, hiddenTextHandle);
					}
				}
			}
		}
		return hiddenTextItems;
	}

	public void setNeedCheckLevelView(final boolean needCheckLevelView) {
		this.needCheckLevelView = needCheckLevelView;
	}
	public boolean isNeedCheckLevelView() {
		return needCheckLevelView;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#getAllMeasureDataItems()
	 */
	public List<IDADataItem> getAllMeasureDataItems() {
		final List<IDADataItem> dataItems = new ArrayList<IDADataItem>();
		final List<DAMeasureView> measureViews = getMeasureViews();
		for (DAMeasureView measureView : measureViews) {
			final IDACrosstabCell cell = measureView.getCell();
			if (cell != null) {
				dataItems.addAll(cell.getAllDataItems());
			}
			// Aggregation cell items are collected even when the measure cell is missing.
			for (DAAggregationCell aggCell : measureView.getAggregationCells()) {
				dataItems.addAll(aggCell.getAllDataItems());
			}
		}
		return dataItems;
	}

	/**
	 * equals and hashCode both delegate to the superclass so they stay consistent with each other.
	 */
	public boolean equals(final Object obj) {
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public void verify() throws DAExecutionException {
		// The crosstab's own checks run before any measure is verified, and the first failure
		// stops the rest.
		super.verify();
		for (DAMeasureView measure : getMeasureViews()) {
			measure.verify();
		}
	}

	public boolean isChartView() {
		return DACrosstabChartView.isCrosstabChartView(getElementHandle().getCurrentView());
	}

	public boolean canSwitchToChartView() {
		// A linked crosstab can never switch to a chart view. Otherwise an existing chart view is
		// enough, and the default-creation check runs only when there is none.
		if (DACrosstabUtil.isLinkedElement(crosstabHandle.getCrosstabHandle()))
			return false;
		if (findChartViewElementHandle() != null)
			return true;
		return DACrosstabChartView.canCreateDefaultChartView(this);
	}

	protected CrosstabReportItemHandle getReportItem() {
		return (CrosstabReportItemHandle)super.getReportItem();
	}

	public DADimensionView getRequiredDimensionView(final String dimensionName) throws DAExecutionException {
		final DADimensionView dimensionView = getDimensionView(dimensionName);
		// Unlike getDimensionView, an absent dimension is an error here rather than a null result.
		if (dimensionView == null) {
			throw new DAExecutionException(32, new String[] { dimensionName });
		}
		return dimensionView;
	}

	public DimensionViewHandle getDimensionViewHandle(final String dimensionName) {
		return getReportItem().getDimension(dimensionName);
	}

	public MeasureViewHandle getMeasureViewHandle(final String measureName) {
		return getReportItem().getMeasure(measureName);
	}

	public DADimensionView getDimensionView(final String dimensionName) throws DAExecutionException {
		// A null name is rejected, while an unknown name returns null.
		if (dimensionName == null) {
			throw new DAExecutionException(31, null);
		}
		final DimensionViewHandle dimensionViewHandle = getReportItem().getDimension(dimensionName);
		if (dimensionViewHandle == null) {
			return null;
		} else {
			return new DADimensionView(designHandle, dimensionViewHandle);
		}
	}

	public Iterator<DAMeasureView> measureViewIterator() {
		final Iterator<?> contentIterator = getElementHandle().getPropertyHandle("measures").getContents().iterator();
		return new Iterator<DAMeasureView>() {

			public boolean hasNext() {
				return contentIterator.hasNext();
			}

			// Each call wraps the next measure content in a new DAMeasureView, so two calls never
			// return the same instance.
			public DAMeasureView next() {
				return new DAMeasureView(DACrosstab.this.designHandle, (ExtendedItemHandle) contentIterator.next());
			}

			// Removal goes straight to the underlying measures contents.
			public void remove() {
				contentIterator.remove();
			}
		};
	}

	private CalculationTypeList getCalculationTypes() throws DAExecutionException {
		final CalculationTypeList calculationTypes = new CalculationTypeList();
		List<DimensionHandle> dimensions = getCube().getDimensionHandles();
		if (dimensions != null) {
			final List<CalculationTypeInfo> ctis = new ArrayList<CalculationTypeInfo>();
			for (DimensionHandle dimension : dimensions) {
				// Only time-type dimensions contribute calculation type info. With none, an empty
				// array is set; with a null dimension list, nothing is set.
				if (dimension.isTimeType()) {
					final CalculationTypeInfo cti = DACalculationHelper.getCalculationTypeInfo(dimension,
							getLevelNames(dimension.getName()));
					ctis.add(cti);
				}
			}
			calculationTypes.setCalculationTypeInfo(ctis.toArray(new CalculationTypeInfo[ctis.size()]));
		}
		return calculationTypes;
	}

	/**
	 * Repairs a column bindings's expression
	 *
	 * @param columnBinding
	 * @param isTotalExpr
	 *            true if the column binding belongs to an aggregate cell, or false
	 *            otherwise
	 * @throws DAExecutionException
	 */
	public void updateTotalBindingExpr(final DAColumnBinding columnBinding, final boolean isTotalExpr)
			throws DAExecutionException {
		if (null == columnBinding) {
			return;
		}
		if (isTotalExpr) {
			// Copy the js measure expression of a single referenced binding.
			final Set<String> names = DAExpressionUtil.getColumnBindingNames(columnBinding.getExpression());
			// The measure expression is copied only when the total expression references exactly
			// one binding and that binding is a js measure expression tied to a measure.
			if (names.size() == 1) {
				DAColumnBinding refCb = null;
				final Iterator<String> iter = names.iterator();
				if (iter.hasNext()) {
					refCb = getColumnBinding(iter.next());
				}
				if (refCb != null) {
					final String measureName = refCb.getRefMeasureName(isLinkedDataModel());
					if (measureName != null) {
						final String jsExpr = refCb.getExpression().getStringExpression();
						if (DAExpressionUtil.isJSMeasureExpr(refCb, isLinkedDataModel())) {
							columnBinding.setExpression(jsExpr, null, null);
						}
					}
				}
			}
			// In a linked data model, the total's data type comes from its aggregate function,
			// falling back to the cube. When both give null, the existing data type is left
			// unchanged.
			if (isLinkedDataModel()) {
				// Set the data type of the total binding from its aggregate function or the cube.
				final String measureAggregationFunction = columnBinding.getAggregateFunction();
				String measureDataItemType = getDataTypeFromAggFunction(measureAggregationFunction);
				if (measureDataItemType == null) {
					measureDataItemType = columnBinding.getDataTypeFromCube(getCube());
				}
				if (measureDataItemType != null)
					columnBinding.setDataType(measureDataItemType);
			}
		} else {
			// Point a js measure expression to the binding of the measure cell.
			if (DAExpressionUtil.isJSMeasureExpr(columnBinding, isLinkedDataModel())) {
				final String measureName = columnBinding.getRefMeasureName(isLinkedDataModel());
				if (measureName != null) {
					final DAMeasureView measureView = getMeasureView(measureName);
					if (measureView != null) {
						if ((measureView.getCell() != null) && (measureView.getCell().getColumnBinding() != null)) {
							final String boundName = measureView.getCell().getColumnBinding().getName();
							// The name check is case-insensitive and prevents a binding from being
							// pointed at itself.
							if ((boundName != null) && !boundName.equalsIgnoreCase(columnBinding.getName())) {
								columnBinding.setExpression(ExpressionUtil.createJSDataExpression(boundName), null, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Put the grand total table to a map, where the key is the axis type and the
	 * value is the list of measure handles and list of expression types which are
	 * whether js expression or not
	 *
	 * @throws DAExecutionException
	 */
	private Map<Integer, List[]> cacheGrandTotalOnDetail() throws DAExecutionException {
		final Map<Integer, List[]> result = new HashMap<Integer, List[]>();
		final List[] rowCache = cacheGrandTotalOnDetail(1);
		final List[] colCache = cacheGrandTotalOnDetail(0);
		// Key 1 holds the row cache and key 0 the column cache. A value is null when that axis has
		// no aggregation measures.
		result.put(1, rowCache);
		result.put(0, colCache);
		return result;
	}

	/**
	 * Collect the measures with a bound grand total cell on an axis and whether
	 * their bindings are js measure expressions.
	 *
	 * @param axis
	 * @throws DAExecutionException
	 */
	private List[] cacheGrandTotalOnDetail(final int axis) throws DAExecutionException {
		final List<MeasureViewHandle> measureCache = new ArrayList<MeasureViewHandle>();
		final List<Boolean> isJsCache = new ArrayList<Boolean>();
		final List<MeasureViewHandle> aggregationMeasures = getReportItem().getAggregationMeasures(axis);
		if (!aggregationMeasures.isEmpty()) {
			for (MeasureViewHandle measure : aggregationMeasures) {
				final DAAggregationCell aggCell = getGrandTotalCell(axis, measure);
				// Measures without a bound grand total cell are skipped in both lists, so the
				// measure list and the js-flag list always stay the same length and index-aligned.
				if (aggCell != null) {
					final DAColumnBinding columnBinding = aggCell.getColumnBinding();
					if (columnBinding != null) {
						measureCache.add(measure);
						if (DAExpressionUtil.isJSMeasureExpr(columnBinding, isLinkedDataModel())) {
							isJsCache.add(true);
						} else {
							isJsCache.add(false);
						}
					}
				}

			}
			// The first element holds the measure handles; the second holds matching Boolean
			// flags.
			return new List[] { measureCache, isJsCache };
		}
		return null;
	}

	/**
	 * Get column binding of total cell
	 *
	 * @return an array list of column bindings
	 * @throws DAExecutionException
	 */
	public List<DAColumnBinding> getTotalBindings() throws DAExecutionException {
		final List<DAColumnBinding> cbs = new ArrayList<DAColumnBinding>();
		final List<IDAAggregationCell> aggCells = new ArrayList<IDAAggregationCell>();
		for (int i = 0, size = getMeasureCount(); i < size; i++) {
			final DAMeasureView measureView = getMeasureView(i);
			aggCells.addAll(measureView.getAggregationCells());
		}
		for (IDAAggregationCell aggCell : aggCells) {
			// Aggregation cells with no column binding are left out, so the list can be shorter
			// than the cell count.
			if (aggCell.getColumnBinding() != null) {
				cbs.add(aggCell.getColumnBinding());
			}
		}
		return cbs;
	}

}
