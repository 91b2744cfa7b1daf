package com.obvivio.da.model.crosstab.impl;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.listener.DACrosstabUpdateListener;
import com.obvivio.schemas.Crosstab;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.DimensionViewList;
import com.obvivio.schemas.MeasureView;
import com.obvivio.schemas.MeasureViewList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;
import org.eclipse.birt.report.model.metadata.StringPropertyType;

/**
 * Data Analytics Crosstab model.
 */
public final class DACrosstab extends DACrosstabItem implements IDACrosstab,
		IDAConstants {

	/**
	 * Crosstab report item.
	 */
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;

	/**
	 * Cube used by the crosstab.
	 */
	private DACube cube = null;

	private BirtExpressionParserFactory birtExpressionParserFactory = null;

	private List<ExtendedItemHandle> charts = null;

	private boolean useDefaultHyperlink = true;

	private boolean needCheckLevelView = true;

	/**
	 * construct the DACrosstab object from the design crosstabhandle.
	 * 
	 * @param handle
	 *            The report design.
	 * @param crosstabHandle
	 *            The crosstab on the report design.
	 */
	public DACrosstab(ReportDesignHandle handle,
			CrosstabReportItemHandle crosstabHandle) {
		super(handle, crosstabHandle);
		this.crosstabHandle = crosstabHandle;
		// The update listener is process-wide in CrosstabUtil and only the first DACrosstab
		// installs one, so it is bound to that crosstab and its hyperlink flag. Later crosstabs
		// reuse it; setUseDefaultHyperlink pushes flag changes into it.
		if (CrosstabUtil.getCrosstabUpdateListener() == null) {
			DACrosstabUpdateListener listener = new DACrosstabUpdateListener(
					handle, this, useDefaultHyperlink);
			CrosstabUtil.setCrosstabUpdateListener(listener);
		}
		// checkCharts runs before the delete listener is created, because that listener receives
		// the charts field as it stands at this point.
		checkCharts();
		DACrosstabUtil.createDeleteChartListener(charts, crosstabHandle);
	}

	/**
	 * Create a define hyperlink yes or no property.
	 */
	private void createUseDefaultHyperlinkProperty() {
		try {
			// Check to see if the property is already there.
			if (designElementHandle
					.getUserPropertyDefnHandle("__DA_USE_DEFAULT_HYPERLINK") == null) {
				createUserPropertyDefn("__DA_USE_DEFAULT_HYPERLINK",
						new BooleanPropertyType());
				designElementHandle.setBooleanProperty(
						"__DA_USE_DEFAULT_HYPERLINK", useDefaultHyperlink);
			}
		} catch (DAExecutionException e) {
		} catch (SemanticException e) {
		}
	}

	/**
	 * The cube is resolved once and cached. A cube named on the crosstab wins; otherwise one is
	 * built from the linked data model. If neither exists, null is returned and not cached, so the
	 * next call tries again. A cached cube is not refreshed if the crosstab's cube changes later.
	 */
	@Override
	public DACube getCube() throws DAExecutionException {
		if (cube == null) {
			// If a cube has been defined by cubeName, use it. Otherwise, use
			// the linked data model cube.
			CubeHandle cubeHandle = crosstabHandle.getCube();
			if (cubeHandle == null) {
				LinkedDataModelHandle linkedDataModel = ((ReportItemHandle) designElementHandle)
						.getLinkedDataModel();
				if (linkedDataModel != null) {
					try {
						cubeHandle = designElementHandle.getElementFactory()
								.newLinkedDataModelCubeHandle(linkedDataModel);
					} catch (SemanticException e) {
						throw new DAExecutionException(e);
					}
				}
			}
			if (cubeHandle != null) {
				cube = new DACube(designHandle, cubeHandle);
			}
		}
		return cube;
	}

	@Override
	public CrosstabReportItemHandle getCrosstabHandle() {
		return crosstabHandle;
	}

	@Override
	public Crosstab getCrosstabInfo(boolean includeCube)
			throws DAExecutionException {
		Crosstab crosstab = new Crosstab();
		crosstab.setId(crosstabHandle.getCrosstabHandle().getID());
		crosstab.setMeasureDirection(getMeasureDirection());
		crosstab.setEmptyCellValue(getEmptyCellValue());
		crosstab.setCubeName(crosstabHandle.getCubeName());
		crosstab.setShowMeasureHeader(!this.crosstabHandle
				.isHideMeasureHeader());
		crosstab.setUseDefaultHyperlink(isUseDefaultHyperlink());
		int rowPageBreakInterval = getPageBreakRowInterval();
		int columnPageBreakInterval = getPageBreakColumnInterval();
		// Page breaks count as enabled when either interval is positive. Only positive intervals
		// are sent; zero or negative means none on that axis.
		if (rowPageBreakInterval > 0 || columnPageBreakInterval > 0) {
			crosstab.setEnablePageBreak(Boolean.TRUE);
			if (rowPageBreakInterval > 0) {
				crosstab.setRowInterval(rowPageBreakInterval);
			}
			if (columnPageBreakInterval > 0) {
				crosstab.setColumnInterval(columnPageBreakInterval);
			}
		} else {
			crosstab.setEnablePageBreak(Boolean.FALSE);
		}
		if (includeCube) {
			IDACube cube = getCube();
			if (cube != null) {
				crosstab.setCube(cube.getCubeInfo());
			}
		}
		// Axis type 0 is the row axis, 1 is the column axis.
		crosstab.setCalculationTypes(getCalculationTypes());
		crosstab.setRows(getDimensionViewList(0));
		String rowStartingLevel = getMirrorStartingLevel(0);
		if (rowStartingLevel != null) {
			crosstab.setRowMirrorStartingLevel(rowStartingLevel);
		}
		crosstab.setColumns(getDimensionViewList(1));
		String columnStartingLevel = getMirrorStartingLevel(1);
		if (columnStartingLevel != null) {
			crosstab.setColumnMirrorStartingLevel(columnStartingLevel);
		}
		crosstab.setMeasures(getMeasureViewList());
		DACrosstabCell rowAxisGrandTotal = getGrandTotalHeaderCell(0);
		if (rowAxisGrandTotal != null) {
			crosstab.setRowGrandTotalCellIid(rowAxisGrandTotal.getIid());
		}
		DACrosstabCell columnAxisGrandTotal = getGrandTotalHeaderCell(1);
		if (columnAxisGrandTotal != null) {
			crosstab.setColumnGrandTotalCellIid(columnAxisGrandTotal.getIid());
		}
		// Grand total placement is taken from the row axis view first, then the column axis view,
		// and only then from the stored user option. The first non-null value wins and nothing is
		// set if all three are null.
		String grandTotalsDisplay = getGrandTotalsLocation(0);
		if (grandTotalsDisplay == null) {
			grandTotalsDisplay = getGrandTotalsLocation(1);
		}
		if (grandTotalsDisplay == null) {
			grandTotalsDisplay = getGrandTotalsDisplayOption();
		}
		if (grandTotalsDisplay != null) {
			crosstab.setGrandTotalsDisplay(grandTotalsDisplay);
		}
		// Subtotals use the same fallback: the first row level with a header location, then the
		// first column level, then the stored user option.
		String subTotalsDisplay = getFirstSubTotalsLocation(0);
		if (subTotalsDisplay == null) {
			subTotalsDisplay = getFirstSubTotalsLocation(1);
		}
		if (subTotalsDisplay == null) {
			subTotalsDisplay = getSubtotalsDisplayOption();
		}
		if (subTotalsDisplay != null) {
			crosstab.setSubtotalsDisplay(subTotalsDisplay);
		}
		// Set metadata
		JSONObject metadata = new JSONObject();
		metadata.put(
				"hasRowLevelHeader", DACrosstabUtil.hasLevelHeader(getReportItem(), 0)); //$NON-NLS-1$
		metadata.put(
				"hasColumnLevelHeader", DACrosstabUtil.hasLevelHeader(getReportItem(), 1)); //$NON-NLS-1$
		metadata.put(
				"hasOneLevelHeader", DACrosstabUtil.hasOneLevelHeader(getReportItem())); //$NON-NLS-1$

		List rowLevelHeaderCellIids = DACrosstabUtil.getLevelHeaderCellIids(getReportItem(),
				0);
		// The header cell id arrays are added to the metadata only when non-empty, so readers must
		// treat a missing key as no level header cells.
		if (rowLevelHeaderCellIids.size() > 0) {
			JSONArray rowLevelHeaderCellIidArray = new JSONArray();
			for (Object rowLevelHeaderCellIid : rowLevelHeaderCellIids) {
				rowLevelHeaderCellIidArray.add(rowLevelHeaderCellIid);
			}
			metadata.put("rowLevelHeaderCellIids", rowLevelHeaderCellIidArray); //$NON-NLS-1$
		}
		List columnLevelHeaderCellIids = DACrosstabUtil.getLevelHeaderCellIids(getReportItem(),
				1);
		if (columnLevelHeaderCellIids.size() > 0) {
			JSONArray columnLevelHeaderCellIidArray = new JSONArray();
			for (Object columnLevelHeaderCellIid : columnLevelHeaderCellIids) {
				columnLevelHeaderCellIidArray.add(columnLevelHeaderCellIid);
			}
			metadata.put("columnLevelHeaderCellIids", columnLevelHeaderCellIidArray); //$NON-NLS-1$
		}
		metadata.put("maxDrillSize", getMaxDrillSize()); //$NON-NLS-1$
		metadata.put("cellSize", getCellSize()); //$NON-NLS-1$
		metadata.put("cellSizeUnit", getCellSizeUnit()); //$NON-NLS-1$
		
		Map rowComparisonDetails = getComparisonDetails(0);
		if (rowComparisonDetails != null) {
			// splitLevelName yields dimension and level, e.g. "Date/Year" gives parts[0] "Date"
			// and parts[1] "Year".
			String[] parts = CubeUtil.splitLevelName((String) rowComparisonDetails.get("levelName"));
			metadata.put("comparisonOnRow", true);
			metadata.put("rowCompareFullName", rowComparisonDetails.get("levelName"));
			metadata.put("rowCompareDimName", parts[0]);
			metadata.put("rowCompareLevelName", parts[1]);
		}
		Map columnComparisonDetails = getComparisonDetails(1);
		if (columnComparisonDetails != null) {
			String[] parts = CubeUtil.splitLevelName((String) columnComparisonDetails.get("levelName"));
			metadata.put("comparisonOnColumn", true);
			metadata.put("colCompareFullName", columnComparisonDetails.get("levelName"));
			metadata.put("colCompareDimName", parts[0]);
			metadata.put("colCompareLevelName", parts[1]);
		}
		crosstab.setMetadata(metadata.toString());
		return crosstab;
	}

	@Override
	public int getMaxDrillSize() {
		// The per-crosstab property overrides the context default. A non-numeric value throws
		// NumberFormatException.
		int maxDrillSize;
		Object v_maxDrillSize = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty("__DA_MAX_DRILL_SIZE");
		if (v_maxDrillSize != null && !v_maxDrillSize.toString().isEmpty()) {
			maxDrillSize = Integer.parseInt(v_maxDrillSize.toString());
		} else {
			maxDrillSize = DAThreadLocal.getContext().getMaxDrillSize();
		}
		return maxDrillSize;
	}
	
	public double getCellSize() {
		// Defaults are 120 and "px" when the property is absent or empty. A non-numeric size
		// throws NumberFormatException.
		double cellSize = 120;
		Object v_cellSize = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty("__DA_CELL_SIZE");
		if (v_cellSize != null && !v_cellSize.toString().isEmpty()) {
			cellSize = Double.parseDouble(v_cellSize.toString());
		}
		return cellSize;
	}

	public String getCellSizeUnit() {
		String cellSizeUnit = "px";
		Object v_cellSizeUnit = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty("__DA_CELL_SIZE_UNIT");
		if (v_cellSizeUnit != null && !v_cellSizeUnit.toString().isEmpty()) {
			cellSizeUnit = v_cellSizeUnit.toString();
		}
		return cellSizeUnit;
	}

	@Override
	public String getMeasureDirection() {
		return this.crosstabHandle.getMeasureDirection();
	}

	@Override
	public String getEmptyCellValue() {
		return this.crosstabHandle.getEmptyCellValue();
	}

	@Override
	public String getMirrorStartingLevel(int axisType)
			throws DAExecutionException {
		CrosstabViewHandle viewHandle = getCrosstabView(axisType);
		if (viewHandle != null) {
			return (String) viewHandle.getModelHandle().getProperty(
					"mirrorStartingLevel");
		}
		return null;
	}

	@Override
	public void setEmptyCellValue(String emptyCellValue,
			List<IDADataItem> dataItems, boolean forceRedo)
			throws DAExecutionException {
		try {
			boolean changed = false;
			// Blank or whitespace-only text is treated like null and clears the empty cell value.
			if (emptyCellValue != null && emptyCellValue.trim().length() <= 0) {
				emptyCellValue = null;
			}
			String old = getEmptyCellValue();
			if (emptyCellValue == null) {
				if (old != null) {
					crosstabHandle.setEmptyCellValue(null);
					changed = true;
				}
			} else if (!emptyCellValue.equals(old)) {
				crosstabHandle.setEmptyCellValue(emptyCellValue);
				changed = true;
			}
			// Map rules are rewritten only when the value really changed, unless forceRedo is set.
			// A null or empty item list means every measure data item. The old rule is removed
			// before the new one is applied, so repeated calls do not stack rules. When the value
			// was cleared, null is passed on.
			if (changed || forceRedo) {
				if (dataItems == null || dataItems.size() <= 0) {
					dataItems = getAllMeasureDataItems();
				}
				for (IDADataItem dataItem : dataItems) {
					dataItem.removeEmptyCellValueMapRule();
					dataItem.applyEmptyCellValueMapRule(emptyCellValue);
				}
			}
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void setMirrorStartingLevel(int axisType, String levelName)
			throws DAExecutionException {
		CrosstabViewHandle viewHandle = getCrosstabView(axisType);
		if (viewHandle != null) {
			try {
				// A null level name, or one with no matching level view, clears the mirrored
				// starting level. Nothing happens when the axis has no view.
				if (levelName != null) {
					IDALevelView levelView = getRequiredLevelView(levelName);
					if (levelView != null) {
						viewHandle.setMirroredStartingLevel(levelView
								.getCubeLevel());
						return;
					}
				}
				viewHandle.setMirroredStartingLevel(null);
			} catch (SemanticException e) {
				throw new DAExecutionException(e);
			}
		}
	}

	public boolean isHeaderAxisType(int axisType) {
		String measureDirection = getMeasureDirection();
		// Vertical measures are headed on the row axis, horizontal on the column axis.
		return axisType == (measureDirection.equals("vertical") ? 0
				: 1);
	}

	@Override
	public boolean isUseDefaultHyperlink() {
		// A stored user property overrides the in-memory flag and also refreshes it. Without the
		// property the field's value, true by default, is returned.
		if (designElementHandle
				.getUserPropertyDefnHandle("__DA_USE_DEFAULT_HYPERLINK") != null) {
			Object prop = designElementHandle
					.getProperty("__DA_USE_DEFAULT_HYPERLINK");
			if (prop != null && prop instanceof Boolean) {
				useDefaultHyperlink = (Boolean) prop;
			}
		}
		return useDefaultHyperlink;
	}

	@Override
	public void setUseDefaultHyperlink(boolean useDefaultHyperlink) {
		// The field is set before the property is created, because creation writes the current
		// field value only when the property is first defined. The explicit set below covers the
		// case where it already existed.
		this.useDefaultHyperlink = useDefaultHyperlink;
		createUseDefaultHyperlinkProperty();
		try {
			designElementHandle.setBooleanProperty(
					"__DA_USE_DEFAULT_HYPERLINK", useDefaultHyperlink);
		} catch (SemanticException e) {
		}
		DACrosstabUpdateListener listener = (DACrosstabUpdateListener) CrosstabUtil
				.getCrosstabUpdateListener();
		// The listener is shared by all crosstabs, so this change applies to every crosstab it
		// serves.
		if (listener != null) {
			listener.setUseDefaultHyperlink(useDefaultHyperlink);
		}
	}

	private DimensionViewList getDimensionViewList(int axisType)
			throws DAExecutionException {
		int dimensionViewCount = crosstabHandle.getDimensionCount(axisType);
		DimensionViewList dimensionViewList = new DimensionViewList(
				new DimensionView[dimensionViewCount]);
		for (int i = 0; i < dimensionViewCount; i++) {
			DimensionViewHandle dimensionViewHandle = crosstabHandle
					.getDimension(axisType, i);
			DADimensionView daDimensionView = new DADimensionView(designHandle,
					dimensionViewHandle);
			DimensionView dimensionView = daDimensionView.getView();
			dimensionViewList.setDimensionView(i, dimensionView);
		}
		return dimensionViewList;
	}

	private MeasureViewList getMeasureViewList() throws DAExecutionException {
		int measureViewCount = crosstabHandle.getMeasureCount();
		// The inner-most level views and available bindings are looked up once and shared by every
		// measure view.
		DALevelView rowInnerMostLevelView = getInnerMostLevelView(0);
		DALevelView columnInnerMostLevelView = getInnerMostLevelView(1);
		List availableBindings = getAvailableBindings();
		MeasureViewList measureViewList = new MeasureViewList(
				new MeasureView[measureViewCount]);
		for (int i = 0; i < measureViewCount; i++) {
			MeasureViewHandle measureViewHandle = crosstabHandle
					.getMeasure(i);
			DAMeasureView daMeasureView = new DAMeasureView(designHandle,
					measureViewHandle);
			MeasureView measureView = daMeasureView.getView(
					rowInnerMostLevelView, columnInnerMostLevelView,
					availableBindings);
			measureViewList.setMeasureView(i, measureView);
		}
		return measureViewList;
	}

	@Override
	public void switchMeasureDirection() throws DAExecutionException {
		int count = getMeasureCount();
		// Error 43 is raised when there are no measures to switch.
		if (count <= 0) {
			throw new DAExecutionException(43, null);
		}
		try {
			String old = getMeasureDirection();
			// A null direction counts as horizontal and becomes vertical. Any other unrecognised
			// value is left unchanged.
			if (old == null
					|| "horizontal".equalsIgnoreCase(old)) {
				crosstabHandle
						.setMeasureDirection("vertical");
			} else if ("vertical".equalsIgnoreCase(old)) {
				crosstabHandle
						.setMeasureDirection("horizontal");
			}
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void setMeasureDirection(String measureDirection)
			throws DAExecutionException {
		int count = getMeasureCount();
		// Unlike switchMeasureDirection, this silently does nothing when there are no measures or
		// the direction is null.
		if (count <= 0 || measureDirection == null) {
			return;
		}
		try {
			// Need to save the level header configuration before switching.
			Map levelHeaderStates = DACrosstabUtil
					.getLevelHeaderCells(crosstabHandle, true);

			if ("horizontal"
					.equalsIgnoreCase(measureDirection)) {
				crosstabHandle.setMeasureDirection("horizontal");
			} else if ("vertical"
					.equalsIgnoreCase(measureDirection)) {
				crosstabHandle.setMeasureDirection("vertical");
			}
			DACrosstabUtil.synchronizeLevelHeader(crosstabHandle,
					levelHeaderStates);
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void setPageBreakOptions(int rowInterval, int columnInterval)
			throws DAExecutionException {
		// Clearing first means a non-positive interval removes any earlier break on that axis. The
		// enable flag ends up true only if at least one interval is positive.
		clearPageBreakOptions();
		if (rowInterval > 0) {
			try {
				crosstabHandle.setRowPageBreakInterval(rowInterval);
				setPageBreakUserProperty(true);
			} catch (SemanticException e) {
				throw new DAExecutionException(e);
			}
		}
		if (columnInterval > 0) {
			try {
				crosstabHandle.setColumnPageBreakInterval(columnInterval);
				setPageBreakUserProperty(true);
			} catch (SemanticException e) {
				throw new DAExecutionException(e);
			}
		}

	}

	@Override
	public void clearPageBreakOptions() throws DAExecutionException {
		try {
			designElementHandle
					.clearProperty("rowPageBreakInterval");
			designElementHandle
					.clearProperty("columnPageBreakInterval");
			setPageBreakUserProperty(false);
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	/**
	 * The user property is defined on demand. Failures to define or set it are dropped, so a page
	 * break change still goes through.
	 */
	private void setPageBreakUserProperty(boolean isEnable) {
		try {
			if (designElementHandle
					.getUserPropertyDefnHandle("__DA_ENABLE_PAGEBREAK") == null) {
				createUserPropertyDefn("__DA_ENABLE_PAGEBREAK",
						new BooleanPropertyType());
			}

			designElementHandle.setBooleanProperty("__DA_ENABLE_PAGEBREAK",
					isEnable);
		} catch (DAExecutionException e) {
		} catch (SemanticException e) {
		}

	}

	private void setAllowGridUserProperty(boolean isAllow) {
		try {
			if (designElementHandle
					.getUserPropertyDefnHandle("__DA_ALLOW_GRID") == null) {
				createUserPropertyDefn("__DA_ALLOW_GRID",
						new BooleanPropertyType());
			}

			designElementHandle.setBooleanProperty("__DA_ALLOW_GRID",
					isAllow);
		} catch (DAExecutionException e) {
		} catch (SemanticException e) {
		}

	}

	@Override
	public int getPageBreakRowInterval() {
		return crosstabHandle.getRowPageBreakInterval();
	}

	@Override
	public int getPageBreakColumnInterval() {
		return crosstabHandle.getColumnPageBreakInterval();
	}

	@Override
	public void setTotalsDisplayOptions(String grandTotals,
			String subtotalsLocation) throws DAExecutionException {
		if (grandTotals != null) {
			String location = null;
			boolean update = false;
			// Only "before" and "after" are accepted, in any case. Other values change nothing and
			// are not stored. The stored option is lower-cased.
			if (grandTotals.equalsIgnoreCase("before")) {
				location = "before";
				update = true;
			} else if (grandTotals.equalsIgnoreCase("after")) {
				location = "after";
				update = true;
			}
			if (update) {
				try {
					// The grand total location is applied to both axes; an axis without a view is
					// skipped.
					CrosstabViewHandle rowViewHandle = getCrosstabView(0);
					if (rowViewHandle != null) {
						rowViewHandle.setGrandTotalLocation(location);
					}
					CrosstabViewHandle columnViewHandle = getCrosstabView(1);
					if (columnViewHandle != null) {
						columnViewHandle.setGrandTotalLocation(location);
					}
				} catch (SemanticException e) {
					throw new DAExecutionException(e);
				}
				setStrUserProperty("__DA_GRANDTOTALS_DISPLAY_OPTION",
						grandTotals.toLowerCase());
			}
		}

		if (subtotalsLocation != null) {
			String location = null;
			boolean update = false;
			if (subtotalsLocation.equalsIgnoreCase("before")) {
				location = "before";
				update = true;
			} else if (subtotalsLocation.equalsIgnoreCase("after")) {
				location = "after";
				update = true;
			}
			if (update) {
				// Every level view on the row axis, then the column axis, gets the same subtotal
				// header location. The first failure stops the loop with the earlier levels
				// already changed.
				List<LevelViewHandle> levelViewHandles = getLevelViewHandles(0);
				levelViewHandles
						.addAll(getLevelViewHandles(1));
				for (LevelViewHandle levelViewHandle : levelViewHandles) {
					try {
						levelViewHandle.setAggregationHeaderLocation(location);
					} catch (SemanticException e) {
						throw new DAExecutionException(e);
					}
				}
				setStrUserProperty("__DA_SUBTOTALS_DISPLAY_OPTION",
						subtotalsLocation.toLowerCase());
			}
		}
	}

	private void setStrUserProperty(String propName, String value)
			throws DAExecutionException {

		// The string user property is defined on first use so the set below has a definition to
		// write to.
		if (designElementHandle.getUserPropertyDefnHandle(propName) == null) {
			createUserPropertyDefn(propName, new StringPropertyType());
		}

		try {
			designElementHandle.setStringProperty(propName, value);
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void setBooleanUserProperty(String propName, boolean value)
			throws DAExecutionException {
		if (designElementHandle.getUserPropertyDefnHandle(propName) == null) {
			createUserPropertyDefn(propName, new BooleanPropertyType());
		}

		try {
			designElementHandle.setBooleanProperty(propName, value);
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	@Override
	public String getGrandTotalsDisplayOption() {
		return getStrUserPropertyValue("__DA_GRANDTOTALS_DISPLAY_OPTION");
	}

	@Override
	public String getGrandTotalsLocation(int axisType) {
		String location = null;
		try {
			// Returns null when the axis has no view or the view lookup fails.
			CrosstabViewHandle viewHandle = getCrosstabView(axisType);
			if (viewHandle != null) {
				location = viewHandle.getGrandTotalLocation();
			}
		} catch (DAExecutionException e) {
		}
		return location;
	}

	/**
	 * Returns the first non-null level location on the axis, or null when no level has one or the
	 * axis has no levels.
	 */
	private String getFirstSubTotalsLocation(int axisType) {
		String location = null;
		List<LevelViewHandle> levelViewHandles = getLevelViewHandles(axisType);
		for (LevelViewHandle levelViewHandle : levelViewHandles) {
			location = levelViewHandle.getAggregationHeaderLocation();
			if (location != null) {
				break;
			}
		}
		return location;
	}

	@Override
	public String getSubtotalsDisplayOption() {
		return getStrUserPropertyValue("__DA_SUBTOTALS_DISPLAY_OPTION");
	}

}
