/*
 * Wraps a BIRT crosstab report item so callers can read it as schema objects (a Crosstab with
 * dimension and measure view lists plus a JSON metadata string) and can edit it: add, delete,
 * pivot and reorder dimensions and measures, drill, add totals, compare two conditions on a level,
 * and extract cube data. Most editing methods follow one order. First they capture the state a
 * BIRT change would lose: level header cells, the measure-to-binding map, and the kind of each
 * grand total binding. Then they change crosstabHandle. Last, they rebuild computed-measure
 * bindings, total bindings and level headers from that capture. The cube, the chart list and the
 * expression parser factory are cached lazily in fields, while measure binding maps are cached in
 * the context returned by DAThreadLocal.getContext(). Settings that BIRT has no property for,
 * including every "__DA_<axis>_..." comparison key, are kept as user properties on the element.
 */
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
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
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
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.helper.DADrillHelper;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.LevelAttribute;
import com.obvivio.schemas.LevelAttributeList;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.MemberValueHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import com.obvivio.da.datatype.DACachedMeasureData;
import com.obvivio.da.datatype.FormatConverter;
import com.obvivio.da.model.IDAColumnBinding;
import com.obvivio.da.model.chart.impl.util.DAChartUtil;
import com.obvivio.da.model.crosstab.IDAMeasureView;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADataItem;
import com.obvivio.schemas.MeasureGroup;
import java.util.Arrays;
import java.util.HashMap;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.model.api.elements.structures.FormatValue;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.datatype.DABoundDataColumn;
import com.obvivio.da.datatype.DACalculationInfo;
import com.obvivio.da.model.data.IDALinkedDataModel;
import com.obvivio.da.model.impl.DADesignElement;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.Format;
import java.util.HashSet;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.metadata.PropertyValueException;
import com.obvivio.da.resource.DAMessages;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.CrosstabComparisonCondition;
import com.obvivio.schemas.CrosstabComparisonValue;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.BRDExpression;
import com.obvivio.schemas.BoundDataColumn;
import com.obvivio.schemas.BoundDataColumnList;
import java.util.LinkedList;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.impl.AggregationMethodNode;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.helper.DADataExtractionHelper;
import com.obvivio.da.model.crosstab.IDACrosstabCell;
import com.obvivio.reportapi.engine.SortCriteria;
import java.util.Collections;
import java.util.Comparator;
import com.obvivio.da.model.crosstab.IDAAggregationCell;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.schemas.CalculationTypeInfo;
import com.obvivio.schemas.CalculationTypeList;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import java.util.Collection;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;

/**
 * Data Analytics Crosstab model.
 * <p>
 * Common APIs for crosstab and measure group.
 * Description: crosstab report entity
 * Crosstab that compares two conditions on one level of an axis. The axis grand total is turned
 * into per-measure totals for each condition and their difference. Settings are kept as
 * "__DA_<axis>_..." user properties so they can be read back.
 * Crosstab model over a BIRT crosstab report item. Axis type 0 is the row axis and 1 is the column
 * axis; any value other than 0 is treated as the column axis when a comparison filter is created.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DACrosstab extends DACrosstabItem implements IDACrosstab,
		IDAConstants {

	/**
	 * Crosstab report item.
	 * The crosstab handle <em>cache</em>, to avoid re-locating crosstab handle,
	 * which is the root of any data access.
	 */
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;

	/**
	 * Cube used by the crosstab.
	 * The cube handle cache
	 */
	// Model DACube Instance
	private DACube cube = null;

	// Created on the first call to getBirtExpressionParser, using the locale of the current
	// thread's context at that moment. It is then kept for the life of this object, so a later
	// change of context locale does not change the parser factory used by this crosstab.
	private BirtExpressionParserFactory birtExpressionParserFactory = null;

	// Chart items found inside the crosstab by checkCharts. The list is filled once by the
	// constructor. removeUnusedColumnBindings sets it back to null and looks it up again, so its
	// binding checks also see charts added since construction.
	private List<ExtendedItemHandle> charts = null;

	// Local copy of the use-default-hyperlink flag. It starts true. isUseDefaultHyperlink
	// refreshes it from the user property whenever that property is defined, and the value is
	// handed to the shared update listener.
	private boolean useDefaultHyperlink = true;

	// Plain flag that starts true and is read and written only through isNeedCheckLevelView and
	// setNeedCheckLevelView.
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
		// The superclass receives the same handle. crosstabHandle is also kept in this class
		// because most methods call CrosstabReportItemHandle methods on it directly, without
		// casting the superclass's report item.
		super(handle, crosstabHandle);
		this.crosstabHandle = crosstabHandle;
		// CrosstabUtil exposes the update listener through static getter and setter calls, so one
		// listener is shared. It is installed only when none is set yet: the first DACrosstab
		// built keeps its listener, and later instances, whatever their design handle, do not
		// replace it.
		if (CrosstabUtil.getCrosstabUpdateListener() == null) {
			// useDefaultHyperlink still holds its initial true here, because field initializers
			// have run but no stored property has been read yet.
			DACrosstabUpdateListener listener = new DACrosstabUpdateListener(
					handle, this, useDefaultHyperlink);
			CrosstabUtil.setCrosstabUpdateListener(listener);
		}
		// Charts are collected before the delete listener is created, because
		// createDeleteChartListener receives the charts list that checkCharts fills.
		checkCharts();
		DACrosstabUtil.createDeleteChartListener(charts, crosstabHandle);
	}

	/**
	 * Create a define hyperlink yes or no property.
	 */
	private void createUseDefaultHyperlinkProperty() {
		// Defines the boolean user property and writes the current field value, but only the first
		// time. When the definition already exists, nothing is written here. Any
		// DAExecutionException or SemanticException is caught and ignored, so callers never see an
		// error from this helper.
		try {
			// Check to see if the property is already there.
			if (designElementHandle
					.getUserPropertyDefnHandle(PROPERTY_NAME_USE_DEFAULT_HYPERLINK) == null) {
				createUserPropertyDefn(PROPERTY_NAME_USE_DEFAULT_HYPERLINK,
						new BooleanPropertyType());
				designElementHandle.setBooleanProperty(
						PROPERTY_NAME_USE_DEFAULT_HYPERLINK, useDefaultHyperlink);
			}
		} catch (DAExecutionException e) {
		} catch (SemanticException e) {
		}
	}

	@Override
	public DACube getCube() throws DAExecutionException {
		// The cube is resolved once and cached in the cube field. A crosstab with a named cube
		// uses that cube. Otherwise a linked data model attached to the element is wrapped in a
		// new LinkedDataModelCubeHandle. When neither exists, null is returned and nothing is
		// cached, so the lookup runs again on every call.
		if (cube == null) {
			// If a cube has been defined by cubeName, use it. Otherwise, use
			// the linked data model cube.
			CubeHandle cubeHandle = crosstabHandle.getCube();
			if (cubeHandle == null) {
				LinkedDataModelHandle linkedDataModel = LinkedDataModelHandle
						.getLinkedDataModel((ReportItemHandle) designElementHandle);
				if (linkedDataModel != null) {
					try {
						cubeHandle = LinkedDataModelCubeHandle.newLinkedDataModelCubeHandle(
								designElementHandle.getElementFactory(), linkedDataModel);
					} catch (SemanticException e) {
						// Building the linked data model cube handle can fail with a
						// SemanticException. It is wrapped so that callers only handle
						// DAExecutionException.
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
		// Builds the schema Crosstab from the live design in a fixed order: id, measure direction,
		// empty cell text, cube name, measure header flag and hyperlink flag; then page breaks,
		// the optional cube info, calculation types, both axes, measures, grand total cell iids,
		// total display options, and finally a JSON metadata string.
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
		// Page breaking counts as enabled when either interval is positive, and only positive
		// intervals are copied. Example: a row interval of 20 and a column interval of 0 give
		// enablePageBreak TRUE, rowInterval 20 and no column interval set.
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
		// The cube description is loaded only on request. When getCube returns null, no cube info
		// is written even if includeCube is true.
		if (includeCube) {
			IDACube cube = getCube();
			if (cube != null) {
				crosstab.setCube(cube.getCubeInfo());
			}
		}
		// Axis type 0 is the row axis, 1 is the column axis.
		crosstab.setCalculationTypes(getCalculationTypes());
		crosstab.setRows(getDimensionViewList(ICrosstabConstants.ROW_AXIS_TYPE));
		// The mirror starting level is read from the view model's mirrorStartingLevel property. It
		// is set only when the axis has a view and the property holds a value.
		String rowStartingLevel = getMirrorStartingLevel(ICrosstabConstants.ROW_AXIS_TYPE);
		if (rowStartingLevel != null) {
			crosstab.setRowMirrorStartingLevel(rowStartingLevel);
		}
		crosstab.setColumns(getDimensionViewList(ICrosstabConstants.COLUMN_AXIS_TYPE));
		String columnStartingLevel = getMirrorStartingLevel(ICrosstabConstants.COLUMN_AXIS_TYPE);
		if (columnStartingLevel != null) {
			crosstab.setColumnMirrorStartingLevel(columnStartingLevel);
		}
		crosstab.setMeasures(getMeasureViewList());
		// Grand total header cells are optional, so their iids are written only for an axis that
		// has a grand total.
		DACrosstabCell rowAxisGrandTotal = getGrandTotalHeaderCell(ICrosstabConstants.ROW_AXIS_TYPE);
		if (rowAxisGrandTotal != null) {
			crosstab.setRowGrandTotalCellIid(rowAxisGrandTotal.getIid());
		}
		DACrosstabCell columnAxisGrandTotal = getGrandTotalHeaderCell(ICrosstabConstants.COLUMN_AXIS_TYPE);
		if (columnAxisGrandTotal != null) {
			crosstab.setColumnGrandTotalCellIid(columnAxisGrandTotal.getIid());
		}
		// The grand total display value falls back in this order: the row view's grand total
		// location, the column view's location, then the stored grand totals display user
		// property. The first non-null value wins. When all three are null, the field is left
		// unset.
		String grandTotalsDisplay = getGrandTotalsLocation(ICrosstabConstants.ROW_AXIS_TYPE);
		if (grandTotalsDisplay == null) {
			grandTotalsDisplay = getGrandTotalsLocation(ICrosstabConstants.COLUMN_AXIS_TYPE);
		}
		if (grandTotalsDisplay == null) {
			grandTotalsDisplay = getGrandTotalsDisplayOption();
		}
		if (grandTotalsDisplay != null) {
			crosstab.setGrandTotalsDisplay(grandTotalsDisplay);
		}
		// The subtotal display value is the first aggregation header location found on the row
		// axis levels, then on the column axis levels, then the stored subtotals user property.
		String subTotalsDisplay = getFirstSubTotalsLocation(ICrosstabConstants.ROW_AXIS_TYPE);
		if (subTotalsDisplay == null) {
			subTotalsDisplay = getFirstSubTotalsLocation(ICrosstabConstants.COLUMN_AXIS_TYPE);
		}
		if (subTotalsDisplay == null) {
			subTotalsDisplay = getSubtotalsDisplayOption();
		}
		if (subTotalsDisplay != null) {
			crosstab.setSubtotalsDisplay(subTotalsDisplay);
		}
		// Set metadata
		JSONObject metadata = new JSONObject();
		// Metadata is a JSON object serialized to a string, so these flags need no schema fields.
		// The keys written here are the names that readers of Crosstab.metadata look up.
		metadata.put(
				"hasRowLevelHeader", DACrosstabUtil.hasLevelHeader(getReportItem(), ICrosstabConstants.ROW_AXIS_TYPE)); //$NON-NLS-1$
		metadata.put(
				"hasColumnLevelHeader", DACrosstabUtil.hasLevelHeader(getReportItem(), ICrosstabConstants.COLUMN_AXIS_TYPE)); //$NON-NLS-1$
		metadata.put(
				"hasOneLevelHeader", DACrosstabUtil.hasOneLevelHeader(getReportItem())); //$NON-NLS-1$

		// A level header cell iid array is added only when the axis has at least one such cell. An
		// empty list leaves the key out rather than writing an empty array.
		List rowLevelHeaderCellIids = DACrosstabUtil.getLevelHeaderCellIids(getReportItem(),
				ICrosstabConstants.ROW_AXIS_TYPE);
		if (rowLevelHeaderCellIids.size() > 0) {
			JSONArray rowLevelHeaderCellIidArray = new JSONArray();
			for (Object rowLevelHeaderCellIid : rowLevelHeaderCellIids) {
				rowLevelHeaderCellIidArray.add(rowLevelHeaderCellIid);
			}
			metadata.put("rowLevelHeaderCellIids", rowLevelHeaderCellIidArray); //$NON-NLS-1$
		}
		List columnLevelHeaderCellIids = DACrosstabUtil.getLevelHeaderCellIids(getReportItem(),
				ICrosstabConstants.COLUMN_AXIS_TYPE);
		if (columnLevelHeaderCellIids.size() > 0) {
			JSONArray columnLevelHeaderCellIidArray = new JSONArray();
			for (Object columnLevelHeaderCellIid : columnLevelHeaderCellIids) {
				columnLevelHeaderCellIidArray.add(columnLevelHeaderCellIid);
			}
			metadata.put("columnLevelHeaderCellIids", columnLevelHeaderCellIidArray); //$NON-NLS-1$
		}
		// Drill size and cell size come from crosstab properties, with fallbacks described in
		// getMaxDrillSize, getCellSize and getCellSizeUnit.
		metadata.put("maxDrillSize", getMaxDrillSize()); //$NON-NLS-1$
		metadata.put("cellSize", getCellSize()); //$NON-NLS-1$
		metadata.put("cellSizeUnit", getCellSizeUnit()); //$NON-NLS-1$
		
		// A comparison stored on an axis is reported through the __DA_ properties read by
		// getComparisonDetails. CubeUtil.splitLevelName splits the full level name into the
		// dimension part at index 0 and the level part at index 1. Both parts are added beside the
		// full name.
		Map<String, String> rowComparisonDetails = getComparisonDetails(ICrosstabConstants.ROW_AXIS_TYPE);
		if (rowComparisonDetails != null) {
			String[] parts = CubeUtil.splitLevelName(rowComparisonDetails.get("levelName"));
			metadata.put("comparisonOnRow", true);
			metadata.put("rowCompareFullName", rowComparisonDetails.get("levelName"));
			metadata.put("rowCompareDimName", parts[0]);
			metadata.put("rowCompareLevelName", parts[1]);
		}
		Map<String, String> columnComparisonDetails = getComparisonDetails(ICrosstabConstants.COLUMN_AXIS_TYPE);
		if (columnComparisonDetails != null) {
			String[] parts = CubeUtil.splitLevelName(columnComparisonDetails.get("levelName"));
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
		// A non-empty crosstab property overrides the context default, and its text must parse as
		// an int. Example: "25" gives 25, while non-numeric text makes Integer.parseInt throw
		// NumberFormatException. A null or empty property falls back to the max drill size of the
		// current thread's context.
		int maxDrillSize;
		Object v_maxDrillSize = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty(PROPERTY_NAME_MAX_DRILL_SIZE);
		if (v_maxDrillSize != null && !v_maxDrillSize.toString().isEmpty()) {
			maxDrillSize = Integer.parseInt(v_maxDrillSize.toString());
		} else {
			maxDrillSize = DAThreadLocal.getContext().getMaxDrillSize();
		}
		return maxDrillSize;
	}
	
	public double getCellSize() {
		// Starts from DEFAULT_CELL_SIZE and is replaced only by a non-empty property value, which
		// must parse as a double. Example: "1.5" gives 1.5.
		double cellSize = DEFAULT_CELL_SIZE;
		Object v_cellSize = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty(PROPERTY_NAME_CELL_SIZE);
		if (v_cellSize != null && !v_cellSize.toString().isEmpty()) {
			cellSize = Double.parseDouble(v_cellSize.toString());
		}
		return cellSize;
	}

	public String getCellSizeUnit() {
		// Returns the stored unit text unchanged when it is non-empty, otherwise
		// DEFAULT_CELL_SIZE_UNIT. The text is not checked against the units BIRT accepts.
		String cellSizeUnit = DEFAULT_CELL_SIZE_UNIT;
		Object v_cellSizeUnit = this.getCrosstabHandle().getCrosstabHandle()
				.getProperty(PROPERTY_NAME_CELL_SIZE_UNIT);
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
		// Returns null when the axis has no crosstab view yet. Otherwise it returns the property
		// value, which may itself be null.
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
			// Records whether the stored value really changed, so the data item map rules are
			// rebuilt only when it did or when forceRedo asks for it.
			boolean changed = false;
			// Whitespace-only text means clearing the value: "  " becomes null, and a previously
			// set value is then removed from the crosstab.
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
			if (changed || forceRedo) {
				// When no items are given, the rules are rebuilt on every data item of every
				// measure cell and aggregation cell, as collected by getAllMeasureDataItems.
				if (dataItems == null || dataItems.size() <= 0) {
					dataItems = getAllMeasureDataItems();
				}
				for (IDADataItem dataItem : dataItems) {
					// The old map rule is removed before the new one is applied, so a data item
					// never carries two empty-cell rules. When emptyCellValue is null, the apply
					// call receives null.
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
		// Nothing happens when the axis has no view. A non-null level name must name a level on
		// the crosstab, because getRequiredLevelView throws otherwise; that level's cube level
		// becomes the mirrored starting level. A null name clears the setting.
		CrosstabViewHandle viewHandle = getCrosstabView(axisType);
		if (viewHandle != null) {
			try {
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
		// The header axis is the axis the measures run along: with direction "vertical" it is axis
		// 0, otherwise axis 1. Example: direction "horizontal" with axisType 1 gives true. The
		// stored direction must be non-null, because equals is called on it.
		String measureDirection = getMeasureDirection();
		// Vertical measures are headed on the row axis, horizontal on the column axis.
		return axisType == (measureDirection.equals("vertical") ? ICrosstabConstants.ROW_AXIS_TYPE
				: ICrosstabConstants.COLUMN_AXIS_TYPE);
	}

	@Override
	public boolean isUseDefaultHyperlink() {
		// The stored property wins over the field only when its definition exists and its value is
		// a Boolean. The field is then overwritten, so later reads without the property return the
		// last value seen.
		if (designElementHandle
				.getUserPropertyDefnHandle(PROPERTY_NAME_USE_DEFAULT_HYPERLINK) != null) {
			Object prop = designElementHandle
					.getProperty(PROPERTY_NAME_USE_DEFAULT_HYPERLINK);
			if (prop != null && prop instanceof Boolean) {
				useDefaultHyperlink = (Boolean) prop;
			}
		}
		return useDefaultHyperlink;
	}

	@Override
	public void setUseDefaultHyperlink(boolean useDefaultHyperlink) {
		// The field is set first because createUseDefaultHyperlinkProperty writes the field's
		// value when it defines the property.
		this.useDefaultHyperlink = useDefaultHyperlink;
		createUseDefaultHyperlinkProperty();
		try {
			// The property is written again in every case, because
			// createUseDefaultHyperlinkProperty writes nothing when the definition already exists.
			// A SemanticException here is ignored.
			designElementHandle.setBooleanProperty(
					PROPERTY_NAME_USE_DEFAULT_HYPERLINK, useDefaultHyperlink);
		} catch (SemanticException e) {
		}
		// The shared update listener is told as well, so crosstab updates use the new flag. The
		// cast expects the installed listener to be a DACrosstabUpdateListener.
		DACrosstabUpdateListener listener = (DACrosstabUpdateListener) CrosstabUtil
				.getCrosstabUpdateListener();
		if (listener != null) {
			listener.setUseDefaultHyperlink(useDefaultHyperlink);
		}
	}

	private DimensionViewList getDimensionViewList(int axisType)
			throws DAExecutionException {
		// Sizes the list to the axis dimension count and fills each slot, in axis order, with the
		// view produced by DADimensionView.getView. An axis with no dimensions yields an empty
		// array.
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
		// The innermost level views of both axes and the available bindings are fetched once and
		// shared by every measure's getView call, rather than fetched for each measure.
		int measureViewCount = crosstabHandle.getMeasureCount();
		DALevelView rowInnerMostLevelView = getInnerMostLevelView(ICrosstabConstants.ROW_AXIS_TYPE);
		DALevelView columnInnerMostLevelView = getInnerMostLevelView(ICrosstabConstants.COLUMN_AXIS_TYPE);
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
		// A crosstab without measures has no direction to switch, so the call is rejected with
		// EXCEPTION_NO_CROSSTAB_MEASURE_VIEWS.
		if (count <= 0) {
			throw new DAExecutionException(EXCEPTION_NO_CROSSTAB_MEASURE_VIEWS, null);
		}
		try {
			String old = getMeasureDirection();
			// Null or horizontal becomes vertical, and vertical becomes horizontal, ignoring case.
			// Any other stored value is left as it is.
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
		// Unlike switchMeasureDirection, having no measures or a null direction returns quietly
		// instead of failing.
		if (count <= 0 || measureDirection == null) {
			return;
		}
		try {
			// Need to save the level header configuration before switching.
			Map levelHeaderStates = DACrosstabUtil
					.getLevelHeaderCells(crosstabHandle, true);

			// Only "horizontal" and "vertical", in any case, change the direction. Other text
			// leaves the direction alone, but the captured level header cells are still written
			// back afterwards.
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
		// Both intervals are cleared first, so an interval of zero or less leaves that axis
		// without page breaks. Example: (0, 5) clears rows, sets a column interval of 5, and
		// leaves the enable flag true.
		clearPageBreakOptions();
		if (rowInterval > 0) {
			try {
				crosstabHandle.setRowPageBreakInterval(rowInterval);
				// The enable flag is set true after each positive interval. clearPageBreakOptions
				// has already stored it as false.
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
			// Clears the two BIRT interval properties by name, then records the enable flag as
			// false.
			designElementHandle
					.clearProperty("rowPageBreakInterval");
			designElementHandle
					.clearProperty("columnPageBreakInterval");
			setPageBreakUserProperty(false);
		} catch (SemanticException e) {
			throw new DAExecutionException(e);
		}
	}

	private void setPageBreakUserProperty(boolean isEnable) {
		// Defines the boolean property on first use and then always writes the value. Both steps
		// swallow their exceptions, so a failure leaves the flag as it was without telling the
		// caller.
		try {
			if (designElementHandle
					.getUserPropertyDefnHandle(PROPERTY_NAME_ENABLE_PAGEBREAK) == null) {
				createUserPropertyDefn(PROPERTY_NAME_ENABLE_PAGEBREAK,
						new BooleanPropertyType());
			}

			designElementHandle.setBooleanProperty(PROPERTY_NAME_ENABLE_PAGEBREAK,
					isEnable);
		} catch (DAExecutionException e) {
		} catch (SemanticException e) {
		}

	}

	private void setAllowGridUserProperty(boolean isAllow) {
		// Same pattern as setPageBreakUserProperty, for the allow-grid flag. addComparison sets it
		// true before grids are built into the total and header cells.
		try {
			if (designElementHandle
					.getUserPropertyDefnHandle(PROPERTY_NAME_ALLOW_GRID) == null) {
				createUserPropertyDefn(PROPERTY_NAME_ALLOW_GRID,
						new BooleanPropertyType());
			}

			designElementHandle.setBooleanProperty(PROPERTY_NAME_ALLOW_GRID,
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
		// A null argument leaves that kind of total alone. Matching against the before and after
		// constants ignores case, and the constant itself is what BIRT receives, so "BEFORE" sets
		// DISPLAY_OPTION_BEFORE. Any other text changes nothing.
		if (grandTotals != null) {
			String location = null;
			boolean update = false;
			if (grandTotals.equalsIgnoreCase(DISPLAY_OPTION_BEFORE)) {
				location = DISPLAY_OPTION_BEFORE;
				update = true;
			} else if (grandTotals.equalsIgnoreCase(DISPLAY_OPTION_AFTER)) {
				location = DISPLAY_OPTION_AFTER;
				update = true;
			}
			// The grand total location is set on each axis view that exists. The lower-cased input
			// is also saved as a user property, so getCrosstabInfo can report it when no view
			// holds a location.
			if (update) {
				try {
					CrosstabViewHandle rowViewHandle = getCrosstabView(ICrosstabConstants.ROW_AXIS_TYPE);
					if (rowViewHandle != null) {
						rowViewHandle.setGrandTotalLocation(location);
					}
					CrosstabViewHandle columnViewHandle = getCrosstabView(ICrosstabConstants.COLUMN_AXIS_TYPE);
					if (columnViewHandle != null) {
						columnViewHandle.setGrandTotalLocation(location);
					}
				} catch (SemanticException e) {
					throw new DAExecutionException(e);
				}
				setStrUserProperty(PROPERTY_NAME_GRANDTOTALS_DISPLAY_OPTION,
						grandTotals.toLowerCase());
			}
		}

		if (subtotalsLocation != null) {
			String location = null;
			boolean update = false;
			if (subtotalsLocation.equalsIgnoreCase(DISPLAY_OPTION_BEFORE)) {
				location = DISPLAY_OPTION_BEFORE;
				update = true;
			} else if (subtotalsLocation.equalsIgnoreCase(DISPLAY_OPTION_AFTER)) {
				location = DISPLAY_OPTION_AFTER;
				update = true;
			}
			if (update) {
				// getLevelViewHandles returns a new list, so appending the column axis handles to
				// the row list does not change the crosstab. Every level view on both axes then
				// gets the same aggregation header location.
				List<LevelViewHandle> levelViewHandles = getLevelViewHandles(ICrosstabConstants.ROW_AXIS_TYPE);
				levelViewHandles
						.addAll(getLevelViewHandles(ICrosstabConstants.COLUMN_AXIS_TYPE));
				for (LevelViewHandle levelViewHandle : levelViewHandles) {
					try {
						levelViewHandle.setAggregationHeaderLocation(location);
					} catch (SemanticException e) {
						throw new DAExecutionException(e);
					}
				}
				// The subtotal choice is also stored lower-cased, for getSubtotalsDisplayOption
				// and the fallback in getCrosstabInfo.
				setStrUserProperty(PROPERTY_NAME_SUBTOTALS_DISPLAY_OPTION,
						subtotalsLocation.toLowerCase());
			}
		}
	}

	private void setStrUserProperty(String propName, String value)
			throws DAExecutionException {

		// Defines the property with a string type on first use. Here a failing definition
		// propagates as a DAExecutionException, unlike the boolean helpers that swallow errors.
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
		// Public counterpart for boolean flags. It defines the property when missing, writes it,
		// and wraps any SemanticException.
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
		return getStrUserPropertyValue(PROPERTY_NAME_GRANDTOTALS_DISPLAY_OPTION);
	}

	@Override
	public String getGrandTotalsLocation(int axisType) {
		// Returns null when the axis has no view. A DAExecutionException from the view lookup also
		// results in null.
		String location = null;
		try {
			CrosstabViewHandle viewHandle = getCrosstabView(axisType);
			if (viewHandle != null) {
				location = viewHandle.getGrandTotalLocation();
			}
		} catch (DAExecutionException e) {
		}
		return location;
	}

	private String getFirstSubTotalsLocation(int axisType) {
		// Scans the axis level views in order and stops at the first non-null aggregation header
		// location. Null means no level has one or the axis has no levels.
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
		return getStrUserPropertyValue(PROPERTY_NAME_SUBTOTALS_DISPLAY_OPTION);
	}


	private String getStrUserPropertyValue(String prop) {
		// Returns null for a null name, an undefined property, or a value that is not a String, so
		// callers never receive another type.
		if (prop == null) {
			return null;
		}
		if (designElementHandle.getUserPropertyDefnHandle(prop) != null) {
			Object value = designElementHandle.getProperty(prop);
			if (value != null && value instanceof String) {
				return (String) value;
			}
		}
		return null;
	}

	private Boolean getBooleanUserPropertyValue(String prop) {
		// Boolean counterpart of getStrUserPropertyValue. Returning Boolean rather than boolean
		// lets undefined or non-Boolean values come back as null.
		if (prop == null) {
			return null;
		}
		if (designElementHandle.getUserPropertyDefnHandle(prop) != null) {
			Object value = designElementHandle.getProperty(prop);
			if (value != null && value instanceof Boolean) {
				return (Boolean) value;
			}
		}
		return null;
	}

	@Override
	public void pivot() throws DAExecutionException {
		// Keep the level header cells before pivoting and restore them afterwards
		Map designHandleMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle,
				true);
		// designHandleMap must be captured before pivotCrosstab changes the layout, because
		// synchronizeLevelHeader rebuilds the headers from that earlier state.
		DACrosstabUtil.pivotCrosstab(designHandle, crosstabHandle);
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, designHandleMap);
	}

	@Override
	public void drillN( CrosstabDriller driller )
			throws DAExecutionException
	{
		// The crosstab view is chosen by dimension name, so a dimension that is on neither axis
		// makes getRequiredCrosstabView throw EXCEPTION_NO_CROSSTAB_VIEW before the members are
		// even looked at.
		String dimension = driller.getDimension();
		CrosstabViewHandle cvHandle = getRequiredCrosstabView( dimension );
		CrosstabMemberValue[] members = null;
		if ( driller.getMembers( ) != null ) {
			members = driller.getMembers( ).getMember( );
		}
		
		// With no members there is nothing to drill, so the method returns without reading any
		// drillers.
		if ( members == null || members.length == 0 )
		{
			return;
		}

		// For a linked data model, null is passed instead of the dimension, so the driller lookup
		// is not limited to one dimension; drill-down there can add a level of another dimension
		// to the axis.
		boolean bLinkedDataModel = isLinkedDataModel();

		// Find existing drillers
		List dhDrillers = DADrillHelper.getDrillerHandles( cvHandle,
				bLinkedDataModel ? null : dimension );

		// The drill type is compared with "DrillUp" ignoring case. Any other type value is handled
		// as a drill down.
		if ( "DrillUp".equalsIgnoreCase( driller.getType( )
				.getValue( ) ) )
		{
			for( CrosstabMemberValue orgMember : members )
			{
				List<CrosstabMemberValue> members2 = new ArrayList<CrosstabMemberValue>( );
				// Members that carry a condition are skipped by drilling. Each plain member is
				// expanded by parseCrosstabMember into one or more members, and each of those is
				// processed separately.
				if ( orgMember.getCondition( ) == null )
				{
					members2 = DADrillHelper.parseCrosstabMember( orgMember );
					for( CrosstabMemberValue member2 : members2 )
					{
						// Drill up only updates the existing driller handles for each parsed
						// member. No levels are added or removed.
						DADrillHelper.updateDrillUp( getCube( ),
								cvHandle,
								dhDrillers,
								member2 );
					}
				}
			}
		}
		else
		// drill down
		{
			for( CrosstabMemberValue orgMember : members )
			{
				List<CrosstabMemberValue> members2 = new ArrayList<CrosstabMemberValue>( );
				if ( orgMember.getCondition( ) == null )
				{
					members2 = DADrillHelper.parseCrosstabMember( orgMember );
					for( CrosstabMemberValue member2 : members2 )
					{
						// Linked data model drill-down can append a level from another dimension,
						// so it has its own path. Otherwise drillDownN works within the named
						// dimension only.
						if ( bLinkedDataModel )
						{
							drillDownNForLinkedDataModel( cvHandle,
									dhDrillers,
									member2 );
						}
						else
						{
							drillDownN( cvHandle, dimension, dhDrillers, member2 );
						}		
					}
				}
			}
		}
	}
	
	private void drillDownNForLinkedDataModel( CrosstabViewHandle cvHandle,
			List<MemberValueHandle> dhDrillers, CrosstabMemberValue member )
			throws DAExecutionException
	{
		// Comparison settings are read before any change, because the layout changes below rebuild
		// the totals. They are applied again at the end through addComparisonWithExpression.
		Map<String, String> rowComparisonDetails = getComparisonDetails(ICrosstabConstants.ROW_AXIS_TYPE);
		Map<String, String> columnComparisonDetails = getComparisonDetails(ICrosstabConstants.COLUMN_AXIS_TYPE);

		String targetLevel = member.getLevelName( );
		// targetLevel only has to be non-null; the decisions below use the last level the member
		// refers to, as found by findLastLevel. dimLevels holds every level on the view's axis,
		// not just one dimension's.
		String lastReferredLevel = DADrillHelper.findLastLevel( member );
		List<DALevelView> dimLevels = getLevelViews( cvHandle.getAxisType( ) );
		if ( targetLevel != null && lastReferredLevel != null
				&& dimLevels.size( ) > 0 )
		{
			// The cube is fetched once for the drill helpers. Existing drillers at the member's
			// level are removed next, and the removed handles are kept for addDrillDownToNewLevel.
			DACube cube = getCube( );

			// Remove existing drillers at this level
			List drillupHandles = DADrillHelper.removeDrillUp( dhDrillers,
					member );

			// Get the last level in the whole dimension level list
			DALevelView lastLevelInDim = dimLevels.get( dimLevels.size( ) - 1 );
			// If not drilled to the last level, add drill-up on the referred
			// level; otherwise append the next level.
			if ( !lastReferredLevel.equals( lastLevelInDim.getFullLevelName( ) ) )
			{
				// Add DrillUp in all target levels
				boolean resetAll = false;
				// Example with axis levels Year, Quarter, Month, Day and last referred level
				// Quarter (index 1): Year is kept, then Quarter and Month are added because 1 + 2
				// < 4, giving three levels and resetAll true. With Month (index 2), 2 + 2 < 4
				// fails and the loop stops without any drill-up.
				List newDimLevels = new ArrayList<>();

				for ( int i = 0; i < dimLevels.size( ); i++ )
				{
					DALevelView dimLevel = dimLevels.get( i );
					// Add DrillUp
					if ( lastReferredLevel.equals( dimLevel.getFullLevelName( ) ) )
					{
						if ( i + 2 < dimLevels.size( ) )
						{
							newDimLevels.add( dimLevel );
							newDimLevels.add( dimLevels.get( i + 1 ) );
							resetAll = true;
							break;
						}
						else
						{
							break;
						}
					}
					else
					{
						// Levels before the referred level are kept
						newDimLevels.add( dimLevel );
					}
				}

				if ( resetAll )
				{
					// Filters built from the member limit extraction to that member's branch. The
					// extracted rows of the kept levels are what addDrillUp records as drill-up
					// points.
					Set filters = DADrillHelper.createFilters( member, null, dimLevels );
					// Add DrillUp over target levels
					DADrillHelper.addDrillUp( cube,
							cvHandle,
							newDimLevels,
							extractCrosstabLevelsData( DAThreadLocal.getContext( ),
									newDimLevels,
									filters,
									null ) );
				}

			}
			else
			{
				// The member is already at the last level on the axis, so the next cube level is
				// appended instead. levidx is that cube level's index within its dimension, and a
				// next level exists only when the dimension's level list is longer than levidx +
				// 1.
				int levidx = lastLevelInDim.getCubeLevel( ).getIndex( );
				
				// Split the last level into dimension and level names
				String[] res = CubeUtil.splitLevelName( lastLevelInDim.getFullLevelName( ) );
				String dimToAppend = res[0];
				String cubeLevelName = res[1];
				
				IDADimensionView dv = getDimensionView( dimToAppend );
				// Time dimensions are asked for their levels with the time flag set. A dimension
				// that is not on the crosstab counts as non-time.
				boolean isTimeType  = dv != null ? dv.isTimeType() : false;
				List<LevelHandle> dls = cube.getLevels ( dimToAppend, isTimeType );
				if ( dls.size( ) > levidx + 1 )
				{
					LevelHandle headL = dls.get ( levidx + 1 );
					
					// The new level is passed through a DimensionView at the dimension's current
					// index, with deleteExisting false, so existing levels stay and only the new
					// level is inserted.
					DimensionView dimView = new DimensionView( );
					dimView.setAxisType( cvHandle.getAxisType( ) );
					dimView.setDimension( dimToAppend );
					DimensionViewHandle dvHandle = cvHandle.getDimension(dimToAppend);
					dimView.setIndex( dvHandle.getIndex( ) );

					LevelViewList lvl = new LevelViewList( );
					LevelView lv = new LevelView( );
					lv.setLevelName( headL.getName( ) );
					lvl.setLevelView( new LevelView[]{lv} );
					dimView.setLevels( lvl	 );					
					addDimension ( dimView, false);

					// After the layout change, aggregation cells, sorts and hidden text items are
					// brought up to date. The context's cached map is then reset before level data
					// is extracted for the new drill-down.
					updateAllAggregationCells();
					verifySorts();
					addHiddenTextItems ();
					IDAContext context = DAThreadLocal.getContext();
					context.resetCachedMap( );
					DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );

				}
				else
				{
					// With no deeper level in this dimension, the cube's drill-down path from this
					// level is used. Only its first entry is taken, and only when that dimension
					// is not already on the crosstab.
					List<String> hierarchies = cube.getDrillDownPath( cubeLevelName );
					if ( hierarchies.size() > 0 )
					{
						String hname = hierarchies.get( 0 );
						IDADimensionView hdv = getDimensionView( hname );
						if ( hdv == null )
						{
							DimensionView dimView = new DimensionView( );
							dimView.setAxisType( cvHandle.getAxisType( ) );
							dimView.setDimension( hname );
							// The new dimension is placed right after the current one on the same
							// axis, at the current dimension view's index plus one. Its single
							// level view uses the path entry as its level name.
							DimensionViewHandle dvHandle = cvHandle.getDimension(dimToAppend);
							dimView.setIndex( dvHandle.getIndex( ) + 1 );
							LevelViewList lvl = new LevelViewList( );
							LevelView lv = new LevelView( );
							lv.setLevelName( hname );
							lvl.setLevelView( new LevelView[]{lv} );
							dimView.setLevels( lvl	 );					
							addDimension ( dimView, false);

							updateAllAggregationCells();
							verifySorts();
							addHiddenTextItems ();
							IDAContext context = DAThreadLocal.getContext();
							context.resetCachedMap( );
							DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );
						}
					}
				}
			}
			
			// Restore the comparisons
			if(rowComparisonDetails != null)
			{
				// Comparisons found at the start are applied again whichever branch ran, which
				// rebuilds their grand total cells and filters.
				addComparisonWithExpression(ICrosstabConstants.ROW_AXIS_TYPE, rowComparisonDetails);
			}
			if(columnComparisonDetails != null)
			{
				addComparisonWithExpression(ICrosstabConstants.COLUMN_AXIS_TYPE, columnComparisonDetails);
			}
		}
	}

	private void drillDownN( CrosstabViewHandle cvHandle,
			String dimension, List<MemberValueHandle> dhDrillers,
			CrosstabMemberValue member ) throws DAExecutionException
	{
		String targetLevel = member.getLevelName( );
		String lastReferredLevel = DADrillHelper.findLastLevel( member );
		// Same decisions as the linked data model path, but only within the named dimension:
		// dimLevels holds that dimension's level views alone.
		List<DALevelView> dimLevels = getLevelViews( dimension );
		if ( targetLevel != null && lastReferredLevel != null
				&& dimLevels.size( ) > 0 )
		{
			DACube cube = getCube( );

			// Remove existing drillers at this level
			List drillupHandles = DADrillHelper.removeDrillUp( dhDrillers,
					member );

			// Get the last level in the whole dimension level list
			DALevelView lastLevelInDim = dimLevels.get( dimLevels.size( ) - 1 );
			// If not drilled to the last level, add drill-up on the referred
			// level; otherwise append the next level of the dimension.
			if ( !lastReferredLevel.equals( lastLevelInDim.getFullLevelName( ) ) )
			{
				// Add DrillUp to all target levels
				boolean resetAll = false;
				List newDimLevels = new ArrayList<>();

				for ( int i = 0; i < dimLevels.size( ); i++ )
				{
					DALevelView dimLevel = dimLevels.get( i );
					// Add DrillUp
					if ( lastReferredLevel.equals( dimLevel.getFullLevelName( ) ) )
					{
						if ( i + 2 < dimLevels.size( ) )
						{
							newDimLevels.add( dimLevel );
							newDimLevels.add( dimLevels.get( i + 1 ) );
							resetAll = true;
							break;
						}
						else
						{
							break;
						}
					}
					else
					{
						// Levels before the referred level are kept
						newDimLevels.add( dimLevel );
					}
				}

				if ( resetAll )
				{
					Set filters = DADrillHelper.createFilters( member, null, dimLevels );
					// Add DrillUp over target levels
					DADrillHelper.addDrillUp( cube,
							cvHandle,
							newDimLevels,
							extractCrosstabLevelsData( DAThreadLocal.getContext( ),
									newDimLevels,
									filters,
									null ) );
				}
				
				// After a drill-up branch the method returns at once. This path has no comparison
				// restore step.
				return;
			}
			else
			{
				int levidx = lastLevelInDim.getCubeLevel( ).getIndex( );
				// cube.getLevels(dimension) lists the dimension's cube levels. A next level exists
				// only when the list is longer than levidx + 1; otherwise the drill changes
				// nothing.
				List<LevelHandle> dls = cube.getLevels ( dimension );
				if ( dls.size( ) > levidx + 1 )
				{
					LevelHandle headL = dls.get ( levidx + 1 );
					
					DimensionView dimView = new DimensionView( );
					dimView.setAxisType( cvHandle.getAxisType( ) );
					dimView.setDimension( dimension );
					DimensionViewHandle dvHandle = cvHandle.getDimension(dimension);
					dimView.setIndex( dvHandle.getIndex( ) );

					LevelViewList lvl = new LevelViewList( );
					LevelView lv = new LevelView( );
					lv.setLevelName( headL.getName( ) );
					lvl.setLevelView( new LevelView[]{lv} );
					dimView.setLevels( lvl  );
					addDimension ( dimView, false);

					// Same refresh order as the linked path: aggregation cells, sorts and hidden
					// text first, then a reset of the cached map before the level data for the new
					// drill-down is extracted.
					updateAllAggregationCells();
					verifySorts();
					addHiddenTextItems ();

					IDAContext context = DAThreadLocal.getContext();
					context.resetCachedMap( );

					DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );
				}
			}
		}
	}
	
	/**
	 * set member values
	 * 
	 * @param dimension .
	 * @param members .
	 * @param runtimeOnly .
	 * @throws DAExecutionException .
	 */
	@Override
	public void setCrosstabViewMemberValues( String dimension, CrosstabMemberValue[] members, boolean runtimeOnly ) throws DAExecutionException
	{
		// Replaces the member values on the view that holds the dimension. Existing drillers, or
		// drillers plus member filters when runtimeOnly is false, are dropped first, and then the
		// given members are added.
		CrosstabViewHandle cvHandle = getRequiredCrosstabView( dimension );
        DesignElementHandle deHandle = cvHandle.getModelHandle();
		DACube cube = getCube( );

		try
		{
			List<MemberValueHandle> existFilters = null;
			if (runtimeOnly) {
				existFilters = DADrillHelper.getDrillerHandles(cvHandle, dimension);
			}
			else {
				existFilters = DADrillHelper.getDrillerAndMemberFilterHandles(cvHandle, dimension);
			}

			for( MemberValueHandle existFilter : existFilters)
			{
				existFilter.drop( );
			}

			// A null array only clears. Members with neither a condition nor a level name are
			// skipped. Conditioned members are added as they are, and the others are expanded by
			// parseCrosstabMember.
			if ( members != null )
			{
				for( CrosstabMemberValue member : members )
				{
					if ( member.getCondition( ) == null && member.getLevelName( ) == null )
					{
						continue;
					}
					List<CrosstabMemberValue> members2 = new ArrayList<CrosstabMemberValue>( );
					if ( member.getCondition( ) != null )
					{
						members2.add( member );
					}
					else
					{
						members2 = DADrillHelper.parseCrosstabMember( member );
					}
					for( CrosstabMemberValue member2 : members2 )
					{
						// Each member becomes a BIRT MemberValueHandle through DAMemberValue with
						// the cube, using the element factory of the view's model element.
						cvHandle.addMember( new DAMemberValue( member2, cube ).createMemberValueHandle( deHandle.getElementFactory( ) ) );
					}
				}
			}
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}
	}

	/**
	 * add crosstab view if not existed, else return crosstab view
	 * 
	 * @param axisType .
	 * @return crosstab view 
	 */
	@Override
	public CrosstabViewHandle getOrAddCrosstabView( int axisType ) throws DAExecutionException
	{
		// Creates the axis view on demand. Dimensions can only be inserted into an existing view,
		// so addDimension and reorderDimensionDrill get their views through this method.
		CrosstabViewHandle cvHandle = getCrosstabView( axisType);
		if ( cvHandle == null ) {
			try {
				cvHandle = crosstabHandle.addCrosstabView( axisType  );
			} catch (SemanticException e) {
				throw new DAExecutionException(e);
			}
		}
		
		return cvHandle;
	}

	private CrosstabViewHandle getRequiredCrosstabView( int axisType ) throws DAExecutionException
	{
		// Variant that fails with EXCEPTION_NO_CROSSTAB_VIEW instead of returning null.
		CrosstabViewHandle cvHandle = getCrosstabView( axisType );
		if ( cvHandle == null )
		{
			throw new DAExecutionException( EXCEPTION_NO_CROSSTAB_VIEW, null );
		}

		return cvHandle;
	}

	private CrosstabViewHandle getCrosstabView( int axisType ) throws DAExecutionException
	{
		return crosstabHandle.getCrosstabView( axisType );
	}

	private CrosstabViewHandle getRequiredCrosstabView( String dimension )
			throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if ( cvHandle == null )
		{
			throw new DAExecutionException( EXCEPTION_NO_CROSSTAB_VIEW, null );
		}

		return cvHandle;
	}

	// Looks up the dimension on the row view first, then on the column view
	private CrosstabViewHandle getCrosstabView( String dimension )
			throws DAExecutionException
	{
		CrosstabViewHandle cvHandle;
		int axisType = ICrosstabConstants.ROW_AXIS_TYPE;
		cvHandle = crosstabHandle.getCrosstabView( axisType );
		// The empty statement means a match on the row view keeps that view. Otherwise the column
		// view is tried, and null is returned when neither view holds the dimension. Example: a
		// dimension on the column axis returns the column view.
		if (cvHandle != null && cvHandle.getDimension( dimension) != null) ;
		else
		{
			axisType = ICrosstabConstants.COLUMN_AXIS_TYPE;
			cvHandle = crosstabHandle.getCrosstabView( axisType );
			if (cvHandle != null && cvHandle.getDimension( dimension) != null) ;
			else
				return null;
		}

		return cvHandle;
	}

	/**
	 * returns member values that is used for AXIS_COLUMN/AXIS_ROW.
	 * 
	 * @return list of member values 
	 * @throws DAExecutionException 
	 */
	@Override
	public List<DAMemberValue> getCrosstabViewMemberValues( int axisType ) throws DAExecutionException
	{
		// Wraps every member of the axis view, whatever its kind, in a DAMemberValue. An axis
		// without a view gives an empty list.
		List<DAMemberValue> list = new ArrayList<DAMemberValue>();

		CrosstabViewHandle cvHandle = getCrosstabView( axisType );
		if (cvHandle != null) {
			List<MemberValueHandle> members = cvHandle.getMembers();
			for(MemberValueHandle member : members) {
				list.add(new DAMemberValue(member, getCube()));
			}
		}

		return list;
	}

	/**
	 * 
	 * @param dimension .
	 * @return List of driller members
	 * @throws DAExecutionException .
	 */
	@Override
	public List<DAMemberValue> getDrillMemberValues( String dimension ) throws DAExecutionException
	{
		List<DAMemberValue> list = new ArrayList<DAMemberValue>();
		
		// Unlike getCrosstabViewMemberValues, this keeps only members whose level belongs to the
		// requested dimension.
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if (cvHandle == null) {
			return list;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();

		for(MemberValueHandle member : members) {
			// A member may name its level only by cube level name, so the cube is searched when
			// getLevel returns null. Members whose level is found nowhere are skipped.
			LevelHandle level = member.getLevel();
			if(level == null) {
				level = getCube().findLevel(member.getCubeLevelName());
			}
			if ( level != null )
			{
				String[] dimAndLevelName = CubeUtil.splitLevelName( level.getFullName( ) );
				// Index 0 of the split full name is the dimension part, which must equal the
				// requested dimension exactly.
				if(dimAndLevelName[0].equals(dimension)) {
					list.add(new DAMemberValue(member, getCube()));
				}
			}
		}
		
		return list;
	}

	/**
	 * returns member value that is used for filtering by the dimension
	 * @param dimension Dimension name
	 * @return member value
	 * @throws DAExecutionException 
	 */
	@Override
	public DAMemberValue getFilterMemberValue( String dimension) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if (cvHandle == null) {
			return null;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();
		for (MemberValueHandle member : members)
		{
			// Only the first filter of each member is examined. The first member whose filter
			// expression refers to the dimension is returned. Null comes back when none does, or
			// when the dimension is on neither axis.
			Iterator iter = member.filtersIterator( );
			if ( iter.hasNext( ) )
			{
				FilterConditionHandle filterCond = (FilterConditionHandle) iter.next( );
				String refDim = DACrosstabUtil.getRefDimensionName( filterCond.getExpr( ), isLinkedDataModel( ) );
    			if (refDim.equals(dimension)) {
    				return new DAMemberValue(member, getCube());
    			}
			}
		}
		
		return null;
	}

	/**
	 * returns member value that is used for calculation by filter where the filter condition is bound to a dimension
	 * @param axisType  AXIS_COLUMN/AXIS_ROW
	 * @return member value
	 * @throws DAExecutionException 
	 */
	@Override
	public DAMemberValue getFilterMemberValue( int axisType ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( axisType);
		if (cvHandle == null) {
			return null;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();
		for (MemberValueHandle member : members)
		{
			Iterator iter = member.filtersIterator( );
			if ( iter.hasNext( ) )
			{
				FilterConditionHandle filterCond = (FilterConditionHandle) iter.next( );
				String refDim = DACrosstabUtil.getRefDimensionName( filterCond.getExpr( ), isLinkedDataModel( ) );
    			// getAxisType(String) returns -1 for a dimension that is not on the crosstab, so
    			// filters on such a dimension never match an axis.
    			if (getAxisType( refDim ) == axisType) {
    				return new DAMemberValue(member, getCube());
    			}
			}
		}
		
		return null;
	}

	/**
	 * Adds a dimension view to the crosstab, or updates an existing one.
	 * @param dimension dimension view definition
	 * @param deleteExisting whether levels and attributes not listed are removed
	 * @return DimensionViewHandle
	 * @throws DAExecutionException 
	 */
	@Override
	public DimensionViewHandle addDimension( DimensionView dimension, boolean deleteExisting ) throws DAExecutionException
	{
		// Any axis value other than 1, including -1, becomes axis 0 here.
		int axisType = getAxisType( dimension.getAxisType( ) );
		
		String dimName = dimension.getDimension( );
		if ( dimName == null )
		{
			throw new DAExecutionException( EXCEPTION_DIMENSION_NAME_ISNULL, null );
		}
		// The dimension must exist in the crosstab's named cube. A null name or an unknown
		// dimension fails before anything is changed.
		DimensionHandle dimHandle = crosstabHandle.getCube( )
				.getDimension( dimName );
		if ( dimHandle == null )
		{
			throw new DAExecutionException( EXCEPTION_DIMENSION_NAME_INVALID, new Object[]{dimName} );
		}

		DimensionViewHandle dimViewHandle = null;

		try
		{
			CrosstabViewHandle cvHandle = getOrAddCrosstabView( axisType );
			// Measure bindings and grand total binding kinds are captured before any level is
			// inserted, because synchronizeLevelChanges compares them with the state after the
			// change.
			Map oldMeasureBindingMap = getOldMeasureBindingMap( );
			Map grandTotals = cacheGrandTotalOnDetail( );
     		int i = 0;
			boolean bDimViewExist = false;     				
			
			boolean isLinkedDataModel = isLinkedDataModel();

			int dimIndex = dimension.getIndex( );
			
			// The view is looked up by dimension name, so an existing dimension view is reused. A
			// new one is inserted on the requested axis, or appended at the end when the index is
			// negative.
			dimViewHandle = crosstabHandle.getDimension( dimName );

			if ( dimViewHandle == null )
			{
				if ( dimIndex < 0 )
				{
					dimIndex = cvHandle.getDimensionCount( );
				}
				dimViewHandle = cvHandle.insertDimension( dimHandle, dimIndex );
			}
			else
			{
				bDimViewExist = true;
			}

			DADimensionView dadv = new DADimensionView( designHandle, dimViewHandle );
			dadv.setCrosstab (this);

			// Levels are handled only when the cube dimension has a default hierarchy. Otherwise
			// the view is created or reused without any levels.
			HierarchyHandle hierarchy = dimHandle.getDefaultHierarchy( );
			LevelHandle level;

			if ( hierarchy != null )
			{
				List mvList = null;				
				LevelViewList levelViewList = dimension.getLevels( );

				// if level list is not define, use the default level
				// hierarchy. 
				if ( levelViewList != null && levelViewList.getLevelView( ) != null
						&& levelViewList.getLevelView( ).length > 0 )
				{
					// Each requested level is qualified with the dimension name. Levels missing
					// from the view are looked up first in the default hierarchy, then in the
					// cube, and inserted; levels already present are kept and only their
					// attributes change.
					List levelNames = new ArrayList( );

					LevelView[] levelViews = levelViewList.getLevelView( );
					List addedLevelViews = new ArrayList( );
					for ( i = 0 ; i < levelViews.length ; i++ )
					{
						LevelView lv = levelViews[i];
						String levelName = lv.getLevelName( );
						if ( levelName == null )
						{
							throw new DAExecutionException( EXCEPTION_CUBE_LEVEL_NAME_ISNULL, null );
						}

						String qualifiedLevelName = CubeUtil.getFullLevelName( dimName, levelName );

						LevelViewHandle levelViewHandle = dimViewHandle.getLevel( qualifiedLevelName );

						if ( levelViewHandle == null )
						{
							level = hierarchy.getLevel( levelName );
							if ( level == null )
							{
								level = getCube( ).findLevel( dimName,
										levelName );

								if ( level == null )
								{
									throw new DAExecutionException( EXCEPTION_CUBE_LEVEL_NAME_INVALID, new Object[]{levelName} );
								}
							}
							// Measure views are loaded at most once, on the first inserted level,
							// and shared by later insertLevel calls.
							if(mvList == null)
								mvList = getMeasureViews();

							insertLevel( dadv, level, mvList );
							levelViewHandle = dimViewHandle.getLevel( qualifiedLevelName );

							// Only newly inserted levels are recorded, so verifyMembersForAdd
							// works from the innermost level that was actually added.
							addedLevelViews.add( lv );
						}

						levelNames.add( qualifiedLevelName );

						LevelAttributeList attrList = lv.getLevelAttributes( );
						LevelAttribute[] attrs = null;
						if ( attrList != null )
						{
							attrs = attrList.getAttribute( );
						}

						// With deleteExisting, the level's attributes are replaced by the given
						// ones, possibly none. Without it, only named attributes are added, and an
						// empty or missing list leaves the level as it was.
						if ( deleteExisting )
						{
							DALevelView daLevelView = new DALevelView( designHandle,
									levelViewHandle );
							daLevelView.setLevelAttributes( attrs );
						}
						else if ( attrs != null && attrs.length > 0 )
						{
							String[] attNames = new String[attrs.length];
							for ( int j = 0 ; j < attNames.length ; j++ )
							{
								attNames[j] = attrs[j].getName( );
							}
							DALevelView daLevelView = new DALevelView( designHandle,
									levelViewHandle );
							daLevelView.addLevelAttribute( attNames );
						}
					}

					// Levels on the view that this request does not name are removed only with
					// deleteExisting. For a cube crosstab that already had the dimension, member
					// values are then checked against the removed levels.
					if ( deleteExisting )
					{
						// Remove any remaining level view handles for a given
						// dimension view not included in level names.
						List removedLevels = new ArrayList( );
						dadv.removeExcludedLevels( levelNames, removedLevels );

						// Access Crosstab Model to delete members
						if (!isLinkedDataModel)
						{
							if ( bDimViewExist && removedLevels.size( ) > 0 )
							{
								verifyMembersForDelete( cvHandle,
										dimName,
										removedLevels );
							}
						}
					}					
					
					// Access Crosstab Model to add members
					// It is only necessary when adding dimension to an existing Crosstab
					if (!isLinkedDataModel)
					{
						// Member checks for added levels apply only to a cube crosstab whose
						// dimension already existed; a newly inserted dimension view has no
						// members to adjust.
						if ( bDimViewExist )
						{
							verifyMembersForAdd( cvHandle, dimViewHandle, addedLevelViews );
						}
					}

					if (!isLinkedDataModel)
					{
						// The default sort is applied for cube crosstabs only, once levels and
						// members are settled.
						dadv.applyDefaultSort( );
					}
				}
				else
				{
					// no level view is defined, insert all the levels in
					// hierarchy to crosstab.
					int lSize = hierarchy.getLevelCount( );
					// With no requested levels, every level of the default hierarchy is passed to
					// insertLevel in hierarchy order.
					for ( i = 0 ; i < lSize ; i++ )
					{
						level = hierarchy.getLevel( i );
						if(mvList == null)
							mvList = getMeasureViews();
						insertLevel( dadv, level, mvList );
					}
				}
			}
			
			boolean isReorder = false;
			// axisType is never negative after the normalization above, so any axis difference, or
			// a non-negative index that differs from the view's current index, triggers a move.
			// Example: requesting index 0 for a dimension now at index 2 moves it.
			if ( ( axisType > -1 && dimViewHandle.getAxisType( ) != axisType ) 
					|| ( dimIndex > -1 && dimViewHandle.getIndex( ) != dimIndex) ) {
				isReorder = reorderDimension( dimName, axisType, dimIndex);
			}
			
			// Linked data model crosstabs verify members against all level names of the axis once
			// the levels are final.
			if (isLinkedDataModel)
			{
				verifyMembers( cvHandle );
			}
			
			// reorderDimension already synchronizes bindings and totals when it moves the
			// dimension, so they are synchronized here only when no move happened.
			if (!isReorder) {
				synchronizeLevelChanges ( oldMeasureBindingMap, axisType, grandTotals );
			}			
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
		
		return dimViewHandle;
	}
	
	private void insertLevel(DADimensionView dv, LevelHandle level, List<DAMeasureView> measureViews) throws DAExecutionException {
		// Level header cells are captured before the insert and restored after it, because
		// inserting a level rearranges the header area. Each measure's aggregation cells for the
		// new level then go to applyStyle with no source measure view, so those cells keep their
		// styles.
		int axisType = dv.getAxisType();
		Map designHandleMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);		
		dv.insertLevel(level, designHandleMap);
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, designHandleMap);
		
		Iterator it = measureViews.iterator();
		while(it.hasNext()) {
			DAMeasureView dmv = (DAMeasureView) it.next();
		    List cells = dmv.getAggregationCells(axisType, level.getFullName());
		    applyStyle(cells, null);
		}
	}

	/**
	 * Delete one dimension, refresh task and level link
	 * 
	 * @param axisType
	 * @param dimensionIndex
	 *            index in local axis
	 * @param levelViewList
	 * @throws DAExecutionException
	 */
	@Override
	public void deleteDimension( int axisType, int dimensionIndex,
			List<LevelView> levelViewList) throws DAExecutionException
	{
		// The axis argument is normalized (1 stays 1, anything else becomes 0) and its view must
		// exist. dimensionIndex counts dimensions on that axis only.
		CrosstabViewHandle crosstabView = getRequiredCrosstabView(getAxisType(axisType));

		// 1. Synchronize bindings

		try
		{
			// 1.1 check the dimension exists
			DimensionViewHandle dimension = crosstabView.getDimension(dimensionIndex);
			// An index with no dimension fails with EXCEPTION_DIMENSION_INDEX_INVALID.
			if(dimension == null)
				throw new DAExecutionException(EXCEPTION_DIMENSION_INDEX_INVALID,new Object[] { dimensionIndex });

			// 1.2 cache level header cells map
			Map cellMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);

			// 1.3 collect the levels to delete
			DADimensionView dimensionView = new DADimensionView(designHandle, dimension);
			// A null or empty list means the whole dimension: every level of its current view is
			// used for the binding checks, and the dimension is removed below.
			List list =  levelViewList;
			if (levelViewList == null
					|| levelViewList.size() <= 0){
				list =  Arrays.asList(dimensionView.getView()
						.getLevels()
						.getLevelView());
			}
			

			// Grand total binding kinds are cached, and level-dependent bindings are updated for
			// the remaining levels, before the used-level check runs.
			Map<Integer, List[]> cacheStatus = cacheGrandTotalOnDetail();
			// Synchronize level bindings and calculation bindings
			synchronizeLevelChangesForDeleteDimension(dimensionView, list);

		

			// Deletion is refused with error code 71 when a binding, filter or computed measure
			// uses one of the levels. checkLevelUsed can also throw its own exception when level
			// bindings are referenced by computed measures.
			if (checkLevelUsed(dimensionView, list))// check level is used
			{
				throw new DAExecutionException(
						71, null);
			}
			boolean linkedDataModel = this.isLinkedDataModel();

			// verify members
			if (!linkedDataModel)
			{
				// Cube crosstabs verify members against the first level to be removed while the
				// dimension is still on the crosstab.
				verifyMembersForDelete(crosstabView, dimension
						.getCubeDimensionName(), list );
			}
			// The measure binding map is captured just before removal.
			// updateComputedMeasureBinding later compares it with the new map.
			Map<String, String> oldBindingsMap = getOldMeasureBindingMap();

			if (levelViewList == null
					|| levelViewList.size() <= 0)
			{
				crosstabView.removeDimension(dimensionIndex);
			}
			else
			{

				// Removing the listed levels can leave the dimension empty, in which case the
				// whole dimension is removed. Otherwise the remaining levels get the default sort
				// on cube crosstabs.
				dimensionView.removeLevels(levelViewList);
				// remove dimension from axis if all its levels were removed
				if (dimension.getLevelCount() <= 0)
				{
					crosstabView.removeDimension(dimensionIndex);
				}
				else
				{
					// Don't apply sort if the model is linked datamodel
					if(!isLinkedDataModel( ))
					{
						// Apply default sort
						dimensionView.applyDefaultSort( );
					}
				}
			}

			// verify members
			if (linkedDataModel)
			{
				verifyMembers(crosstabView);
			}

			// 2. Update bindings and filters
			updateComputedMeasureBinding(oldBindingsMap);

			// After removal, total bindings are pointed at the current measure cell bindings,
			// grand total expressions are restored from cacheStatus, and the level header cells
			// from cellMap are put back.
			synchronizeTotalBindings();
			updateGrandTotalBindingExpr(cacheStatus);
			DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, cellMap);

		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}

	}
	
	private void synchronizeLevelChangesForDeleteDimension(DADimensionView dimensionView,List<LevelView> list)
			throws DAExecutionException,SemanticException{
		
		// Works out which level names remain on the axis once the listed levels are removed, and
		// updates level-dependent bindings against them while the levels still exist.
		int dimensionAxisType = dimensionView.getAxisType();
		List<String> bindingNameList = getAllFullLevelNames(dimensionAxisType);
		List<String> toDeletenBindingList = new ArrayList<String>();
		List<String> availableBindingList = new ArrayList();
		for(Iterator it = list.iterator();it.hasNext();){
			LevelView level = (LevelView) it.next();
			String levelBindingName = CubeUtil.getFullLevelName(
					dimensionView.getReportItem().getCubeDimensionName(), level.getLevelName());
			toDeletenBindingList.add(levelBindingName);
		}
		for(Iterator it = bindingNameList.iterator();it.hasNext();){
			String name = (String) it.next();
			if(!toDeletenBindingList.contains(name)){
				availableBindingList.add(name );
			}
				
		}
		// The last remaining full level name on the axis becomes the new innermost level. It is
		// null when every level on the axis is being removed. Example: axis levels A, B, C with C
		// removed give B.
		String availableInnerLevel = null;
		if(!availableBindingList.isEmpty())
			availableInnerLevel = availableBindingList.get(availableBindingList.size() -1);
		List crosstabLevels = new ArrayList();
		if(availableInnerLevel != null)
			crosstabLevels.add(availableInnerLevel);
		int oppositeAxisType = CrosstabModelUtil
		.getOppositeAxisType(dimensionAxisType);
		// Internal and RTP computed measure bindings are recomputed against the new inner level of
		// this axis plus the innermost level of the opposite axis.
		LevelViewHandle innerLevel = CrosstabModelUtil
		.getInnerMostLevel(getReportItem(), oppositeAxisType);
		if (innerLevel != null)
		{
			String name = innerLevel.getCubeLevelName( );
			if (name != null)
			{
				crosstabLevels.add( name );
			}
		}
		List availableBindings = getAvailableBindings();
		// Percent-of-row and percent-of-column functions are updated only when some level remains
		// on the axis.
		if(!availableBindingList.isEmpty())
			DACalculationHelper.updatePctRowAndPctColumnFunction(availableBindings, 
					dimensionAxisType,availableInnerLevel );
		DACalculationHelper.updateCubeMeasureInternalBindings( availableBindings, crosstabLevels );
		DACalculationHelper.updateRTPComputedMeasureBindings( availableBindings, crosstabLevels );
	}

	private Map<String, String> getOldMeasureBindingMap( ) throws DAExecutionException
	{
		// The map is cached in the thread context's DACachedMeasureData, so the first call fixes
		// the old map until that cached data is reset. Later calls, even after further changes,
		// return that first snapshot.
		DACachedMeasureData cachedData = DAThreadLocal.getContext( )
				.getCachedMeasureData( );
		Map<String, String> map = cachedData.getOldMeasureBindingMap( );
		if (map != null)
			return map;

		map = getMeasureBindingMap( );
		cachedData.setOldMeasureBindingMap( map );
		return map;
	}

	private Map<String, String> getNewMeasureBindingMap( ) throws DAExecutionException
	{
		// Also cached on its first call. It must first be requested after the layout change, since
		// an earlier call would store the old state as the new map.
		DACachedMeasureData cachedData = DAThreadLocal.getContext( )
				.getCachedMeasureData( );
		Map<String, String> map = cachedData.getNewMeasureBindingMap( );
		if (map != null)
			return map;

		map = getMeasureBindingMap( );
		cachedData.setNewMeasureBindingMap( map );
		return map;
	}

	private Map<String, String> getMeasureBindingMap( ) throws DAExecutionException
	{
		// Maps each cube measure, and each linked data model measure view, to the binding name of
		// its measure cell. Other computed measures are left out. Example: measure Sales whose
		// cell binds to Sales_Year gives the entry Sales -> Sales_Year.
		Map<String, String> map = new HashMap<String, String>( );

		for (int i = 0; i < getMeasureCount( ); i++)
		{
			DAMeasureView measureView = getMeasureView( i );
			if (!measureView.isComputedMeasure( )
					|| measureView.isLinkedDataModelMeasureView( ))
			{
				String measureName = measureView.getMeasureName( );
				String bindingName = measureView.getCell( )
						.getColumnBinding( )
						.getName( );
				map.put( measureName, bindingName );
			}
		}

		return map;
	}

	

	
	private void synchronizeLevelChanges( Map<String, String> measureBindingMap,
			int dimensionAxisType, Map<Integer, List[]> cacheStatus )
			throws DAExecutionException, SemanticException
	{
		// 1. update level related bindings, e.g, custom binding, computed
		// measure binding
		updateComputedMeasureBinding(measureBindingMap);
		
		
		// After the computed measure bindings are renamed, percent-of-row and percent-of-column
		// functions follow the innermost level of the changed axis, and internal and RTP computed
		// measure bindings follow the crosstab's current levels.
		DACalculationHelper.updatePctRowAndPctColumnFunction(
				getAvailableBindings( ),
				dimensionAxisType,
				getInnerMostLevelName(dimensionAxisType));
		DACalculationHelper.updateCubeMeasureInternalBindings( getAvailableBindings( ),
				getReportItem( ) );
		DACalculationHelper.updateRTPComputedMeasureBindings( getAvailableBindings( ),
				getReportItem( ) );

		// 2. update grand-total

	
		synchronizeTotalBindings();
		updateGrandTotalBindingExpr(cacheStatus);

		
	}

	
	private void updateComputedMeasureBinding(
			Map<String, String> oldMeasureBindingMap )
			throws DAExecutionException
	{
		// A null old map skips the update. For each measure whose cell binding name changed
		// between the old and the new map, references in computed measure user properties and
		// computed measure bindings are rewritten, and format rules tied to the old name are
		// removed.
		if (oldMeasureBindingMap != null)
		{
			// update computed measure's binding
			List userPropBindingList = crosstabHandle.getComputedMeasures( );
			Map<String, String> newMeasureBindingMap = getNewMeasureBindingMap( );
			DACube cube = getCube( );
			for (Iterator<Map.Entry<String, String>> iter = oldMeasureBindingMap.entrySet( )
					.iterator( ); iter.hasNext( );)
			{
				Map.Entry<String,String> entry = iter.next( );
				String measureName = entry.getKey( );

				String oldBindingName = oldMeasureBindingMap.get( measureName );
				String newBindingName = newMeasureBindingMap.get( measureName );
				// Example: Sales mapped to Sales_Year before and Sales_Quarter after has every
				// reference to Sales_Year rewritten to Sales_Quarter; a measure missing from
				// either map, or keeping the same name, is skipped.
				if(oldBindingName == null)
					continue;
				if(newBindingName == null)
					continue;
				if(oldBindingName.equals( newBindingName ))
					continue;

				DACalculationHelper.updateUserProps( userPropBindingList,
						oldBindingName,
						newBindingName );
				DACalculationHelper.updateComputedMeasureBinding( getComputedMeasureBindings( getAvailableBindings( ) ),
						oldBindingName,
						newBindingName,cube );
				DAMeasureView mView = getMeasureView( measureName );
				if(mView != null){
					DAAggregationCell cell  = mView.getCell( );
					if(cell != null) cell.removeFormatRules( oldBindingName  );
					
				}
			}			

		}
	}

	
	private void verifyMembersForAdd( CrosstabViewHandle crosstabView,
			DimensionViewHandle dimension, List<LevelView> list)
			throws DAExecutionException
	{
		// The last added level is the reference point. Its index in the default hierarchy is
		// found, and the first level view of the dimension whose cube level lies deeper is passed
		// to verifyMembers. Example: adding Quarter (index 1) to a view with Year, Quarter and
		// Month verifies at Month.
		if (list == null || list.size() <= 0)
			return;

		int count = list.size();
		LevelView innerMostLevel = list.get(count - 1);
		LevelHandle lh = dimension
				.getCubeDimension( )
				.getDefaultHierarchy( )
				.getLevel( innerMostLevel.getLevelName( ) );
		// The added level may be missing from the default hierarchy; then no member check is made.
		// No check is made either when no deeper level is on the view.
		if (lh == null)
			return;
		
		int index = lh.getIndex( );

		count = dimension.getLevelCount( );
		for (int i = 0; i < count; i++)
		{
			LevelViewHandle lvh = dimension.getLevel( i );
			LevelHandle level = lvh.getCubeLevel( );
			if (level == null || level.getIndex( ) <= index)
				continue;

			String levelName = level.getName( );
			DADrillHelper.verifyMembers( crosstabView, dimension.getCubeDimensionName( ),
					levelName );
			break;
		}
	}

	private void verifyMembersForDelete( CrosstabViewHandle crosstabView,
			String dimensionName, List levelList ) throws DAExecutionException
	{
		// The first removed level is the drill-to level. List entries may be LevelView objects or
		// plain level names, and a null or empty list passes null.
		String drillToLevel = null;
		if (levelList != null && levelList.size() > 0)
		{

			Object obj = levelList.get( 0 );
			if (obj instanceof LevelView )
			{
				drillToLevel = ( (LevelView) obj ).getLevelName( );
			}
			else
			{
				drillToLevel = ( (String) obj );
			}
		}
		DADrillHelper.verifyMembers( crosstabView, dimensionName, drillToLevel );
	}

	private void verifyMembers( CrosstabViewHandle crosstabView )
			throws DAExecutionException
	{
		// Checks the view's members against all full level names now on its axis. A missing view
		// is ignored.
		if (crosstabView == null)
			return;

		List<String> fullNames = getAllFullLevelNames( crosstabView.getAxisType() );
		DADrillHelper.verifyMembers( crosstabView, fullNames );
	}

	/**
	 * Update all aggregation cells
	 */
	@Override
	public void updateAllAggregationCells( ) throws DAExecutionException
	{
		// Chart colors are updated by default.
		updateAllAggregationCells( true );

	}

	/**
	 * Update all aggregation cells
	 */
	@Override
 	public void updateAllAggregationCells( boolean updateChartColor ) throws DAExecutionException
	{	
 		
		// For each measure, the cell and every aggregation cell refresh their embedded charts, and
		// then that measure's empty grand total cells are removed.
		int vCount = crosstabHandle.getMeasureCount( );

		for (int i = 0; i < vCount; i++)
		{
			DAMeasureView measureView = getMeasureView( i );
			if (measureView == null)
				continue;

			MeasureViewHandle mView = measureView.getMeasureViewHandle( );
			// computed measures of a non-linked data model are skipped
			if(	mView instanceof ComputedMeasureViewHandle && !measureView.isLinkedDataModelMeasureView( ))
			{
				continue;
			}
			updateAggregationCell( mView.getCell( ), updateChartColor );
			for (int j = 0; j < mView.getAggregationCount( ); j++) {
				updateAggregationCell( mView
						.getAggregationCell( j ), updateChartColor );
			}
			try
			{
				DACrosstabUtil.removeEmptyGrandTotalCell(crosstabHandle, mView);
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}

		// With no measures left, grand totals on both axes and all comparison filters are removed,
		// since there is nothing to total.
		if(vCount <= 0){
			removeAllGrandTotals( ICrosstabConstants.ROW_AXIS_TYPE );
			removeAllGrandTotals( ICrosstabConstants.COLUMN_AXIS_TYPE );
			removeAllComparisonFilter();
		}
	}

	/**
	 * Update aggregation cell
	 * 
	 * @param handle
	 * @param updateChartColor
	 * @throws DAExecutionException
	 */
	public void updateAggregationCell( AggregationCellHandle handle, boolean updateChartColor ) throws DAExecutionException
	{

		// Only extended items are considered. Chart items are updated only when they are plot
		// charts and are otherwise skipped; other extended items are checked for being flash
		// gadgets.
		if( handle == null )
			return;
		
		List contents = handle.getContents( );
		if( contents == null || contents.size( ) < 1 )
			return;

		for( Iterator it = contents.iterator( ); it.hasNext( ); )
		{
			Object obj = it.next( );
			if( obj == null )
				continue;

			if( !( obj instanceof ExtendedItemHandle ) )
				continue;

			ExtendedItemHandle eHandle = (ExtendedItemHandle) obj;

			if( ChartCubeUtil.isChartHandle( obj ) )
			{
				// The normal chart update receives the aggregation cell, the color flag and the
				// linked data model flag.
				if( ChartCubeUtil.isPlotChart( eHandle ) )
				{
					// Update normal chart
					DAChartUtil.updateNormalChart( handle,
							eHandle,
							updateChartColor,
							isLinkedDataModel( ) );
				}
				continue;
			}

			// try to update flash gadget
			if( DAChartUtil.isFlashGadget( eHandle ))
			{
				DAChartUtil.updateFlashGadget( (ReportItemHandle) designElementHandle,
						eHandle,
						updateChartColor );
			} 
		}
	}


	private boolean checkLevelUsed( IDADimensionView dimensionView,
			List<LevelView> levelViewList)
			throws DAExecutionException
	{
		// Returns true when a custom binding, a filter or a computed measure uses any of the given
		// levels, checked in that order. Returns false for null arguments.
		if (dimensionView == null || levelViewList == null)
			return false;


		List<DALevelView> levelViews = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		levelViews.addAll( getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE) );

		List<DAColumnBinding> crosstabBindings = getAvailableBindings();


		// Get binding names of level be deleted.
		List<String> levelNames = new ArrayList<String>();
		// Level names are qualified with the dimension view's cube dimension name so they compare
		// with the full names in bindings. The cast expects the DADimensionView implementation.
		String cubeDimensionName = ( (DADimensionView) dimensionView ).getReportItem( )
				.getCubeDimensionName( );
		for (LevelView levelView : levelViewList)
		{
			String fullLevelName = CubeUtil.getFullLevelName( cubeDimensionName,
					levelView.getLevelName( ) );
			levelNames.add( fullLevelName );
		}
		
		// check custom binding
		if(DAChartUtil.checkLevelUsed(getReportItem(),
				crosstabBindings,
				levelNames))
		{
			return true;
		}

		if(DAFilterHelper.checkLevelUsed( levelNames,
				levelViews,crosstabBindings )){
			return true;
		}
		// Check computed measure
		if (DACalculationHelper.checkLevelUsed( levelNames,
				getComputedMeasureBindings(crosstabBindings),
				getCube( ),
				dimensionView ))
		{
			return true;
		}
		// Last, the level bindings themselves are checked against computed measure cell bindings.
		// A reference throws EXCEPTION_DATA_COLUMN_BINDING_INVALID naming that binding, rather
		// than returning true.
		Set<String> bindings = dimensionView.getLevelBindings(levelViewList);
		List<String> list = new ArrayList();
		list.addAll(bindings);
		String refBinding = checkBindingsRefByOtherMeasureBindings(list);
		if(refBinding != null)
			throw new DAExecutionException(EXCEPTION_DATA_COLUMN_BINDING_INVALID, new String[]{refBinding});	
		return false;
	}
	private List<DAColumnBinding> getComputedMeasureBindings(List<DAColumnBinding> bindings) throws DAExecutionException
	{
		// Collects the cell bindings of computed measures that are not linked data model measures,
		// followed by every binding in the given list that is a computed measure parameter
		// binding.
		List<DAColumnBinding> computedBindingList = new ArrayList<DAColumnBinding>();
			
		
		for(int i = 0; i < getMeasureCount();i++)
		{
			DAMeasureView measure = getMeasureView(i);
			if ( !measure.isComputedMeasure() 
					|| measure.isLinkedDataModelMeasureView( ) )
					continue;
			DAColumnBinding binding  = measure.getCell().getColumnBinding();
			computedBindingList.add( binding );
		}
		
		for(DAColumnBinding binding : bindings)
		{
			if (DACalculationHelper.isComputedMeasureParamBinding(binding.getName()))
				computedBindingList.add(binding);
		}
		return computedBindingList;
	}
	private String checkBindingsRefByOtherMeasureBindings( List<String> bindingNames )
			throws DAExecutionException
	{
		// Gathers the bindings of non-linked computed measure cells that have a data item and a
		// binding, then reports the first name from bindingNames that any of them references.
		// Bindings that are themselves in the list are not checked, so a binding deleted together
		// with its referrer does not block.
		List<IDAColumnBinding> otherBindings = new ArrayList();
		int measureCount = crosstabHandle.getMeasureCount( );
		for( int i = 0 ; i < measureCount ; i++ )
		{
			IDAMeasureView mv = getMeasureView( i );
			if ( mv.isComputedMeasure( ) && !mv.isLinkedDataModelMeasureView( )
					&& mv.getCell( ) != null)
			{
				IDADataItem item = mv.getCell( )
						.getDataItem( );
				if (item == null)
				{
					continue;
				}
				IDAColumnBinding binding = item.getColumnBinding( );
				if (binding == null)
				{
					continue;
				}
				otherBindings.add( binding );
			}

		}

		for ( IDAColumnBinding binding : otherBindings )
		{
			if (bindingNames.contains(binding.getName()))
			{
				continue;
			}
			List<String> refNames = binding.getRefDataBindingNames(this, true);
			for( String name : bindingNames )
			{
				if( refNames.contains( name ) )
				{
					return name ;
				}
			}
		}

		return null;
	}
	private String checkBindingRefByOtherBindings( List<DAColumnBinding> availableBindings,
			String name ) throws DAExecutionException
	{
		// Returns the name of the first other binding whose references include name; a binding
		// never counts as referencing itself. A null list means all available bindings.
		if( availableBindings == null )
		{
			availableBindings = getAvailableBindings( );
		}

		for( Iterator<DAColumnBinding> it = availableBindings.iterator( ); it.hasNext( ); )
		{
			DAColumnBinding cBinding = it.next( );

			if( cBinding.getName( ).equals( name ) )
				continue;

			List<String> refNames = cBinding.getRefDataBindingNames( this,false);
			if( refNames.contains( name ) )
				return cBinding.getName( );
		}
		return null;
	}

	/**
	 * 
	 * @param dimensionName
	 * @param levelViewList
	 * @throws DAExecutionException
	 */
	@Override
	public void deleteDimension( String dimensionName,
			List<LevelView> levelViewList ) throws DAExecutionException
	{
		// Resolves the dimension on either axis and deletes it by its axis and local index. An
		// unknown name throws EXCEPTION_DIMENSION_NAME_INVALID.
		if( dimensionName == null )
			throw new DAExecutionException( EXCEPTION_DIMENSION_NAME_ISNULL,
					null );
		
		DimensionViewHandle dimensionView = crosstabHandle.getDimension( dimensionName );
		if( dimensionView != null )
		{
			deleteDimension( dimensionView.getAxisType( ),
					dimensionView.getIndex( ),
					levelViewList );
		}
		else
			throw new DAExecutionException( EXCEPTION_DIMENSION_NAME_INVALID,
					new Object[] {
						dimensionName
					} );
	}

	@Override
	public void removeExcludedDimensions( List keptDimensionNames )
			throws DAExecutionException
	{
		// A null list keeps everything. Each dimension on either axis that the list does not name
		// is deleted whole, through deleteDimension with no level list.
		if( keptDimensionNames == null )
			return;

		for( String dimName : DACrosstabUtil.getAllDimensionNames( crosstabHandle ) )
		{
			if( keptDimensionNames.contains( dimName ) )
			{
				continue;
			}

			deleteDimension( dimName, null );
		}

	}

	/**
	 * Answer the count of dimesions
	 * 
	 * @return count of dimesions in crosstab
	 */
	@Override
	public int getDimensionCount( )
	{
		// Counts the dimensions of both axes together.
		return crosstabHandle.getDimensionCount( ICrosstabConstants.ROW_AXIS_TYPE )
				+ crosstabHandle.getDimensionCount( ICrosstabConstants.COLUMN_AXIS_TYPE );
	}

	/**
	 * 
	 * @param mView
	 * @throws DAExecutionException
	 */
	@Override
	public MeasureViewHandle addMeasure( MeasureView mView )
			throws DAExecutionException
	{
		// A negative index inserts at the front. A measure the crosstab already shows is returned
		// unchanged, and one the cube lacks gives null rather than an error.
		int index = mView.getIndex( );
		if( index < 0 )
			index = 0;
		
		String measureName = mView.getMeasureName( );
		if( measureName == null )
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );

		MeasureViewHandle measureView = null;
		
		MeasureHandle measureHandle = crosstabHandle.getCube( )
				.getMeasure( measureName );


		if( measureHandle != null )
		{
			measureView = crosstabHandle.getMeasure( measureName );
			if( measureView == null )
			{
				// The MeasureView's aggregation function, when present, becomes the default
				// aggregation of the new measure binding.
				measureView = addMeasure( measureHandle,
						index,
						mView.getAggregation( ) != null ? mView.getAggregation( ).getFunction( ) : null );
			}
		}
		return measureView;
	}

	/**
	 * Make all measures in measure group insert crosstab
	 * 
	 * @param index
	 *            , insert index
	 * @param measureGroup
	 * @throws DAExecutionException
	 */
	@Override
	public void addMeasureGroup( int index, MeasureGroup measureGroup )
			throws DAExecutionException
	{

		// A negative index means insertion at the front.
		if( index < 0 )
			index = 0;
		
		String measureGroupName = measureGroup.getName( );
		if( measureGroupName == null )
			throw new DAExecutionException( EXCEPTION_MEASURE_GROUP_NAME_ISNULL,
					null );
		// Groups are read from the cube's measureGroups list property and matched by name. A
		// missing list returns quietly, while a name matching no group throws
		// EXCEPTION_MEASURE_GROUP_NAME_INVALID.
		List mgList = crosstabHandle.getCube( )
				.getListProperty( "measureGroups" );

		if( mgList == null )
			return;

		for( Iterator it = mgList.iterator( ); it.hasNext( ); )
		{
			MeasureGroupHandle mgh = (MeasureGroupHandle) it.next( );
			if( mgh.getName( ).equals( measureGroupName ) )
			{
				List mList = mgh.getListProperty( "measures" );

				if( mList == null )
					return;

				// Visible measures not yet in the crosstab are inserted one after another from
				// index, keeping the group's order. Example: index 2 with new visible measures A
				// and B puts A at 2 and B at 3; hidden or already present measures take no slot.
				for( Iterator mit = mList.iterator( ); mit.hasNext( ); )
				{
					MeasureHandle mh = (MeasureHandle) mit.next( );
					if( !mh.isVisible( ) )
						continue;

					MeasureViewHandle mView = crosstabHandle.getMeasure( mh.getName( ) );

					if( mView != null )
						continue;

					addMeasure( mh, index++, null );
				}
				return;
			}

		}
		throw new DAExecutionException( EXCEPTION_MEASURE_GROUP_NAME_INVALID,
				null );
	}

	/**
	 * 
	 * @param measureName
	 *            measure name
	 */
	@Override
	public boolean isCubeMeasure( String measureName ) throws DAExecutionException
	{
		// A null name throws. Otherwise the result is true only when the crosstab's cube defines
		// the measure.
		if( measureName == null )
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );

		if( crosstabHandle.getCube( ).getMeasure( measureName ) != null )
			return true;

		return false;
	}

	/**
	 * 
	 * @param measureName
	 *            measure name
	 * @return measure handle
	 */
	@Override
	public MeasureHandle getMeasureHandle( String measureName ) throws DAExecutionException
	{
		if( measureName == null )
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );

		return crosstabHandle.getCube( ).getMeasure( measureName );

	}

	@Override
	public MeasureViewHandle addMeasure( MeasureHandle measureHandle,
			int insertPosition, String function ) throws DAExecutionException
	{
		Map cellMap = null;
		int adjustRow = 0;
		
		// The first measure changes the header layout, so its level header cells are captured for
		// restoring. adjustRow records that the first count from
		// getCrosstabHeaderRowAndColumnCount is 1 and the row axis has a level header; the column
		// level header is then shown again at the end.
		if(getMeasureCount() <= 0)
		{
			int[] headerCount = CrosstabUtil.getCrosstabHeaderRowAndColumnCount(crosstabHandle);
			if (headerCount[0] ==1 && DACrosstabUtil.hasLevelHeader(crosstabHandle, ICrosstabConstants.ROW_AXIS_TYPE))
			{
				adjustRow = 1;
			}
			
			// get the cells of level header
			cellMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle,
				true);
		}
		MeasureViewHandle measureView = null;
		try
		{
			// insertMeasure creates the measure view with its cells; a failure is wrapped.
			measureView = crosstabHandle.insertMeasure( measureHandle,
					insertPosition );
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}

		// get aggregation cell
		DAMeasureView view = new DAMeasureView(designHandle,  measureView);
		view.setCrosstab( this );

		DAAggregationCell cell = view.getCell( );

		// apply the same style of left or right
		
		DAMeasureView adv = view.getAdjacentMeasureView( null );
		if( adv != null )
		{
			DAAggregationCell adv_Cell = adv.getCell( );
			if( adv_Cell != null )
				cell.copyStylesFrom( adv_Cell );

		}
		
		
		// update data format and binding type
		DADataItem idDataItem = cell.getDataItem( );
		if (idDataItem != null)
		{
			// The cube measure's format property is copied to the data item, with the format type
			// derived from the measure's data type.
			FormatValue formatValue = (FormatValue) ( measureHandle.getPropertyHandle( "format" ) ).getValue( );
			String type = measureHandle.getDataType( );
			if (formatValue != null)
			{
				idDataItem.setFormat( FormatConverter.toFormatType( type ), formatValue );
			}
			
			// set binding type and expression
			String bindingName = view.getMeasureName( );
			// The binding's display name becomes the measure name and its aggregate function is
			// set; see updateMeasureBinding.
			updateMeasureBinding( idDataItem, function, bindingName );
		
			String alignment = measureHandle
                    .getAlignment( );
			if(alignment != null)
			{
				idDataItem.setAlignment(alignment);
			}
		}

		applyStyle( view.getAggregationCells( ), adv );
		// cellMap is null unless this was the first measure.
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, cellMap);
		
		if(adjustRow !=0)
		{
			// show level headers.
			try
			{
				DACrosstabUtil.showLevelHeader(crosstabHandle, ICrosstabConstants.COLUMN_AXIS_TYPE);
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		return measureView;
	}

	private void updateMeasureBinding( DADataItem item, String defaultAggregation, String newMeasureName )
			throws DAExecutionException
	{
		if ( item == null )
		{
			return;
		}
		// The function is normalized to its built-in name, and null keeps the binding's current
		// function. COUNT and COUNTDISTINCT force the integer data type, because counts are whole
		// numbers whatever type the measure has.
		defaultAggregation = DAExpressionUtil.getBuildInAggregateFunction( defaultAggregation );
		
		DAColumnBinding cBinding = item.getColumnBinding( );
		if ( cBinding != null )
		{
			cBinding.setDisplayName( newMeasureName );
			if ( defaultAggregation == null )
			{
				defaultAggregation = cBinding.getAggregateFunction( );
			}
			
			cBinding.setAggregateFunction( defaultAggregation );
			
			if ( "COUNT".equalsIgnoreCase( defaultAggregation )
					|| "COUNTDISTINCT".equalsIgnoreCase( defaultAggregation ))
			{
				cBinding.setDataType( "integer" );
			}
		}	
	}
	
	private void applyStyle( List<DAAggregationCell> measureCell, DAMeasureView fromMeasureView) throws DAExecutionException
	{
		// Each target cell copies styles from the source measure's aggregation cell with the same
		// row and column level names. Cells without such a counterpart, or a null source, stay as
		// they are.
		for (DAAggregationCell rowMeasureCell : measureCell )
		{
			if (fromMeasureView != null)
			{
				DAAggregationCell fromAggCell = fromMeasureView.getAggregationCell(
						rowMeasureCell.getLevelName( ICrosstabConstants.ROW_AXIS_TYPE ),
						rowMeasureCell.getLevelName( ICrosstabConstants.COLUMN_AXIS_TYPE ) );
				if (fromAggCell != null )
				{
					rowMeasureCell.copyStylesFrom(fromAggCell);
				}
			}
		}
	}

	/**
	 * Adds a computed measure.
	 * 
	 * @param mv
	 *            measure view
	 * @return computed measure handle
	 * @throws DAExecutionException
	 */
	@Override
	public MeasureViewHandle addComputedMeasureN(MeasureView mv, boolean newAggregation )
			throws DAExecutionException, BirtExpressionParseException
	{
		// The data field must name a cube measure. When no data type is given, it is taken from
		// the linked data model's column type if the cube field is already loaded and is a linked
		// data model, and from the measure handle otherwise.
		String baseDataField = mv.getDataField( );
		if ( baseDataField != null )
		{
			MeasureHandle mh = this.getMeasureHandle( baseDataField );
			if ( mh == null )
			{
				throw new DAExecutionException( EXCEPTION_MEASURE_NAME_INVALID,
						new Object[]{
							baseDataField
						} );
			}
			if ( mv.getDataType( ) == null )
			{
				if ( this.cube != null && this.cube.isLinkedDataModel( ) )
				{
					mv.setDataType( this.cube.getLinkedDataModel( )
							.getDataType( baseDataField ) );
				}
				else
				{
					mv.setDataType( mh.getDataType( ) );
				}
			}
		}
		int measureIndex = mv.getIndex( );
		if ( measureIndex < 0 )
		{
			measureIndex = 0;
		}
		String newName = mv.getMeasureName( );
		if ( newName == null )
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );
		}
		
		// validate aggregation function
		CrosstabAggregation aggr = mv.getAggregation( );
		// A computed measure needs an aggregation function. A missing one throws
		// EXCEPTION_INVALID_AGGREGATE_FUNCTION with a null argument.
		String function = aggr == null ? null : aggr.getFunction( );
		if ( function == null )
		{
			throw new DAExecutionException( EXCEPTION_INVALID_AGGREGATE_FUNCTION,
					new Object[]{
						function
					} );
		}
		// Measure names must be unique among the crosstab's measure views.
		if ( getReportItem( ).getMeasure( newName ) != null )
		{
			throw new DAExecutionException( EXCEPTION_DUPLICATE_MEASURE_NAME,
					null );
		}
		ComputedMeasureViewHandle computedMeasureHandle = null;

		// For an expression measure (newAggregation false), the calculation info is prepared and
		// validated, which adds its referenced bindings, before the measure view is inserted. An
		// invalid expression therefore leaves no new measure view.
		DACalculationInfo calInfo = null;
		if ( !newAggregation )
		{
			calInfo = DACalculationHelper.prepareCalculationInfo( mv, getReportItem( ) );
			validateComputedMeasure( calInfo,
					true );
		}
		try
		{
			computedMeasureHandle = getReportItem( ).insertComputedMeasure( newName,
					measureIndex,
					true );
		}
		catch ( SemanticException e1 )
		{
			throw new DAExecutionException( e1 );
		}
		
		DAMeasureView measureView = new DAMeasureView( super.designHandle,
				computedMeasureHandle );

		DesignElementHandle refBindingHandle = null;
		ComputedColumnHandle columnHandle = null;
		// Expression measures get their binding and user properties from addCalculationInfo on the
		// new measure's model handle. Aggregation measures are validated as linked data model
		// measure views and get an aggregate binding over the innermost levels.
		if (calInfo != null)
		{
			 refBindingHandle = computedMeasureHandle.getModelHandle( );
			 columnHandle = addCalculationInfo( mv,
					true,
					refBindingHandle,
					calInfo );
		}
		else
		{
			measureView.validateLinkedDataModelMeasureView( );
			columnHandle = addLinkedDataModelMeasureBinding( mv );
		}
		// The cell's new data item reads the new binding, and format, style and alignment are then
		// set from the function and the data type.
		DAAggregationCell cell = measureView.getCell( );
		cell.addNewDataItem( columnHandle.getName( ) );
		updateComputedMeasureFormat( measureView, columnHandle.getDataType( ), 
				mv.getAggregation().getFunction(), baseDataField );

		return computedMeasureHandle;
	}
	
	private ComputedColumnHandle addLinkedDataModelMeasureBinding (MeasureView mv) throws DAExecutionException
	{
		// The binding aggregates on the innermost row level and innermost column level that exist.
		// With neither, the argument array is empty.
		DALevelView rowLevel = getInnerMostLevelView( ICrosstabConstants.ROW_AXIS_TYPE );
		DALevelView columnLevel = getInnerMostLevelView( ICrosstabConstants.COLUMN_AXIS_TYPE );
		List<String> argments = new ArrayList<String>( );

		String rowLevelName = rowLevel == null ? null : rowLevel.getFullLevelName( );
		String columnLevelName =  columnLevel == null ? null : columnLevel.getFullLevelName( );
		
		if ( rowLevelName != null )
		{
			argments.add( rowLevelName );
		}

		if ( columnLevelName != null )
		{
			argments.add( columnLevelName );
		}

		// prepare measure binding
		String name = DACrosstabUtil.generateMeasureBindingName(
				mv.getMeasureName( ), rowLevelName, columnLevelName );

		// Data type rules: COUNT or COUNTDISTINCT give integer; otherwise the measure's type is
		// used, with integer raised to float for AVE, MEDIAN, STDDEV, VARIANCE and MODE; with no
		// type, string. Example: integer with AVE gives float.
		String dataType = "string";
		String function = mv.getAggregation( ).getFunction( );
		// Apply data type for measure
		if ( "COUNT".equalsIgnoreCase( function )
				|| "COUNTDISTINCT".equalsIgnoreCase( function ) )
		{
			dataType = "integer";
		}
		else if ( mv.getDataType() != null )
		{
			dataType = mv.getDataType( );
			if ( dataType.equals( "integer" )
					&& ( "AVE".equalsIgnoreCase( function )
							|| "MEDIAN".equalsIgnoreCase( function )
							|| "STDDEV".equalsIgnoreCase( function )
							|| "VARIANCE".equalsIgnoreCase( function ) || "MODE".equalsIgnoreCase( function ) ) )
			{
				dataType = "float";
			}
		}
		String expression = mv.getAggregation( ).getExpression( );
		String expressionType = null;

		// Without an expression, the binding reads the data field through a data set row
		// expression marked as JavaScript. A given expression keeps a null expression type.
		if ( expression == null || expression.isEmpty( ) )
		{
			expression = ExpressionUtil.createJSDataSetRowExpression( mv.getDataField( ) );
			expressionType = EXPRESSION_TYPE_JS;
		}
		
		return addColumnBinding( name,
				mv.getMeasureName( ),
				dataType,
				expression,
				expressionType, 
				mv.getAggregation().getFunction(),
				argments.toArray(new String[argments.size()]),
				null, 
				true );
	}
	
	private void updateComputedMeasureFormat( DAMeasureView measureView, String dataType,  
			String function, String baseDataField ) throws DAExecutionException
	{
		String formatType = null;
		DAAggregationCell cell = measureView.getCell( );
		DAMeasureView fromMeasureView = measureView.getAdjacentMeasureView( null );
		
		// A default format for the function and data type is applied when one exists, and its
		// format type is remembered for the column hint step below.
		Format format = DACalculationHelper.getDefaultFormat(
				function, dataType);
		if (format != null)
		{
			formatType = FormatConverter.toFormatType( format );
			cell.setFormat( format );
		}
			
		if ( fromMeasureView != null )
		{
			DAAggregationCell fromAggCell = fromMeasureView.getCell( );
			if (fromAggCell != null)
			{
				cell.copyStylesFrom(fromAggCell);
			}
		}
		applyStyle( measureView.getAggregationCells( ),
				fromMeasureView );
		
		// Alignment and value format come from the linked data model's column hint for the base
		// data field. Without a hint, the method stops after styling.
		ColumnHintHandle columnHintHandle = getColumnHintHandle( getCube( ).getLinkedDataModel( ),
				this.getDesignHandle( ),
				baseDataField );
		
		if (columnHintHandle == null)
		{
			return;
		}
		String defaultAlignment = columnHintHandle.getHorizontalAlign( );
		if ( defaultAlignment != null )
		{
			cell.setAlignment( defaultAlignment );
		}
		
		// don't apply format on aggregation count
		if ( formatType != null 
				&& !function.equalsIgnoreCase( "count" ) 
				&& !function.equalsIgnoreCase( "countdistinct" ))
		{
			// The hint's value format is applied only when a default format exists and the
			// function is not count or countdistinct, compared without case.
			DADataItem dataItem = cell.getDataItem( );
			dataItem.setFormat( formatType, columnHintHandle.getValueFormat( ) );
		}
	}
	
	private ColumnHintHandle getColumnHintHandle(IDALinkedDataModel linkedDataModel, ReportDesignHandle reportDesignHandle, String dataSetColumn)
	{
		try
		{
			// Walks the data set's column hints and returns the first whose column name equals
			// dataSetColumn. Any exception during the walk yields null.
			Iterator itr = linkedDataModel.getLinkedDataModelHandle( ).getDataSetHandle( )
					.columnHintsIterator( );
			while(itr != null && itr.hasNext( ))
			{
				ColumnHintHandle columnHint = (ColumnHintHandle)itr.next( );
				if ( dataSetColumn.equals( columnHint.getColumnName( ))) 
				{
					return columnHint;
				}
			}
		}
		catch (Exception e)
		{
			// no column hint available
		}
		return null;	
	}

	/**
	 * Edit computed measure.
	 * 
	 * @param mv
	 */
	@Override
	public MeasureViewHandle editComputedMeasureN( MeasureView mv )
			throws DAExecutionException, BirtExpressionParseException
	{
		// Fails through getComputedMeasure when no computed measure has the name. The new
		// calculation is validated before addCalculationInfo removes the old bindings and
		// properties, and the format is applied again afterwards.
		DAMeasureView measureView = getComputedMeasure( mv );
		if ( measureView != null )
		{
			MeasureViewHandle measureViewHandle = measureView.getMeasureViewHandle( );
			DesignElementHandle refBindingHandle = 
					measureViewHandle.getModelHandle( );
			DACalculationInfo newCalInfo = DACalculationHelper.prepareCalculationInfo( mv,
					getReportItem( ) );
			
			validateComputedMeasure(newCalInfo, false);
			
			ComputedColumnHandle columnHandle = addCalculationInfo( mv,
					false,
					refBindingHandle,
					newCalInfo );
			updateComputedMeasureFormat( measureView, columnHandle.getDataType( ), 
					mv.getAggregation().getFunction( ), 
					mv.getDataField() );
			return measureViewHandle;
		}
		return null;
	}
	
	private void addCubeMeasureBinding(List<DABoundDataColumn>refBindings) throws DAExecutionException
	{
		// Only bindings whose names are not yet available are added, all as BRE bindings. Existing
		// names are left untouched, so repeated validation does not duplicate them.
		if (refBindings != null)
		{
			//collect referenced bindings not yet available
			List<DABoundDataColumn>temBindings = new ArrayList<DABoundDataColumn>( );
			for ( DABoundDataColumn b : refBindings )
			{
				String name = b.getName( );
				if ( name != null )
				{
					boolean found = false;
					for ( DAColumnBinding column : getAvailableBindings( ) )
					{
						if ( name.equals( column.getName( ) ) )
						{
							found = true;
							break;
						}
					}
					if ( !found )
					{
						temBindings.add(b);
					}
				}
			}
			
			for (DABoundDataColumn b : temBindings)
			{
				addCalculationBinding( b, EXPRESSION_TYPE_BRE );
			}	
		}
	}

	private ComputedColumnHandle addCalculationInfo( MeasureView mv,
			boolean newAggregation, DesignElementHandle refBindingHandle,
			DACalculationInfo calInfo )
			throws DAExecutionException, BirtExpressionParseException
	{
		// For an edit, the measure's old user properties and every binding it referred to are
		// removed first, and its parameter bindings are added again. A new measure already had its
		// parameter bindings added during validation.
		if ( !newAggregation )
		{
			// remove user property
			DACalculationHelper.cleanUserProperties( refBindingHandle );

			// remove bindings referred by the measure
			for ( String s : DACalculationHelper.getRefBindingNames( mv.getMeasureName( ) ) )
			{
				DAColumnBinding columnBinding = getColumnBinding( s );
				if ( columnBinding != null )
				{
					columnBinding.delete( );
				}
			}
			//add parameter bindings
			for (DABoundDataColumn b : calInfo.getParamBindings( ))
			{
				addCalculationBinding( b, null );
			}	
		}

		//add calculation binding and user properties
		return addCalculationBindingAndProps( calInfo, refBindingHandle );
	}
	
	private void validateComputedMeasure(DACalculationInfo calInfo, boolean isNewAggregation) throws BirtExpressionParseException, DAExecutionException
	{
		//validate reference cube measure binding
		addCubeMeasureBinding( calInfo.getRefCubeMeasureBindings( ));

		// Referenced cube measure bindings and parameter bindings have been added before parsing,
		// because validateBRDExpression requires every column in the expression to be an available
		// binding.
		DABoundDataColumn directRefBinding = calInfo.getDirectRefBinding( );

		// add reference bindings
		for ( DABoundDataColumn b : calInfo.getParamBindings( ) )
		{
			addCalculationBinding( b, null );
		}
		// A direct binding with a non-empty time dimension allows cube measure references, passed
		// as allowCube. isNewAggregation is passed as ignoreDataType.
		boolean isWithTimeDimension = false;
		if (calInfo.getDirectRefBinding( ) != null 
				&& calInfo.getDirectRefBinding( ).getTimeDimension( ) != null 
				&& calInfo.getDirectRefBinding( ).getTimeDimension( ).length() >0)
		{
			isWithTimeDimension = true;
		}
		validateBRDExpression( directRefBinding.getName( ),
				directRefBinding.getExpression( ),
				directRefBinding.getAggregateFunction( ),
				isNewAggregation,
				isWithTimeDimension );	
	}

	private ComputedColumnHandle addCalculationBindingAndProps( DACalculationInfo calInfo,
			DesignElementHandle refBindingHandle ) throws DAExecutionException
	{
		// The direct binding is added, or reused, as a BRE binding, and the calculation's user
		// properties are placed on the measure's model element.
		ComputedColumnHandle columnHandle = addCalculationBinding( calInfo.getDirectRefBinding( ),
				null );
		DACalculationHelper.addUserProperties( refBindingHandle,
				calInfo.getUserProperties( ) );
		return columnHandle;
	}

	/**
	 * Adds a new calculation binding.
	 */
	private ComputedColumnHandle addCalculationBinding( DABoundDataColumn b,
			String bindingType ) throws DAExecutionException
	{
		// The binding type defaults to BRE.
		if (bindingType == null)
		{
			bindingType = EXPRESSION_TYPE_BRE;
		}
		ComputedColumnHandle bindingHandle = null;
		
		// Data type: COUNT and RANK give integer. Otherwise the binding's own type is used, or
		// else the type computed by parsing a non-blank expression, or else string.
		String dataType = "string";
		if (!"COUNT".equalsIgnoreCase( b.getAggregateFunction( ) ) && 
				!"RANK".equalsIgnoreCase( b.getAggregateFunction( ) ) 
				)
		{
			if (b.getDataType( ) != null )
			{
				dataType = b.getDataType( );
			}
			else
			{
				String expression = b.getExpression( );
				if ( expression != null && expression.trim( ).length( ) > 0 )
				{

					try
					{
						dataType = computeExpressionType( getBirtExpressionParser( getAvailableBindings( ) ),
								expression );
					}
					catch ( BirtExpressionParseException e )
					{
						throw new DAExecutionException( e );
					}
				}	
			}	
		}
		else
		{
			dataType = "integer";
		}
		
		// A binding with the same name is reused as it is, so its expression and type are not
		// updated.
		DAColumnBinding columnBinding = getColumnBinding( b.getName( ) );
		if ( columnBinding == null )
		{
			bindingHandle = addColumnBinding( b.getName( ),
					null,
					dataType,
					b.getExpression( ),
					bindingType,
					b.getAggregateFunction( ),
					b.getAggregationOns( ),
					b.getArgments( ),
					null,
					b.getCalculationType( ),
					b.getCalculationArgments( ),
					b.getTimeDimension( ),
					b.getRefDateType( ), 
					b.getRefDateValue( ), 
					true );
		}
		else
		{
			bindingHandle = columnBinding.getColumnBindingHandle( );
		}

		return bindingHandle;
	}

	/**
	 * Returns the computed measure view by its name.
	 * 
	 * @param mv
	 */
	@Override
	public DAMeasureView getComputedMeasure( MeasureView mv )
			throws DAExecutionException
	{
		// namespace
		if ( mv.getMeasureName( ) == null )
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );
		}

		// get its view handle
		DAMeasureView measureView = findComputedMeasureViewByName( mv.getMeasureName( ) );

		// existence of measure handle
		if ( measureView == null )
		{
			throw new DAExecutionException( EXCEPTION_COMPUTED_MEASURE_NAME_INVALID,
					new Object[]{
						mv.getMeasureName( ),
					} );	
		}

		return measureView;
	}

	/**
	 * Adds a calculated measure.
	 * 
	 * @param name
	 * @param aggregation
	 * @param index
	 * 
	 * @return calculated measure handle
	 */
	private MeasureViewHandle addComputedMeasure( String name,
			CrosstabAggregation aggregation, int index )
			throws DAExecutionException
	{
		// validate query expression
		String expression = null;
		// The expression must be present. It is parsed against the available bindings to find the
		// binding's data type before the measure is inserted.
		if ( aggregation == null
				|| ( expression = aggregation.getExpression( ) ) == null )
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_EXPRESSION_ISNULL,
					null );
		}

		List<DAColumnBinding> availableBindings = getAvailableBindings( );
		String dataType = null;
		try
		{
			// validate to find data type
			dataType = computeExpressionType( getBirtExpressionParser( availableBindings ),
					expression );
		}
		catch ( BirtExpressionParseException e )
		{
			throw new DAExecutionException( e );
		}

		// add measure
		ComputedMeasureViewHandle addedMeasureHandle = null;

		try
		{
			addedMeasureHandle = this.crosstabHandle.insertComputedMeasure( name,
					index );
		}
		catch ( SemanticException e1 )
		{
			throw new DAExecutionException( e1 );
		}

		// add resulting binding and apply to aggregation cell
		ComputedColumnHandle columnHandle = addColumnBinding( name,
				null,
				dataType,
				expression,
				EXPRESSION_TYPE_BRE,
				null,
				null,
				null,
				true );
		// The new binding shares the measure's name, and the cell's new data item reads it; styles
		// then come from an adjacent measure.
		DAMeasureView measureView = new DAMeasureView( super.designHandle,
				addedMeasureHandle );
		DAAggregationCell cell = measureView.getCell( );
		cell.addNewDataItem( columnHandle.getName( ) );

		DAMeasureView fromMeasureView = measureView.getAdjacentMeasureView( null );
		if ( fromMeasureView != null )
		{
			DAAggregationCell fromAggCell = fromMeasureView.getCell( );
			if (fromAggCell != null)
			{
				cell.copyStylesFrom(fromAggCell);
			}
		}
		
		applyStyle( measureView.getAggregationCells( ),
				fromMeasureView );

		return addedMeasureHandle;
	}

	/**
	 * Edits a calculated measure.
	 * 
	 * @param mv
	 */
	@Override
	public MeasureViewHandle editComputedMeasure( MeasureView mv )
			throws DAExecutionException
	{
		// namespace
		String newName = mv.getMeasureName( );
		if ( newName == null )
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_ISNULL,
					null );
		}

		// get its view handle
		DAMeasureView measureView = findComputedMeasureViewByName( newName );

		// existence of measure handle
		if ( measureView == null )
		{
			throw new DAExecutionException( EXCEPTION_COMPUTED_MEASURE_NAME_INVALID,
					new Object[]{
						newName,
					} );
		}

		// edit aggregation
		CrosstabAggregation aggr = mv.getAggregation( );
		// Only the binding named like the measure changes: its expression is replaced as BRE with
		// the aggregation's data type. The measure view itself is not modified.
		String expression = aggr.getExpression( );
		String type = aggr.getDataType( );

		// edit resulting binding
		DAColumnBinding columnBinding = getColumnBinding( newName );
		if ( columnBinding != null )
		{
			columnBinding.setExpression( expression, EXPRESSION_TYPE_BRE, type );
		}

		return measureView.getMeasureViewHandle( );
	}

	/**
	 * Finds the calculated measure by its name.
	 * 
	 * @param name
	 */
	private DAMeasureView findComputedMeasureViewByName( String name )
	{
		// A cube measure view with the name does not count.
		MeasureViewHandle handle = this.crosstabHandle.getMeasure( name );

		// It is safe to return <code>null</code> if no measure is found.
		if ( handle == null
				|| handle instanceof ComputedMeasureViewHandle == false )
		{
			return null;
		}

		return new DAMeasureView( super.designHandle, handle );
	}

	/**
	 * Delete measure by index
	 */
	@Override
	public void deleteMeasure( int index ) throws DAExecutionException
	{
		// Indexes with no measure throw EXCEPTION_MEASURE_INDEX_INVALID.
		DAMeasureView mv = getMeasureView( index );
		if ( mv != null )
		{
			deleteMeasureView( mv );
		}
		else
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_INDEX_INVALID,
					new Object[]{
						index
					} );
		}
	}

	/**
	 * Gets all used binding names of all measure views except specified
	 * measure view.
	 * 
	 * @param mvName
	 *            measure name of excluded measure view
	 * @return all used binding names
	 */
	private Set<String> getOtherMeasureViewBindings( String mvName )
			throws DAExecutionException
	{
		// Collects the binding names used by every measure view except the named one. A null name
		// excludes nothing.
		Set<String> result = new HashSet<String>( );

		List<DAMeasureView> views = getMeasureViews( );
		for ( DAMeasureView view : views )
		{
			if ( mvName != null && mvName.equals( view.getMeasureName( ) ) )
			{
				continue;
			}
			view.loadColumnBindingNames( result );
		}

		return result;
	}

	/**
	 * Delete measure
	 */
	@Override
	public void deleteMeasure( String name ) throws DAExecutionException
	{
		// get its view handle
		DAMeasureView measureView = getMeasureView( name );

		// existence of measure handle
		if ( measureView != null )
		{
			deleteMeasureView( measureView );
		}
		else
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_INVALID,
					new Object[]{
						name,
					} );
		}
	}

	/**
	 * Deletes one measure view. It deletes all relevant filters and sorts.
	 * 
	 * @param measureView
	 */
	private void deleteMeasureView( DAMeasureView measureView )
			throws DAExecutionException
	{
		Map headerCache = null;
		// Deleting the last measure changes the header layout, so the level header cells are
		// captured first and restored at the end.
		if ( getMeasureCount( ) == 1 )
		{
			// cache header
			headerCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
					true );
		}

		boolean isComputedMeasure = measureView.isComputedMeasure( );

		// cells whose bindings may be removed
		List<DAAggregationCell> cellList = new ArrayList<DAAggregationCell>( );
		cellList.add( measureView.getCell( ) );
		// Computed measures that are not linked data model measures offer only their measure cell;
		// others also offer all their aggregation cells.
		if ( !isComputedMeasure || measureView.isLinkedDataModelMeasureView( ))
		{
			cellList.addAll( measureView.getAggregationCells( ) );
		}

		// validate used binding names then delete necessary columns
		Set<String> needRemovedBindings = new HashSet<String>( );
		String currentMVName = measureView.getMeasureName( );
		// validate no other measure view referred the same column reference
		Set<String> otherMeasureViewRef = getOtherMeasureViewBindings( currentMVName );
		// detect keys not in other measure views
		for ( DAAggregationCell cell : cellList )
		{
			for ( DADesignElement de : cell.getAllDesignElements( ) )
			{
				if ( de instanceof DADataItem )
				{
					DADataItem dataItem = (DADataItem) de;
					// For cube measures, a data item counts only when its binding refers back to
					// this measure, so items bound to other measures are left alone. Computed
					// measures count every data item in their cells.
					if ( !isComputedMeasure
							&& ( dataItem.getColumnBinding( ) == null || !currentMVName.equals( dataItem.getColumnBinding( )
									.getRefMeasureName( isLinkedDataModel( ) ) ) ) )
					{
						continue;
					}
					String reference = dataItem.getResultSetColumn( );
					// A binding is removed only when no other measure view uses it.
					if ( otherMeasureViewRef.contains( reference ) == false )
					{
						// detected
						needRemovedBindings.add( reference );
					}
				}
			}
		}

		DesignElementHandle handle = measureView.getElementHandle( );
		try
		{
			// The view is dropped before cleanup, so the measure count read below no longer
			// includes it.
			handle.drop( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}

		// delete filters be used
		DAFilterHelper.deleteFilterByRefKeyBindings( this,
				needRemovedBindings );
		
		// delete filters be used
		int measureCount = this.crosstabHandle.getMeasureCount( );
		// Filters that use removed bindings are deleted from the crosstab and from each remaining
		// measure view, then from each level view together with sort keys on those bindings.
		for ( int i = 0; i < measureCount; i++ )
		{
			DAMeasureView mView = getMeasureView( i );
			DAFilterHelper.deleteFilterByRefKeyBindings( mView,
					needRemovedBindings );
		}

		// delete sorts be used
		List<DALevelView> levelViews = getLevelViews( ICrosstabConstants.ROW_AXIS_TYPE );
		levelViews.addAll( getLevelViews( ICrosstabConstants.COLUMN_AXIS_TYPE ) );

		// delete sort
		for ( DALevelView levelView : levelViews )
		{
			// delete filters be used
			DAFilterHelper.deleteFilterByRefKeyBindings( levelView,
					needRemovedBindings );
			// delete sort keys
			levelView.clearSortByKeyBindings( needRemovedBindings );

			// With no measures left, the level views' aggregation headers are cleared as well.
			if ( measureCount <= 0 )
			{
				levelView.clearAggregationHeader( );
			}
		}

		// delete validated column binding
		for ( String str : needRemovedBindings )
		{
			// Bindings are dropped last, after filters and sorts no longer refer to them.
			ComputedColumnHandle ccHandle = getComputedColumnHandle( str );
			try
			{
				if ( ccHandle != null )
				{
					ccHandle.drop( );
				}
			}
			catch ( PropertyValueException e )
			{
				throw new DAExecutionException( e );
			}

		}

		if ( headerCache != null )
		{
			DACrosstabUtil.synchronizeLevelHeader( this.crosstabHandle,
					headerCache );
		}
	}

	/**
	 * Removes excluded measures.
	 * 
	 * @param keptMeasureNameList
	 * @param keepComputed
	 */
	@Override
	public void removeExcludedMeasures( List keptMeasureNameList,
			boolean keepComputed ) throws DAExecutionException
	{
		// A null list keeps everything. keepComputed is passed on to getAllMeasureNames to choose
		// the measure names considered.
		if ( keptMeasureNameList == null )
		{
			return;
		}

		// all measures
		for ( String measureName : DACrosstabUtil.getAllMeasureNames( this.crosstabHandle,
				keepComputed ) )
		{
			if ( keptMeasureNameList.contains( measureName ) == false )
			{
				deleteMeasure( measureName );
			}
		}
	}

	/**
	 * Hides the measure header.
	 */
	@Override
	public void hideMeasureHeader( boolean hide ) throws DAExecutionException
	{
		try
		{
			// backup header and footer cells
			boolean hasInnerMostLevel = false;
			// When showing, hasTotal means the first count from getCrosstabHeaderRowAndColumnCount
			// is 1, and hasRedundantHeader means the row axis also has a level header; then the
			// column level header is shown again afterwards. Without a row level header, only the
			// column axis header cells are captured.
			boolean hasTotal = false, hasRedundantHeader = false;
			Map footerRowCache = null;
			if ( hide == false )
			{
				hasInnerMostLevel = DACrosstabUtil.hasLevelHeader( this.crosstabHandle,
						ICrosstabConstants.ROW_AXIS_TYPE );

				int[] info = CrosstabUtil.getCrosstabHeaderRowAndColumnCount( this.crosstabHandle );
				// header and footer level header
				hasTotal = info[0] == 1;
				hasRedundantHeader = hasTotal && hasInnerMostLevel;

				if ( hasInnerMostLevel == false )
				{
					footerRowCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
							ICrosstabConstants.COLUMN_AXIS_TYPE,
							true );
				}
			}

			if ( footerRowCache == null )
			{
				// Hiding, or showing while a row level header exists, captures all level header
				// cells instead.
				footerRowCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
						true );
			}
			// hide
			this.crosstabHandle.setHideMeasureHeader( hide );

			// adjust header and footer
			DACrosstabUtil.synchronizeLevelHeader( this.crosstabHandle,
					footerRowCache );

			// show the level header of axis 1
			if ( hasRedundantHeader )
			{
				try
				{
					DACrosstabUtil.showLevelHeader( this.crosstabHandle, ICrosstabConstants.COLUMN_AXIS_TYPE );
				}
				catch ( SemanticException e )
				{
					throw new DAExecutionException( e );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Hides or shows the level header.
	 * 
	 * @param hide
	 *            true: hide header of indexed level
	 * @param axisType
	 *            axis type
	 */
	@Override
	public void hideLevelHeader( boolean hide, int axisType )
			throws DAExecutionException
	{
		try
		{
			// Hides or shows the level header of the given axis; failures are wrapped.
			if ( hide )
			{
				DACrosstabUtil.hideLevelHeader( this.getReportItem( ), axisType );
			}
			else
			{
				DACrosstabUtil.showLevelHeader( this.getReportItem( ), axisType );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Returns the measure view of the given name, failing if it is not defined.
	 * 
	 * @param name
	 */
	@Override
	public DAMeasureView getRequiredMeasureView( String name )
			throws DAExecutionException
	{
		// get its view handle
		MeasureViewHandle handle = this.crosstabHandle.getMeasure( name );

		// existence of measure handle
		if ( handle == null )
		{
			throw new DAExecutionException( EXCEPTION_MEASURE_NAME_INVALID,
					new Object[]{
						name,
					} );
		}

		// Unlike getMeasureView(String), no linked data model fallback is tried.
		return new DAMeasureView( super.designHandle, handle );
	}

	@Override
	public DAMeasureView getMeasureView(String cubeMeasureName) {
		// A null name returns null instead of failing.
		if(cubeMeasureName == null){
			return null;
		}
		
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(cubeMeasureName);
		// When no view has the name and the crosstab uses a linked data model, the first computed
		// measure view whose referenced measure name equals it is returned.
		if(measureViewHandle == null){
			/*
			 * For linked data model: look up the computed measure referring to this name.
			 */
			if(isLinkedDataModel()){
				Iterator<DAMeasureView> iterator = getMeasureViews().iterator();
				DAMeasureView measureView;
				while(iterator.hasNext()){
					measureView = iterator.next();
					if(measureView.isComputedMeasure() && cubeMeasureName.equals(measureView.getRefMeasureName())){
						return measureView;
					}
				}
				return null;
			}
			
			return null;
		}
		
		return new DAMeasureView(designHandle, measureViewHandle);
	}
	
	@Override
	public IDAMeasureView getLinkedDataModelMeasureView(String baseMeasureName, String function) throws DAExecutionException {
		// Matches linked data model measure views by exact referenced measure name and by
		// aggregate function ignoring case. Example: base Sales with "sum" matches a view over
		// Sales with SUM.
		Iterator<DAMeasureView> measureViews = getMeasureViews().iterator();
		DAMeasureView daMeasureView;
		String measureName;
		String aggregateFunction;
		while(measureViews.hasNext()){
			daMeasureView = measureViews.next();
			if(daMeasureView.isLinkedDataModelMeasureView()){
				measureName = daMeasureView.getRefMeasureName();
				aggregateFunction = daMeasureView.getAggregateFunction();
				if(measureName != null && aggregateFunction != null && measureName.equals(baseMeasureName) && aggregateFunction.equalsIgnoreCase(function)){
					return daMeasureView;
				}
				
			}
		}
		return null;
	}
	
	@Override
	public DALevelView getRequiredLevelView(String cubeLevelName) throws DAExecutionException{
		// Fails with EXCEPTION_LEVEL_NAME_INVALID when getLevelView finds nothing.
		DALevelView daLevelView = getLevelView(cubeLevelName);
		if(daLevelView == null)
			throw new DAExecutionException(EXCEPTION_LEVEL_NAME_INVALID,new Object[]{cubeLevelName});
		return daLevelView;
	}

	@Override
	public DALevelView getLevelView(String fullLevelName)throws DAExecutionException{
		// The name must be non-null, since splitLevelName throws otherwise. A dimension not on the
		// crosstab gives null.
		String[] levelNames = splitLevelName(fullLevelName);
		DADimensionView dimensionView = getDimensionView(levelNames[0]);
		if(dimensionView == null){
			return null;
		}
		return dimensionView.getLevelView(levelNames[1]);
	}

	@Override
	public DALevelView getLevelView(int axisType,int index)throws DAExecutionException{
		// The index counts levels across all dimensions of the axis; see getLevelViewHandle.
		return new DALevelView(designHandle, getLevelViewHandle(axisType, index));
	}
	
	@Override
	public List<DALevelView> getLevelViews(int axisType){
		// Levels come in axis order: each dimension in turn, with its levels in stored order. A
		// new list is returned on each call, so callers may append to it.
		List<DALevelView> levelViewList = new ArrayList<DALevelView>();
		List<LevelViewHandle> levelViewHandleList = getLevelViewHandles(axisType);
		for(LevelViewHandle levelViewHandle: levelViewHandleList){
			levelViewList.add(new DALevelView(designHandle, levelViewHandle));
		}
		return levelViewList;
	}
	
	@SuppressWarnings("unchecked")
	private List<LevelViewHandle> getLevelViewHandles(int axisType){
		List<LevelViewHandle> levelViewList = new ArrayList<LevelViewHandle>();
		DimensionViewHandle dimensionViewHandle;
		LevelViewHandle levelViewHandle;
		int levelCount;
		
		final int dimensionCount = crosstabHandle.getDimensionCount(axisType);
		for(int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++){
			dimensionViewHandle = crosstabHandle.getDimension(axisType, dimensionIndex);
			levelCount = dimensionViewHandle.getLevelCount();
			for(int levelIndex = 0; levelIndex < levelCount; levelIndex++){
				levelViewHandle = dimensionViewHandle.getLevel(levelIndex);
				levelViewList.add(levelViewHandle);
			}
		}
		return levelViewList;
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public List<DALevelView> getLevelViews(String cubeDimensionName){
		List<DALevelView> levelViewList = new ArrayList<DALevelView>();
		List<LevelViewHandle> levelViewHandleList = getLevelViewHandles(cubeDimensionName);
		for(LevelViewHandle levelViewHandle:levelViewHandleList){
			levelViewList.add(new DALevelView(designHandle, levelViewHandle));
		}
		return levelViewList;
	}
	
	private List<LevelViewHandle> getLevelViewHandles(String cubeDimensionName){
		List<LevelViewHandle> levelViewList = new ArrayList<LevelViewHandle>();
		// The dimension must be on the crosstab, because getLevelCount is called on the view
		// without a null check.
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		int levelCount = dimensionViewHandle.getLevelCount();
		for(int i = 0; i < levelCount; i++){
			levelViewList.add(dimensionViewHandle.getLevel(i));
		}
		return levelViewList;
	}
	
	@Override
	public List<String> getLevelNames(String cubeDimensionName){
		// Returns short level names. An absent dimension gives an empty list, and entries for
		// which DAExpressionUtil.getLevelName returns null are skipped.
		List<String> levelNameList = new ArrayList<String>();
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		if(dimensionViewHandle == null){
			return levelNameList;
		}
		int levelCount = dimensionViewHandle.getLevelCount();
		String cubeLevelName;
		for(int i = 0; i < levelCount; i++){
			cubeLevelName = dimensionViewHandle.getLevel(i).getCubeLevelName();
			cubeLevelName = DAExpressionUtil.getLevelName(cubeLevelName);
			if(cubeLevelName != null){
				levelNameList.add(cubeLevelName);
			}
		}
		return levelNameList;
	}
	
	private DADimensionView getRequiredDimensionViewByFullLevelName(String fullLevelName) throws DAExecutionException {
		/**
		 * We need to check the validation of the full name.
		 */
		if(fullLevelName == null)
			throw new DAExecutionException(EXCEPTION_LEVEL_NAME_ISNULL, null);
		else{ 
			// Only the dimension part is used, and that dimension must be on the crosstab.
			String[]twoNames = splitLevelName(fullLevelName);
			String dimensionName = twoNames[0];
			return getRequiredDimensionView(dimensionName);
		}
	}

	/**
	 * Splits a full level name into its dimension name and level name.
	 */
	private String[] splitLevelName(String fullLevelName)
			throws DAExecutionException {
		// Fails on null; otherwise CubeUtil.splitLevelName gives the dimension at index 0 and the
		// level at index 1.
		String[] names = null;
		if(fullLevelName == null)
			throw new DAExecutionException(EXCEPTION_LEVEL_NAME_ISNULL, null);
		else{ 
			names = CubeUtil.splitLevelName(fullLevelName);
		}
		return names;
	}

	
	/**
	 * Maps the given axis type to the crosstab view axis: 1 stays 1, anything else becomes 0.
	 */
	private int getAxisType(int axisType) {
		return axisType == ICrosstabConstants.COLUMN_AXIS_TYPE ? ICrosstabConstants.COLUMN_AXIS_TYPE : ICrosstabConstants.ROW_AXIS_TYPE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void showDetail(String fullLevelName)
			throws DAExecutionException {
		// The dimension and the level must both be on the crosstab; getRequiredLevelView is called
		// only for its check.
		DADimensionView dimensionView = getRequiredDimensionViewByFullLevelName(fullLevelName);
		// Validates that the level exists.
		getRequiredLevelView(fullLevelName);
		
		List<LevelView> newLevelViews = new ArrayList<LevelView>();
		boolean isFoundCurrentLevel = false;
		LevelView newLevelView;
		
		HierarchyHandle hierarchyHandle = dimensionView.getCubeDimension().getDefaultHierarchy();
		LevelHandle currentLevel;
		int levelCount = hierarchyHandle.getLevelCount();
		// Collects every hierarchy level after the given one. The match test comes after the add,
		// so the given level itself is not included. Example: hierarchy Year, Quarter, Month with
		// Year given yields Quarter and Month.
		for(int i = 0; i < levelCount; i++){
			currentLevel = hierarchyHandle.getLevel(i);
			/**
			 * Push the LevelViews into LevelViewList only when they
			 * follow the current one.
			 */
			if(isFoundCurrentLevel){
				newLevelView = new LevelView();
				newLevelView.setLevelName(currentLevel.getName());
				newLevelViews.add(newLevelView);
			}
			
			/**
			 * We need to identify whether the current found level equals the
			 * LevelView the design want to get detail.
			 */
			if(currentLevel.getFullName().equals(fullLevelName)){
				isFoundCurrentLevel = true;
			}
		}

		if(!newLevelViews.isEmpty()){
			// The dimension view's current definition gets the new levels and is passed to
			// addDimension without deleting, so existing levels stay and only missing ones are
			// inserted.
			DimensionView newDimension = dimensionView.getView();
			LevelViewList newLevelViewList = new LevelViewList();
			LevelView[] newLevelViewArray = new LevelView[newLevelViews.size()];
			newLevelViewList.setLevelView(newLevelViews.toArray(newLevelViewArray));
			newDimension.setLevels(newLevelViewList);
			addDimension(newDimension, false);
			
			/**
			 * The drillers should be cleared when we drill down the
			 * Dimension.
			 */
			
			CrosstabViewHandle crosstabViewHandle = getCrosstabView(newDimension.getDimension());
			// Drillers on the dimension are cleared after showing detail.
			DADrillHelper.clearDrillers(crosstabViewHandle, newDimension.getDimension());
		}
		return;
	}

	@Override
	public void hideDetail(String fullLevelName)
			throws DAExecutionException {
		/**
		 * The rule for hide detail: if detailed information for a specific
		 * level is hid, all the levels after that one are hid too.
		 */
		DADimensionView dimensionView = getRequiredDimensionViewByFullLevelName(fullLevelName);
		// Validates that the level exists.
		getRequiredLevelView(fullLevelName);
		
		List<LevelView> rejectedLevelViews = new ArrayList<LevelView>();
		LevelView levelView;
		DALevelView daLevelView;
		boolean isFoundCurrentView = false;
		// Collects the levels after the given one on the dimension view, in view order. Example:
		// view Year, Quarter, Month with Quarter given removes Month only; the last level removes
		// nothing.
		int levelCount = dimensionView.getLevelCount();
		for(int i = 0; i < levelCount; i++){
			daLevelView = dimensionView.getLevelView(i);
			if(isFoundCurrentView){
				levelView = daLevelView.getView();
				rejectedLevelViews.add(levelView);
			}else{
				if(daLevelView.getFullLevelName().equals(fullLevelName)){
					isFoundCurrentView = true;
				}
			}
		}
		
		if(!rejectedLevelViews.isEmpty()){
			deleteDimension(dimensionView.getReportItem().getCubeDimensionName(), rejectedLevelViews);
		}
		return;
	}

	@Override
	public boolean reorderDimension(int fromAxisType, int fromDimensionIndex,
			int toAxisType, int toDimensionIndex)
			throws DAExecutionException {
		boolean  isChanged = false;
		// The source axis is normalized only to find the view. The raw fromAxisType is what the
		// pivot and the comparisons below use.
		int oldAxisType = getAxisType(fromAxisType);
		CrosstabViewHandle orignalCrosstabViewHandle = getRequiredCrosstabView(oldAxisType);
		DimensionViewHandle dimensionViewHandle = orignalCrosstabViewHandle.getDimension(fromDimensionIndex);
		if(dimensionViewHandle == null){
			throw new DAExecutionException(EXCEPTION_DIMENSION_INDEX_INVALID, new Object[]{fromDimensionIndex});
		}
		try{
			String cubeDimensionName = dimensionViewHandle.getCubeDimensionName();

			// A negative target axis means the same axis. Nothing happens for a negative target
			// index, or when the target axis and index equal the source.
			if(toAxisType < 0){
				toAxisType = fromAxisType;
			}
			if(toDimensionIndex >= 0 && (toAxisType != fromAxisType || toDimensionIndex != fromDimensionIndex)){
	
				/**
				 * Store old binding information to synchronize level change.
				 */
				Map<String, String> oldBindingNameMap = getOldMeasureBindingMap();
				
				/**
				 * Record original GrandTotal information.
				 */
				Map<Integer, List[]> grandTotalMap = cacheGrandTotalOnDetail();
							
				/**
				 * Store original Level header row cell handle in header table cell.
				 */
				Map<CrosstabCellHandle, RowHandle> originalLevelHeaderMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);
	
				/**
				 * Pivot dimension on the target place.
				 */
				crosstabHandle.pivotDimension(fromAxisType, fromDimensionIndex, toAxisType, toDimensionIndex);
	
				/**
				 * Special handling for linked data model.
				 */
				boolean isLinkedDataModel = isLinkedDataModel();
				
				// Moving to the other axis: linked data model crosstabs verify members on both
				// views, while cube crosstabs move the dimension's drillers and member filters to
				// the target view. Within one axis, the view's members are verified.
				if(toAxisType != fromAxisType){
					if(isLinkedDataModel){
						verifyMembers(getCrosstabView(ICrosstabConstants.ROW_AXIS_TYPE));
						verifyMembers(getCrosstabView(ICrosstabConstants.COLUMN_AXIS_TYPE));
					}else{
						reorderDimensionDrill(orignalCrosstabViewHandle, cubeDimensionName, toAxisType);
					}
				}else{
					verifyMembers(orignalCrosstabViewHandle);
				}
					
				/**
				 * Synchronize level changes.
				 */
				synchronizeLevelChanges(oldBindingNameMap, fromAxisType, grandTotalMap);
				
				/**
				 * Synchronize level header information.
				 */
				DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, originalLevelHeaderMap);
				// Returning true lets addDimension skip its own synchronization.
				isChanged =  true;
			}
			return isChanged;
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public boolean reorderDimension(String cubeDimensionName, int toAxisType,
			int toDimensionIndex) throws DAExecutionException {
		boolean  isChanged = false;
		
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		if(dimensionViewHandle == null){
			throw new DAExecutionException(EXCEPTION_DIMENSION_NAME_INVALID, new Object[]{cubeDimensionName});
		}
		try{
			// Same as the index variant, except that the source axis and index are taken from the
			// dimension's view.
			int fromDimensionIndex = dimensionViewHandle.getIndex();
			int fromAxisType = dimensionViewHandle.getAxisType();
			if(toAxisType < 0){
				toAxisType = fromAxisType;
			}
			
			CrosstabViewHandle orignalCrosstabViewHandle = getRequiredCrosstabView(getAxisType(fromAxisType));
			
			if(toDimensionIndex >= 0 && (toAxisType != fromAxisType || toDimensionIndex != fromDimensionIndex)){
	
				/**
				 * Store old binding information to synchronize level change.
				 */
				Map<String, String> oldBindingNameMap = getOldMeasureBindingMap();
				
				/**
				 * Record original GrandTotal information.
				 */
				Map<Integer, List[]> grandTotalMap = cacheGrandTotalOnDetail();
				
				/**
				 * Store original Level header row cell handle in header table cell.
				 */
				Map<CrosstabCellHandle, RowHandle> originalLevelHeaderMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);
						
				/**
				 * Pivot dimension on the target place.
				 */
				crosstabHandle.pivotDimension(cubeDimensionName, toAxisType, toDimensionIndex);
				
				boolean isLinkedDataModel = isLinkedDataModel();
				
				if(toAxisType != fromAxisType){
					if(isLinkedDataModel){
						verifyMembers(getCrosstabView(ICrosstabConstants.ROW_AXIS_TYPE));
						verifyMembers(getCrosstabView(ICrosstabConstants.COLUMN_AXIS_TYPE));
					}else{
						reorderDimensionDrill(orignalCrosstabViewHandle, cubeDimensionName, toAxisType);
					}
				}else{
					verifyMembers(orignalCrosstabViewHandle);
				}
					
				/**
				 * Synchronize level changes.
				 */
				synchronizeLevelChanges(oldBindingNameMap, fromAxisType, grandTotalMap);
				
				/**
				 * Synchronize level header information.
				 */
				DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, originalLevelHeaderMap);
				
				isChanged =  true;
			}
			return isChanged;
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void reorderDimensionDrill(CrosstabViewHandle originalCrosstabViewHandle,
			String cubeDimensionName, int toAxisType) throws DAExecutionException{

		// Nothing is moved when the old view has no drillers or member filters for the dimension.
		List<MemberValueHandle> drillers = DADrillHelper.getDrillerAndMemberFilterHandles(originalCrosstabViewHandle, cubeDimensionName);
		if(drillers == null || drillers.size() <= 0){
			return;
		}
		
		CrosstabViewHandle drillDesCrosstabViewHandle = getOrAddCrosstabView(toAxisType);
		MemberValueHandle copiedMemberValueHandle;
		for(MemberValueHandle orignalMemberHandle: drillers){
			// Each handle is copied into the module, added to the target view (created if
			// missing), and only then dropped from the old view.
			copiedMemberValueHandle = (MemberValueHandle)orignalMemberHandle.copy().getHandle(designHandle.getModule()); //Copy into new handle.
			try{
				drillDesCrosstabViewHandle.addMember(copiedMemberValueHandle);
				orignalMemberHandle.drop();
			}catch(SemanticException e){
				throw new DAExecutionException(e);
			}
		}
	}

	@Override
	public void reorderMeasure(int fromMeasureIndex, int toMeasureIndex)
			throws DAExecutionException {
		// A negative target or an unchanged position returns at once. The source index must name a
		// measure.
		if(toMeasureIndex < 0 || fromMeasureIndex == toMeasureIndex){
			return;
		}
		
		/**
		 * Validate measure list.
		 */
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(fromMeasureIndex);
		if(measureViewHandle == null){
			throw new DAExecutionException(EXCEPTION_MEASURE_INDEX_INVALID, new Object[]{fromMeasureIndex});
		}
		
		try{
			// Reordering moves the item within the crosstab's measures list property.
			PropertyHandle propertyHandle = crosstabHandle.getModelHandle().getPropertyHandle("measures");
			propertyHandle.moveItem(fromMeasureIndex, toMeasureIndex);
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void reorderMeasure(String cubeMeasureName, int toMeasureIndex)
			throws DAExecutionException {
		if(toMeasureIndex < 0){
			return;
		}
		
		/**
		 * Validate measure list.
		 */
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(cubeMeasureName);
		if(measureViewHandle == null){
			throw new DAExecutionException(EXCEPTION_MEASURE_NAME_INVALID, new Object[]{cubeMeasureName});
		}
		
		// The current index is read from the measure view before comparing with the target.
		int fromMeasureIndex = measureViewHandle.getIndex();
		
		if(fromMeasureIndex == toMeasureIndex){
			return;
		}
		
		try{
			PropertyHandle propertyHandle = crosstabHandle.getModelHandle().getPropertyHandle("measures");
			propertyHandle.moveItem(fromMeasureIndex, toMeasureIndex);
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public DALevelView getInnerMostLevelView(int axisType) {
		// Returns null when the axis has no levels.
		LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(crosstabHandle, axisType);
		return levelViewHandle != null ? new DALevelView(designHandle, levelViewHandle) : null;
	}
	
	@Override
	public String getInnerMostLevelName(int axisType) {
		LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(crosstabHandle, axisType);
		return levelViewHandle != null ? levelViewHandle.getCubeLevelName() : null;
	}

	@Override
	public void addGrandTotal(int axisType,
			List<Integer> measureIndexList, List<String> aggregationList)
			throws DAExecutionException {
		// Adds grand totals without per-measure expression flags.
		addGrandTotal( axisType,measureIndexList, aggregationList, null);
	}



	@Override
	@SuppressWarnings("unchecked")
	public void addGrandTotal(int axisType,
			List<Integer> measureIndexList, List<String> aggregationList, List<Boolean> grandTotalExpressionList)
			throws DAExecutionException {
		/**
		 * Judge if grand total has not been added for the measure axis. If it's true, we will try style matching.
		 */
		List<MeasureViewHandle> measureViewList = getMeasureViewHandleList(measureIndexList);
		// Measures not yet aggregated on this axis are noted before the total is added; only these
		// get styles copied from a neighbour below.
		List<MeasureViewHandle> nonAggregationOnMeasureList = new ArrayList<MeasureViewHandle>();
		boolean isAggregationOn;
		for(MeasureViewHandle measureViewHandle : measureViewList){
			isAggregationOn = CrosstabModelUtil.isAggregationOn(measureViewHandle, null, axisType);
			if(!isAggregationOn){
				nonAggregationOnMeasureList.add(measureViewHandle);
			}
		}
		
		try{
			// addGrandTotal returns the new header cell or null. In the null case the existing
			// header cell receives the label.
			CrosstabCellHandle grandTotalCellHandle = getReportItem().addGrandTotal(axisType, measureViewList, aggregationList);
			
			// When given, the expression flags restore the JS measure form of each new grand total
			// binding, parallel to measureIndexList.
			if(grandTotalExpressionList != null){
				updateGrandTotalBindingExpr(axisType, getMeasureViewHandleList(measureIndexList), grandTotalExpressionList);
			}

			DACrosstabCell firstDaCrosstabCell = null;
			if(grandTotalCellHandle != null){
				firstDaCrosstabCell = new DACrosstabCell(designHandle, grandTotalCellHandle);
			}else{
				firstDaCrosstabCell = getGrandTotalHeaderCell(axisType);
			}
			if(firstDaCrosstabCell != null){
				List<?> cellElementsList = firstDaCrosstabCell.getReportItem().getContents();
				// The label text comes from the localized messages for the context's locale. The
				// first existing label receives it, or a new label is added to an empty cell.
				String text = DAMessages.getString("messages.defaultGrandTotalLabel", DAThreadLocal.getContext().getLocale());
				if(!cellElementsList.isEmpty()){
					for(Object element : cellElementsList){
						if(element instanceof LabelHandle){
							((LabelHandle)element).setText(text);
							break;
						}
					}
				}else{
					firstDaCrosstabCell.addNewLabel(text);
				}
			}
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
		
		// Plot charts in grand total cells (level null) get the chosen functions.
		this.updatePlotChartAggregateFunction(null, axisType, measureViewList, aggregationList);	
		
		/**
		 * Use an adjacent measure as source for style matching.
		 */
		List<MeasureViewHandle> styleMatchMeasures = new ArrayList<MeasureViewHandle>(nonAggregationOnMeasureList);
		// The list passed to getAdjacentMeasureView loses one measure after each measure is
		// styled.
		for(MeasureViewHandle measureViewHandle : nonAggregationOnMeasureList){
			DAMeasureView daMeasureView = new DAMeasureView(designHandle, measureViewHandle);
			DAMeasureView aggregationOnDaMeasureView = daMeasureView.getAdjacentMeasureView(styleMatchMeasures);
			
			List<DAAggregationCell> aggregationCells = daMeasureView.getAggregationCells(axisType, null);
			applyStyle(aggregationCells, aggregationOnDaMeasureView);
			styleMatchMeasures.remove(measureViewHandle);
		}
		
		/**
		 * Since at least one grand total has been added, we need to take other grand totals
		 * use the same location. 
		 */
		String loc = getGrandTotalsDisplayOption();
		// The stored grand total display option, when it is before or after, is set on this axis
		// view so every grand total follows it.
		if(loc != null){
			String newLoc = null;
			if(loc.equalsIgnoreCase(DISPLAY_OPTION_BEFORE)){
				newLoc = DISPLAY_OPTION_BEFORE;
			}else if(loc.equalsIgnoreCase(DISPLAY_OPTION_AFTER)){
				newLoc = DISPLAY_OPTION_AFTER;
			}
			if(newLoc != null){
				CrosstabViewHandle crosstabViewHandle = getCrosstabView(axisType);
				if(crosstabViewHandle != null){
					try{
						crosstabViewHandle.setGrandTotalLocation(newLoc);
					}catch(SemanticException e){
						throw new DAExecutionException(e);
					}
				}
			}
		}
	}
	
	/**
	 * get comparison crosstab comparison value.
	 * @param levelView
	 * @param comparison
	 * @throws DAExecutionException 
	 */
	@Override
	public void getComparisonList(IDALevelView levelView,CrosstabComparison comparison) throws DAExecutionException{

		String firstConditionStr = null;
		String secondConditionStr = null;
		// Stored conditions are read only when their property definitions exist, and each is
		// parsed back by getCrosstabCondition.
		if(designElementHandle.getUserPropertyDefnHandle("__DA_" + levelView.getAxisType() + "_FIRST_CONDITION") != null)
			firstConditionStr = designElementHandle.getStringProperty("__DA_" + levelView.getAxisType() + "_FIRST_CONDITION");
		if(designElementHandle.getUserPropertyDefnHandle("__DA_" + levelView.getAxisType() + "_SECOND_CONDITION") != null)
			secondConditionStr = designElementHandle.getStringProperty("__DA_" + levelView.getAxisType() + "_SECOND_CONDITION");
		
		if(firstConditionStr != null){
			comparison.setFirstCondition(getCrosstabCondition(firstConditionStr));
		}
		if(secondConditionStr != null){
			comparison.setSecondCondition(getCrosstabCondition(secondConditionStr));	
		}
		
		Map<String, String> advanceMap = getComparisonDetails(levelView.getAxisType());
		// Labels and flags come from getComparisonDetails, which is keyed on the FIRST_EXPR
		// property. The boolean flags are stored as the strings "true" or "false".
		if(advanceMap != null ){
			comparison.setLabel(advanceMap.get("comparisionLabel"));
			comparison.setFirstConditionLabel(advanceMap.get("firstSubTotalLabel"));
			comparison.setSecondConditionLabel(advanceMap.get("secondSubTotalLabel"));
			comparison.setShowAll(Boolean.parseBoolean(advanceMap.get("showAll")));
			comparison.setShowSubTotal(Boolean.parseBoolean(advanceMap.get("subTotal")));	
		}
	}


	private CrosstabComparisonCondition getCrosstabCondition(String conditionStr){
		// Reverses addCompareConditionProperty: entries are split on "::", and each on "=", into
		// level name and value. Example: "A=1::B=" gives (A, 1) and (B, ""), because String.split
		// drops trailing empty parts and a single part means an empty value.
		String[] conditionStrArray = conditionStr.split("::");
		CrosstabComparisonValue[] comparisonValueArray = new CrosstabComparisonValue[conditionStrArray.length];
		for(int i=0;i<conditionStrArray.length;i++){
			String[] singleValue = conditionStrArray[i].split("=");
			CrosstabComparisonValue value = new CrosstabComparisonValue();
			value.setLevelName(singleValue[0]);
			if(singleValue.length == 1)
				value.setValue("");
			else
				value.setValue(singleValue[1]);
			comparisonValueArray[i] = value;
		}
		return new CrosstabComparisonCondition(comparisonValueArray);
	}


	@SuppressWarnings("unchecked")
	private void removeComparisonBindings(int axisType) throws DAExecutionException{
		// Drops the comparison bindings of every measure's grand total cell on the axis.
		List<MeasureViewHandle> measureViewHandleList = this.getMeasureViewHandleList();
		if(measureViewHandleList != null && measureViewHandleList.size()>0){
			for(MeasureViewHandle measure:measureViewHandleList)
				removeComparisonBinding(axisType,measure);
		}
	}
	

	/**
	 * Drops the column bindings used by the comparison contents of the grand total cell.
	 * @param axisType
	 * @param measureViewHandle
	 * @throws DAExecutionException 
	 */
	@SuppressWarnings("unchecked")
	private void removeComparisonBinding(int axisType,MeasureViewHandle measureViewHandle) throws DAExecutionException {
		
		List<String> removeBindingList = new ArrayList<String>();
		// Finds the bindings behind the comparison contents of this measure's grand total cell and
		// drops them from the crosstab's bindings.
		DAAggregationCell daAggregationCell = getGrandTotalCell(axisType,measureViewHandle);
		if(daAggregationCell != null){
			List contentList = daAggregationCell.getReportItem().getContents();
			Map<String, DAColumnBinding> bindingNamesHashMap = this.getCrosstab().getAvailableBindingMap();
			if(contentList == null)
				return;
			for(Object obj : contentList){
				// A grid with one row holds the three data items across its cells; a grid with
				// several rows holds one item in the first cell of each row. Each item's result
				// set column is mapped back to its binding through the available binding map.
				if(obj instanceof GridHandle){
					//two comparison 
					GridHandle gridHandle = (GridHandle)obj;
					int rowCount = gridHandle.getRows().getCount();
					if(rowCount == 1){
						RowHandle rowHandle = (RowHandle)gridHandle.getRows().get(0);
						int cellCount = rowHandle.getCells().getCount();
						for(int i=0;i<cellCount;i++){
							DataItemHandle item = (DataItemHandle)rowHandle.getCells().get(i).getSlot(0).get(0);
							DAColumnBinding binding = bindingNamesHashMap.get(item.getResultSetColumn());
							removeBindingList.add(binding.getName());	
						}
					}else{
						//one comparison
						for(int j=0;j<rowCount;j++){
							RowHandle rowHandle = (RowHandle)gridHandle.getRows().get(j);
							CellHandle cellHandle = (CellHandle)rowHandle.getCells().get(0);
							DataItemHandle item = (DataItemHandle)cellHandle.getSlot(0).get(0);
							DAColumnBinding binding = bindingNamesHashMap.get(item.getResultSetColumn());
							removeBindingList.add(binding.getName());	
						}
					}
				}else if(obj instanceof DataItemHandle){
					// A single data item shows the difference binding, whose expression has the
					// form "[x_sum_1] - [x_sum_2]". Splitting on "-" and stripping one bracket at
					// each end gives the two totals. Example: "[Sales_0_sum_1] - [Sales_0_sum_2]"
					// yields Sales_0_sum_1 and Sales_0_sum_2; names not in the map are skipped.
					String varAreaExp = daAggregationCell.getColumnBinding().getExpression().getStringExpression();
					if(varAreaExp.contains("-")){
						String[] keyStrings = varAreaExp.split("-");
						for(String key : keyStrings){
							key = key.trim();
							DAColumnBinding bindingColumn = bindingNamesHashMap.get(key.trim().substring(1, key.length()-1));
							if(bindingColumn != null)
								removeBindingList.add(bindingColumn.getName());
						}
					}
				}
			}
			
			// Matching handles are collected first and dropped afterwards, so the bindings
			// iterator is not changed while it runs.
			List<ComputedColumnHandle> removeList = new ArrayList<ComputedColumnHandle>();
			Iterator<ComputedColumnHandle> bindings = (Iterator<ComputedColumnHandle>)getElementHandle().columnBindingsIterator();
			while(bindings.hasNext()){
				ComputedColumnHandle bindingItem = bindings.next();
				if(removeBindingList.contains(bindingItem.getName())){
					removeList.add(bindingItem);
				}	
			}
			
			for(ComputedColumnHandle item : removeList){
				try {
					item.drop();
				} catch (PropertyValueException e) {
					throw new DAExecutionException(e);
				}
			} 
		}
	}

    @Override
    public Map<String, String> getComparisonDetails(int axis) throws DAExecutionException {
        // A comparison exists on the axis only when its FIRST_EXPR property is defined; the other
        // keys are read without checking their definitions. Booleans become "true" or "false"
        // strings. The label key is spelled "comparisionLabel", and every reader uses that
        // spelling.
        Map<String, String> compareDetails = null;
        if (designElementHandle.getUserPropertyDefnHandle("__DA_" + axis + "_FIRST_EXPR") != null) {
            Map<String, String> tempMap = new HashMap<String, String>();
            tempMap.put("firstExpression",
                    designElementHandle.getStringProperty("__DA_" + axis + "_FIRST_EXPR"));
            tempMap.put("secondExpression",
                    designElementHandle.getStringProperty("__DA_" + axis + "_SECOND_EXPR"));
            boolean subTotal = designElementHandle.getBooleanProperty("__DA_" + axis + "_SUB_TOTAL");
            tempMap.put("subTotal", subTotal + "");// $NON-NLS-1
            tempMap.put("showAll",
                    designElementHandle.getBooleanProperty("__DA_" + axis + "_SHOW_ALL") + "");// $NON-NLS-1
            tempMap.put("levelName",
                    designElementHandle.getStringProperty("__DA_" + axis + "_LEVEL_NAME"));
            tempMap.put("firstSubTotalLabel", designElementHandle
                    .getStringProperty("__DA_" + axis + "_FIRST_CONDITION_LABEL"));// $NON-NLS-1
            tempMap.put("secondSubTotalLabel", designElementHandle
                    .getStringProperty("__DA_" + axis + "_SECOND_CONDITION_LABEL"));// $NON-NLS-1
            tempMap.put("comparisionLabel",
                    designElementHandle.getStringProperty("__DA_" + axis + "_COMPARISON_LABEL"));// $NON-NLS-1
            compareDetails = tempMap;
        }
        return compareDetails;
    }

    @Override
    public void addComparison(IDALevelView levelView, CrosstabComparison comparison)
            throws DAExecutionException {
        List<MeasureViewHandle> measureviewhandles = getMeasureViewHandleList();

        List<String> aggregateFunctions = new ArrayList<String>();
        for (MeasureViewHandle measureviewhandle : measureviewhandles) {
            DAMeasureView measureView = new DAMeasureView(designHandle, measureviewhandle);
            aggregateFunctions.add(measureView.getAggregateFunction());
        }
        // Each condition becomes a filter expression centred on the compared level; see
        // createFilterString.
        String firstExpression =
                createFilterString(levelView.getFullLevelName(), comparison.getFirstCondition());
        String secondExpression =
                createFilterString(levelView.getFullLevelName(), comparison.getSecondCondition());

        // All settings go into "__DA_<axis>_..." user properties so the comparison can be rebuilt
        // later, for example after a drill-down.
        addStringUserProperty("__DA_" + levelView.getAxisType() + "_LEVEL_NAME",
                levelView.getFullLevelName());
        addCompareConditionProperty("__DA_" + levelView.getAxisType() + "_FIRST_CONDITION",
                comparison.getFirstCondition());
        addCompareConditionProperty("__DA_" + levelView.getAxisType() + "_SECOND_CONDITION",
                comparison.getSecondCondition());
        addStringUserProperty("__DA_" + levelView.getAxisType() + "_FIRST_EXPR", firstExpression);
        addStringUserProperty("__DA_" + levelView.getAxisType() + "_SECOND_EXPR",
                secondExpression);

        addStringUserProperty(
                "__DA_" + levelView.getAxisType() + "_FIRST_CONDITION_LABEL",
                comparison.getFirstConditionLabel());
        addStringUserProperty(
                "__DA_" + levelView.getAxisType() + "_SECOND_CONDITION_LABEL",
                comparison.getSecondConditionLabel());

        addStringUserProperty(
                "__DA_" + levelView.getAxisType() + "_COMPARISON_LABEL",
                comparison.getLabel());

        addBooleanUserProperty("__DA_" + levelView.getAxisType() + "_SUB_TOTAL",
                comparison.getShowSubTotal());

        addBooleanUserProperty("__DA_" + levelView.getAxisType() + "_SHOW_ALL",
                comparison.getShowAll());

        // The same settings are passed in memory to addComparisonWithExpression. The level name is
        // left out of the map, since it is read back only from the stored property.
        Map<String, String> compareDetails = new HashMap<String, String>();
        compareDetails.put("firstExpression", firstExpression);
        compareDetails.put("secondExpression", secondExpression);
        compareDetails.put("firstSubTotalLabel", comparison.getFirstConditionLabel());
        compareDetails.put("secondSubTotalLabel", comparison.getSecondConditionLabel());
        compareDetails.put("comparisionLabel", comparison.getLabel());
        compareDetails.put("subTotal", String.valueOf(comparison.getShowSubTotal()));
        compareDetails.put("showAll", String.valueOf(comparison.getShowAll()));

        // The allow-grid flag is set because the comparison places grids into the total and header
        // cells.
        setAllowGridUserProperty(true);

        // Sub totals are removed on both axes; the opposite axis keeps its grand totals
        // only when it holds a comparison itself
        removeAllSubTotals(levelView.getAxisType());
        removeAllSubTotals(CrosstabModelUtil.getOppositeAxisType(levelView.getAxisType()));
        // Grand totals on the opposite axis are removed unless that axis holds its own comparison,
        // whose totals must stay.
        if (getComparisonDetails(CrosstabModelUtil.getOppositeAxisType(levelView
                .getAxisType())) == null) {
            removeAllGrandTotals(CrosstabModelUtil.getOppositeAxisType(levelView.getAxisType()));
        }
        addComparisonWithExpression(levelView.getAxisType(), compareDetails);
    }

    @Override
    public void addComparisonWithExpression(int axis, Map<String, String> compareDetails)
            throws DAExecutionException {

        List<MeasureViewHandle> measureviewhandles = getMeasureViewHandleList();
        // Missing subTotal or showAll entries count as false.
        boolean subTotal =
                (compareDetails.get("subTotal") == null) ? false : Boolean
                        .parseBoolean(compareDetails.get("subTotal"));
        boolean showAll =
                (compareDetails.get("showAll") == null) ? false : Boolean
                        .parseBoolean(compareDetails.get("showAll"));
        String firstExpression = compareDetails.get("firstExpression");
        String secondExpression = compareDetails.get("secondExpression");
        String firstSubTotalLabel = null;
        String secondSubTotalLabel = null;

        // An axis without dimensions has nothing to compare, and the method returns before any
        // change.
        if (crosstabHandle.getDimensionCount(axis) <= 0) {
            return;
        }

        boolean isVerticalMeasureDirection = "vertical".equals(getMeasureDirection());
        String comparisionLabel = compareDetails.get("comparisionLabel"); //$NON-NLS-1
        // aggregateFunctions keeps each measure's original function, in measure order, for adding
        // the grand totals and for the chart update at the end.
        List<String> aggregateFunctions = new ArrayList<String>();
        for (MeasureViewHandle measureviewhandle : measureviewhandles) {
            DAMeasureView measureView = new DAMeasureView(designHandle, measureviewhandle);
            aggregateFunctions.add(measureView.getAggregateFunction());
        }
        int dataItemCount = 0;
        // Create a Cross Tab Grand Total

        try {
            // Drop all existing grand totals before adding new ones
            if (getGrandTotalHeaderCell(axis) != null) {
                // Existing grand totals on the axis, with their comparison bindings, are removed
                // and unused bindings cleaned up before new totals are added.
                removeAllGrandTotals(axis);
                verifyColumnBindings();
            }

            // Add the grand totals
            CrosstabCellHandle grandTotalItemHandle = getReportItem().addGrandTotal(axis,
                    measureviewhandles, aggregateFunctions);
            // The grand total header gets either the comparison label alone or, with sub totals,
            // three labels: the two condition totals and the difference.
            DACrosstabCell grandTotalCell = new DACrosstabCell(designHandle, grandTotalItemHandle);

            Font grandTotalItemHandleFont = grandTotalCell.getFont();

            if (!subTotal) {
                grandTotalCell.addNewLabel(comparisionLabel);
            } else {

                firstSubTotalLabel = compareDetails.get("firstSubTotalLabel");
                secondSubTotalLabel = compareDetails.get("secondSubTotalLabel");

                LabelHandle labelHandle1 =
                        designElementHandle.getElementFactory().newLabel(null);
                LabelHandle labelHandle2 =
                        designElementHandle.getElementFactory().newLabel(null);
                LabelHandle labelHandle3 =
                        designElementHandle.getElementFactory().newLabel(null);

                // Labels are stacked in a one-column, three-row grid for horizontal measures on
                // axis 0, and placed side by side in a three-column grid of 33% cells for vertical
                // measures on axis 1. Other pairings get no header labels here.
                Map<String, String> labelCellStyle = new HashMap<String, String>();
                labelCellStyle.put("fontWeight", "bold");

                // The label font size follows the grand total cell unless that size is auto.
                if (!"auto".equalsIgnoreCase(grandTotalItemHandleFont.getSize())) {
                    labelCellStyle.put("fontSize", grandTotalItemHandleFont.getSize());
                }

                // Add Labels for sub total
                if (!isVerticalMeasureDirection && axis == ICrosstabConstants.ROW_AXIS_TYPE) {
                    // Horizontal Orientation
                    labelCellStyle.put("textAlign", "left");

                    labelHandle1.setProperties(labelCellStyle);
                    labelHandle2.setProperties(labelCellStyle);
                    labelHandle3.setProperties(labelCellStyle);

                    labelHandle1.setText(firstSubTotalLabel);
                    labelHandle2.setText(secondSubTotalLabel);
                    labelHandle3.setText(comparisionLabel);

                    GridHandle gridItemHandle;

                    gridItemHandle =
                            getDesignHandle().getElementFactory().newGridItem(
                                    "GrandTotal_Comparison_Label", 1, 3); //$NON-NLS-1
                    RowHandle rowHandleTemp = (RowHandle) gridItemHandle.getRows().get(0);
                    CellHandle cellHandleTemp = (CellHandle) rowHandleTemp.getCells().get(0);
                    cellHandleTemp.addElement(labelHandle1, 0);

                    RowHandle rowHandleTemp1 = (RowHandle) gridItemHandle.getRows().get(1);
                    CellHandle cellHandleTemp1 = (CellHandle) rowHandleTemp1.getCells().get(0);
                    cellHandleTemp1.addElement(labelHandle2, 0);

                    RowHandle rowHandleTemp2 = (RowHandle) gridItemHandle.getRows().get(2);
                    CellHandle cellHandleTemp2 = (CellHandle) rowHandleTemp2.getCells().get(0);
                    cellHandleTemp2.addElement(labelHandle3, 0);

                    grandTotalCell.addContent(gridItemHandle);

                } else if (isVerticalMeasureDirection && axis == ICrosstabConstants.COLUMN_AXIS_TYPE) {
                    // Vertical Orientation
                    labelHandle1.setProperties(labelCellStyle);
                    labelHandle2.setProperties(labelCellStyle);
                    labelHandle3.setProperties(labelCellStyle);

                    labelHandle1.setText(firstSubTotalLabel);
                    labelHandle2.setText(secondSubTotalLabel);
                    labelHandle3.setText(comparisionLabel);

                    GridHandle gridItemHandle;
                    gridItemHandle =
                            getDesignHandle().getElementFactory().newGridItem(
                                    "GrandTotal_Comparison_Label", 3, 1);

                    RowHandle rowHandleTemp = (RowHandle) gridItemHandle.getRows().get(0);
                    CellHandle cellHandleTemp = (CellHandle) rowHandleTemp.getCells().get(0);
                    cellHandleTemp.setProperty("width", "33%");
                    cellHandleTemp.addElement(labelHandle1, 0);
                    CellHandle cellHandleTemp1 = (CellHandle) rowHandleTemp.getCells().get(1);
                    cellHandleTemp1.setProperty("width", "33%");
                    cellHandleTemp1.addElement(labelHandle2, 0);
                    CellHandle cellHandleTemp2 = (CellHandle) rowHandleTemp.getCells().get(2);
                    cellHandleTemp2.setProperty("width", "33%");
                    cellHandleTemp2.addElement(labelHandle3, 0);

                    grandTotalCell.addContent(gridItemHandle);

                }
            }

            // Apply the formula for the grand total depending on measure orientation
            for (MeasureViewHandle measureViewHandle : measureviewhandles) {
                // Each measure gets two condition totals and their difference as new bindings, and
                // its grand total cell is rebuilt to show them.
                DAMeasureView measureView = new DAMeasureView(designHandle, measureViewHandle);
                DAAggregationCell aggregationCell =
                        getGrandTotalCell(axis, measureViewHandle);
                String dataType = measureViewHandle.getDataType();
                DADataItem grandTotalDataItem = null;
                String aggregateFunction = measureView.getAggregateFunction();
                DAColumnBinding columnBinding;
                // Linked data model measures reuse their grand total cell's data item and binding;
                // other measures take the binding of the measure cell's data item.
                if (measureView.isLinkedDataModelMeasureView()) {
                    grandTotalDataItem = aggregationCell.getDataItem();
                    columnBinding = aggregationCell.getColumnBinding();
                } else {
                    // A measure with no grand total cell on this axis (a computed measure when the
                    // measures run across it) is skipped before any binding is made.
                    if (aggregationCell == null) {
                        continue;
                    }
                    columnBinding =
                            getColumnBinding(measureView.getCell().getDataItem().getResultSetColumn());
                }

                Font grandTotalFont = aggregationCell.getFont();

                // String, date and date-time values, and FIRST or LAST functions, cannot be
                // subtracted. The corner cell is cleared; for linked data model measures the total
                // is removed on the axis the measures run along (see isHeaderAxisType), and
                // elsewhere its data item is dropped.
                if ("string".equalsIgnoreCase(dataType) || "date".equalsIgnoreCase(dataType)
                        || "date-time".equalsIgnoreCase(dataType)
                        || "FIRST".equalsIgnoreCase(aggregateFunction)
                        || "LAST".equalsIgnoreCase(aggregateFunction)) //$NON-NLS-1$
                {
                    // Values that cannot be subtracted get no comparison
                    updateGrandTotalCornerCell(measureViewHandle, axis);

                    if (grandTotalDataItem != null) {

                        if (isVerticalMeasureDirection && ICrosstabConstants.ROW_AXIS_TYPE == axis) {
                            getCrosstabHandle().removeGrandTotal(axis,
                                    measureViewHandle.getIndex());
                            continue;
                        } else if (!isVerticalMeasureDirection
                                && ICrosstabConstants.COLUMN_AXIS_TYPE == axis) {
                            getCrosstabHandle().removeGrandTotal(axis,
                                    measureViewHandle.getIndex());
                            continue;
                        } else {
                            // drop the data item of the grand total cell
                            grandTotalDataItem.handle().drop();
                        }
                    }
                    continue;
                }

                // With sub totals, the measure header is rebuilt as a grid that holds the old
                // header text next to the three labels.
                if (subTotal) {
                    // Put the sub total labels into the measure header
                    Map<String, String> headerCellStyle = new HashMap<String, String>();
                    Map<String, String> headerGridStyle = new HashMap<String, String>();
                    LabelHandle firstLabelHandle =
                            designElementHandle.getElementFactory().newLabel(null);
                    LabelHandle secondLabelHandle =
                            designElementHandle.getElementFactory().newLabel(null);
                    LabelHandle comparisonLabelHandle =
                            designElementHandle.getElementFactory().newLabel(null);
                    firstLabelHandle.setText(firstSubTotalLabel);
                    secondLabelHandle.setText(secondSubTotalLabel);
                    comparisonLabelHandle.setText(comparisionLabel);
                    headerCellStyle.put("fontWeight", "bold");
                    if (!"auto".equalsIgnoreCase(grandTotalItemHandleFont.getSize())) {
                        headerCellStyle.put("fontSize", grandTotalItemHandleFont.getSize());
                    }
                    // Header labels go to the pairings opposite the grand total labels: horizontal
                    // measures with axis 1 and vertical measures with axis 0.
                    if (!isVerticalMeasureDirection && axis == ICrosstabConstants.COLUMN_AXIS_TYPE) {
                        // Horizontal measures on axis 1: a three-column, two-row grid with the
                        // header text in the middle cell of row 0 and the three labels across row
                        // 1.
                        GridHandle headerGridHandle = getDesignHandle().getElementFactory()
                                .newGridItem("GrandTotal_" + dataItemCount, 3, 2);
                        headerCellStyle.put("marginLeft", "-3px");
                        headerCellStyle.put("width", "33%");
                        // The second header cell is used when the measure has more than one.
                        CrosstabCellHandle measureHeader = measureViewHandle.getHeader(0);
                        if (measureViewHandle.getHeaderCount() > 1) {
                            measureHeader = measureViewHandle.getHeader(1);
                        }
                        // Drop the header contents, keeping the text of its label
                        List<?> headerContents = measureHeader.getContents();
                        // Every item in the header is dropped, and the text of the last label
                        // found is kept for the new grid.
                        String headerText = null;
                        if (!headerContents.isEmpty()) {
                            for (Object content : headerContents) {
                                if (content instanceof LabelHandle) {
                                    headerText = ((LabelHandle) content).getText();
                                }
                                ((ReportItemHandle) content).drop();
                            }
                        }
                        CellHandle headerTextCell = (CellHandle) ((RowHandle) headerGridHandle.getRows()
                                .get(0)).getCells().get(1);
                        LabelHandle headerLabelHandle =
                                designElementHandle.getElementFactory().newLabel(null);
                        headerLabelHandle.setText(headerText);
                        headerTextCell.setProperties(headerCellStyle);
                        headerTextCell.addElement(headerLabelHandle, 0);
                        RowHandle labelRowHandle = (RowHandle) headerGridHandle.getRows().get(1);
                        CellHandle firstLabelCell = (CellHandle) labelRowHandle.getCells().get(0);
                        firstLabelCell.setProperties(headerCellStyle);
                        firstLabelCell.addElement(firstLabelHandle, 0);
                        CellHandle secondLabelCell = (CellHandle) labelRowHandle.getCells().get(1);
                        secondLabelCell.setProperties(headerCellStyle);
                        secondLabelCell.addElement(secondLabelHandle, 0);
                        CellHandle comparisonLabelCell = (CellHandle) labelRowHandle.getCells().get(2);
                        comparisonLabelCell.addElement(comparisonLabelHandle, 0);
                        comparisonLabelCell.setProperties(headerCellStyle);
                        measureHeader.addContent(headerGridHandle);
                    } else if (isVerticalMeasureDirection && axis == ICrosstabConstants.ROW_AXIS_TYPE) {
                        // Vertical measures on axis 0: a two-column, three-row grid with the
                        // header text in column 0 of row 1 and the three labels down column 1.
                        headerCellStyle.put("textAlign", "right");
                        headerCellStyle.put("width", "50%");
                        GridHandle headerGridHandle = getDesignHandle().getElementFactory()
                                .newGridItem("GrandTotal_" + dataItemCount, 2, 3);
                        headerGridHandle.setProperties(headerGridStyle);
                        CrosstabCellHandle measureHeader = measureViewHandle.getHeader(0);
                        if (measureViewHandle.getHeaderCount() > 1) {
                            measureHeader = measureViewHandle.getHeader(1);
                        }
                        // Drop the header contents, keeping the text of its label
                        List<?> headerContents = measureHeader.getContents();
                        String headerText = null;
                        if (!headerContents.isEmpty()) {
                            for (Object content : headerContents) {
                                if (content instanceof LabelHandle) {
                                    headerText = ((LabelHandle) content).getText();
                                }
                                ((ReportItemHandle) content).drop();
                            }
                        }
                        CellHandle headerTextCell = (CellHandle) ((RowHandle) headerGridHandle.getRows()
                                .get(1)).getCells().get(0);
                        LabelHandle headerLabelHandle =
                                designElementHandle.getElementFactory().newLabel(null);
                        headerLabelHandle.setText(headerText);
                        headerTextCell.setProperties(headerCellStyle);
                        headerTextCell.addElement(headerLabelHandle, 0);
                        CellHandle firstLabelCell = (CellHandle) ((RowHandle) headerGridHandle.getRows()
                                .get(0)).getCells().get(1);
                        firstLabelCell.setProperties(headerCellStyle);
                        firstLabelCell.addElement(firstLabelHandle, 0);
                        CellHandle secondLabelCell = (CellHandle) ((RowHandle) headerGridHandle.getRows()
                                .get(1)).getCells().get(1);
                        secondLabelCell.setProperties(headerCellStyle);
                        secondLabelCell.addElement(secondLabelHandle, 0);
                        CellHandle comparisonLabelCell = (CellHandle) ((RowHandle) headerGridHandle.getRows()
                                .get(2)).getCells().get(1);
                        comparisonLabelCell.addElement(comparisonLabelHandle, 0);
                        comparisonLabelCell.setProperties(headerCellStyle);
                        measureHeader.addContent(headerGridHandle);
                    }
                }

                // Linked data model measures aggregate on the existing binding's aggregate-on
                // value.
                String[] aggregateOn;
                if (measureView.isLinkedDataModelMeasureView()) {
                    aggregateOn = new String[]{columnBinding.getAggregateOn()};
                } else {
                    String aggregationLevel = null;
                    // The level of the opposite axis, from the measure cell: its column on axis 0,
                    // its row on axis 1. When it has none, aggregateOn holds a single null.
                    if (axis == ICrosstabConstants.ROW_AXIS_TYPE
                            && measureViewHandle.getCell().getAggregationOnColumn() != null) {
                        aggregationLevel =
                                measureViewHandle.getCell().getAggregationOnColumn().getFullName();
                    }
                    if (axis == ICrosstabConstants.COLUMN_AXIS_TYPE && measureViewHandle.getCell().getAggregationOnRow() != null) {
                        aggregationLevel = measureViewHandle.getCell().getAggregationOnRow().getFullName();
                    }
                    aggregateOn = new String[]{aggregationLevel};
                    // Non-linked measures are totaled with SUM here, unless below a plain cube measure takes its own
                    // function. The FIRST and LAST check above has already used the original
                    // function. aggregateFunctions still holds the original functions for
                    // updatePlotChartAggregateFunction below.
                    aggregateFunction = "SUM";
                }

                String measureExpression = null;
                Map<String, String> aggregationArguments = null;
                // Linked data model totals pass the binding's expression text as the Expression
                // argument.
                if (measureView.isLinkedDataModelMeasureView()) {
                    aggregationArguments = new HashMap<String, String>();
                    aggregationArguments.put("Expression",
                            columnBinding.getExpression().getStringExpression());
                } else {
                    boolean isNumericColumnName;
                    try {
                        // For other measures, a result set column name that parses as an integer
                        // is bound again. Example: measure Sales with column "3" on axis 0 gets a
                        // copy binding Sales_0_modified, and the totals read
                        // data["Sales_0_modified"].
                        Integer.parseInt(measureView.getCell().getDataItem().getResultSetColumn());
                        isNumericColumnName = true;
                    } catch (NumberFormatException e) {
                        isNumericColumnName = false;
                    }
                    if (isNumericColumnName) {
                        // Columns named by a number are bound again under a generated name
                        addColumnBinding(measureView.getMeasureName() + "_" + axis + "_modified", null,
                                dataType, columnBinding.getExpression().getStringExpression(), EXPRESSION_TYPE_BRE, null,
                                null, null, null, null, null, null, null, null, true);
                        measureExpression = "data[\"" + measureView.getMeasureName() + "_" + axis
                                + "_modified" + "\"]";
                    } else {
                        // A plain cube measure is totalled from the cube with its own function,
                        // as its cells are (BIRT applies the condition filter there, not on a
                        // total of another binding).
                        if (DAExpressionUtil.isJSMeasureExpr(columnBinding, false)) {
                            measureExpression = columnBinding.getExpression().getStringExpression();
                            aggregateFunction = measureView.getAggregateFunction();
                        } else {
                            // Otherwise the totals read the measure cell's binding through
                            // data["column"].
                            measureExpression =
                                    "data[\"" + measureView.getCell().getDataItem().getResultSetColumn() + "\"]";
                        }
                    }
                }

                // One total per condition and their difference
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_sum_1", null, dataType,
                        measureExpression, null, aggregateFunction, aggregateOn, aggregationArguments,
                        firstExpression, null, null, null, null, null, true);
                // Both totals share expression, function and aggregate-on and differ only in their
                // filter expression. Their names join measure name, axis and suffix, for example
                // Sales_1_sum_1 and Sales_1_sum_2.
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_sum_2", null, dataType,
                        measureExpression, null, aggregateFunction, aggregateOn, aggregationArguments,
                        secondExpression, null, null, null, null, null, true);
                // The difference binding is a BRE expression subtracting the second total from the
                // first, such as "[Sales_1_sum_1] - [Sales_1_sum_2]". removeComparisonBinding and
                // loadComparisonBindingNames parse this exact form.
                StringBuilder compareExpression = new StringBuilder();
                compareExpression.append("[").append(measureView.getMeasureName() + "_" + axis)
                        .append("_sum_1").append("] - [").append(measureView.getMeasureName() + "_" + axis)
                        .append("_sum_2").append("]");
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_compare", null, dataType,
                        compareExpression.toString(), EXPRESSION_TYPE_BRE, null, null, null, null, null, null, null, null,
                        null, true);

                // The measure cell's format is applied to every new data item so the totals look
                // like the measure.
                Format dataItemFormat = measureView.getCell().getFormat();
                // The cell's own data item (made with the grand total) counts as the existing one.
                if (grandTotalDataItem == null) grandTotalDataItem = aggregationCell.getDataItem();

                // With sub totals, the old data item is dropped and replaced by a grid of three
                // data items bound to the two totals and the difference.
                if (subTotal) {
                    if (grandTotalDataItem != null) {
                        grandTotalDataItem.handle().drop();
                    }

                    DataItemHandle newDataItemHandle1 =
                            getDesignHandle().getElementFactory().newDataItem("sum_1");//$NON-NLS-1
                    DataItemHandle newDataItemHandle2 =
                            getDesignHandle().getElementFactory().newDataItem("sum_2");//$NON-NLS-1
                    DataItemHandle newDataItemHandle3 =
                            getDesignHandle().getElementFactory().newDataItem("compare");//$NON-NLS-1

                    newDataItemHandle1.setResultSetColumn((measureView.getMeasureName()
                            + "_" + axis) + "_sum_1");//$NON-NLS-1$
                    newDataItemHandle2.setResultSetColumn((measureView.getMeasureName()
                            + "_" + axis) + "_sum_2");//$NON-NLS-1$
                    newDataItemHandle3.setResultSetColumn((measureView.getMeasureName()
                            + "_" + axis) + "_compare");//$NON-NLS-1$

                    Map<String, String> itemCellStyle = new HashMap<String, String>();

                    applyItemFormat(newDataItemHandle1, dataItemFormat);
                    applyItemFormat(newDataItemHandle2, dataItemFormat);
                    applyItemFormat(newDataItemHandle3, dataItemFormat);

                    itemCellStyle.put("fontWeight", "bold"); //$NON-NLS-1
                    itemCellStyle.put("fontStyle", grandTotalFont.getStyle());

                    GridHandle gridItemHandle;

                    // On axis 1 the items sit side by side in one row of three centred 33% cells;
                    // on axis 0 they are stacked in three rows, right-aligned.
                    if (axis == ICrosstabConstants.COLUMN_AXIS_TYPE) {
                        // Horizontal Orientation
                        itemCellStyle.put("marginBottom", "-3px");
                        itemCellStyle.put("width", "33%");
                        itemCellStyle.put("textAlign", "center"); //$NON-NLS-1

                        Map<String, String> itemRowStyle = new HashMap<String, String>();

                        itemRowStyle.put("marginTop", "-1px");
                        itemRowStyle.put("marginBottom", "-3px");
                        gridItemHandle =
                                getDesignHandle().getElementFactory().newGridItem("Comparison_Grid",
                                        3, 1); //$NON-NLS-1

                        RowHandle rowHandleTemp = (RowHandle) gridItemHandle.getRows().get(0);
                        gridItemHandle.setProperties(itemRowStyle);

                        CellHandle cellHandleTemp = (CellHandle) rowHandleTemp.getCells().get(0);
                        cellHandleTemp.setProperties(itemCellStyle);
                        cellHandleTemp.addElement(newDataItemHandle1, 0);

                        CellHandle cellHandleTemp1 = (CellHandle) rowHandleTemp.getCells().get(1);
                        cellHandleTemp1.setProperties(itemCellStyle);
                        cellHandleTemp1.addElement(newDataItemHandle2, 0);

                        CellHandle cellHandleTemp2 = (CellHandle) rowHandleTemp.getCells().get(2);
                        cellHandleTemp2.setProperties(itemCellStyle);
                        cellHandleTemp2.addElement(newDataItemHandle3, 0);

                    } else {

                        itemCellStyle.put("textAlign", "right");
                        gridItemHandle =
                                getDesignHandle().getElementFactory().newGridItem("Comparison_Grid",
                                        1, 3); //$NON-NLS-1

                        RowHandle rowHandleTemp = (RowHandle) gridItemHandle.getRows().get(0);
                        CellHandle cellHandleTemp = (CellHandle) rowHandleTemp.getCells().get(0);
                        cellHandleTemp.setProperties(itemCellStyle);
                        cellHandleTemp.addElement(newDataItemHandle1, 0);

                        RowHandle rowHandleTemp1 = (RowHandle) gridItemHandle.getRows().get(1);
                        CellHandle cellHandleTemp1 = (CellHandle) rowHandleTemp1.getCells().get(0);
                        cellHandleTemp1.setProperties(itemCellStyle);
                        cellHandleTemp1.addElement(newDataItemHandle2, 0);

                        RowHandle rowHandleTemp2 = (RowHandle) gridItemHandle.getRows().get(2);
                        CellHandle cellHandleTemp2 = (CellHandle) rowHandleTemp2.getCells().get(0);
                        cellHandleTemp2.setProperties(itemCellStyle);
                        cellHandleTemp2.addElement(newDataItemHandle3, 0);

                    }

                    aggregationCell.addContent(gridItemHandle);
                } else {
                    // Without sub totals the cell shows only the difference. A data item is
                    // created when there is none.
                    if (grandTotalDataItem == null) {
                        // Without sub totals, a missing data item is created and then read back
                        // from the cell, so it comes back wrapped as a DADataItem.
                        DataItemHandle newDataItemHandle =
                                getDesignHandle().getElementFactory().newDataItem(null);
                        aggregationCell.addContent(newDataItemHandle);
                        grandTotalDataItem = aggregationCell.getDataItem();
                    }
                    // The single data item shows only the difference, with the measure's format
                    // set on both the item and the cell.
                    grandTotalDataItem.setResultSetColumn(measureView.getMeasureName()
                            + "_" + axis + "_compare");//$NON-NLS-1$

                    grandTotalDataItem.setFormat(dataItemFormat);
                    aggregationCell.setFormat(grandTotalDataItem.getFormat(getCube()));
                }

                // Corner cell data items are cleared when the opposite axis has a grand total, so
                // the corner shows no total.
                updateGrandTotalCornerCell(measureViewHandle, axis);

                // dataItemCount only numbers the names of the header grids.
                dataItemCount = dataItemCount + 1;
            }

        } catch (SemanticException e) {
            throw new DAExecutionException(e);
        }

        // Plot charts in grand total cells get the original functions, not the SUM used by the
        // comparison bindings.
        updatePlotChartAggregateFunction(null, axis, measureviewhandles, aggregateFunctions);

        // Ensure the grand total is at the end of the totals
        CrosstabViewHandle crosstabView = getCrosstabView(axis);
        if (crosstabView != null) {
            try {
                crosstabView.setGrandTotalLocation(DISPLAY_OPTION_AFTER);
            } catch (SemanticException e) {
                throw new DAExecutionException(e);
            }
        }
        // Remove previous filter
        removeComparisonFilter(axis);
        // With showAll false, a filter keeps only members that meet either condition; showAll
        // leaves all members visible.
        if (!showAll) {
            // Add Filter with Comparison expression
            addUpdateComparisonFilter(axis, firstExpression, secondExpression);
        }
    }
    
    private void applyItemFormat(DataItemHandle dataItemHandle, Format format) throws DAExecutionException{
        // Wraps the handle so the schema Format is applied through DADataItem.
        DADataItem dataItem = new DADataItem(designHandle, dataItemHandle);
        dataItem.setFormat(format);
    }

    @Override
    public void removeCompare(int axis) throws DAExecutionException {
        // Removing all grand totals also drops the comparison bindings, through
        // removeComparisonBindings.
        removeAllGrandTotals(axis);
        // remove filter defined by previous grand total
        removeComparisonFilter(axis);
        // remove user properties
        removeCompareUserProp(axis);
    }

	/**
	 * Drops the comparison filter of the given axis (0 = row, 1 = column).
	 */
	private void removeComparisonFilter( int axisType ) throws DAExecutionException
	{
		try
		{
			// Only filters marked as compare filters for this axis are dropped; other filters on
			// the crosstab remain.
			ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) getElementHandle().getProperty( "filter" );
			if( filters != null )
			{
				for( FilterConditionElementHandle filter : filters )
				{
					if( axisType == ICrosstabConstants.ROW_AXIS_TYPE && DAFilterHelper.isRowCompareFilter( filter ) )
						filter.drop();
					else if( axisType == ICrosstabConstants.COLUMN_AXIS_TYPE && DAFilterHelper.isColumnCompareFilter( filter ) )
						filter.drop();
				}
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	/**
	 * Updates the comparison filter of the given axis (0 = row, 1 = column), creating it if missing.
	 */
	private void addUpdateComparisonFilter( int axisType, String filterString, String comparisonFilterString ) throws DAExecutionException
	{
		// The filter expression joins the two condition expressions with "|| ", so a member passes
		// when it meets either. Example: "A" and "B" give "A|| B".
		boolean isFound = false;
		try
		{
			DesignElementHandle elementHandle = getElementHandle();
			ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) elementHandle.getProperty( "filter" );
			if( filters != null && filters.size() > 0 )
			{
				for( FilterConditionElementHandle filter : filters )
				{
					// An existing compare filter for the axis is updated in place. If the list has
					// none, a new is-true filter is marked for the axis and the list is written
					// back to the property.
					if( axisType == ICrosstabConstants.ROW_AXIS_TYPE && DAFilterHelper.isRowCompareFilter( filter ) )
					{
						isFound = true;
						filter.setExpr( filterString + "|| " + comparisonFilterString );
					}
					else if( axisType == ICrosstabConstants.COLUMN_AXIS_TYPE && DAFilterHelper.isColumnCompareFilter( filter ) )
					{
						isFound = true;
						filter.setExpr( filterString + "|| " + comparisonFilterString );
					}
				}
				if( !isFound )
				{
					FilterConditionElementHandle newFilter = elementHandle.getElementFactory().newFilterConditionElement();
					newFilter.setExpr( filterString + "|| " + comparisonFilterString );
					newFilter.setOperator( "is-true" );
					if( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
						DAFilterHelper.setIsRowCompareFilter( newFilter, true );
					else
						DAFilterHelper.setIsColumnCompareFilter( newFilter, true );
					filters.add( newFilter );
					elementHandle.setProperty( "filter", filters );
				}
			}
			else
			{
				// With no filters at all, the new filter is added directly to the filter property.
				FilterConditionElementHandle newFilter = getElementHandle().getElementFactory().newFilterConditionElement();
				newFilter.setExpr( filterString + "|| " + comparisonFilterString );
				newFilter.setOperator( "is-true" );
				if( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
					DAFilterHelper.setIsRowCompareFilter( newFilter, true );
				else
					DAFilterHelper.setIsColumnCompareFilter( newFilter, true );
				elementHandle.add( "filter", newFilter );
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	private void removeAllComparisonFilter() throws DAExecutionException
	{
		// Drops the compare filters of both axes; called when no measures remain.
		ArrayList<FilterConditionElementHandle> filters = (ArrayList<FilterConditionElementHandle>) getElementHandle().getProperty( "filter" );
		if( filters != null )
		{
			for( FilterConditionElementHandle filter : filters )
			{
				try
				{
					if( DAFilterHelper.isRowCompareFilter( filter ) || DAFilterHelper.isColumnCompareFilter( filter ) )
						filter.drop();
				}
				catch( SemanticException e )
				{
					throw new DAExecutionException( e );
				}
			}
		}
	}
	
	/**
	 * Clears the result set column of the corner grand total data items when the opposite axis has a grand total.
	 */
	private void updateGrandTotalCornerCell( MeasureViewHandle measureHandle, int axisType ) throws DAExecutionException
	{
		try
		{
			// The corner data items keep their place but get an empty result set column.
			if( getGrandTotalCell( CrosstabModelUtil.getOppositeAxisType( axisType ), measureHandle ) != null )
			{
				DAAggregationCell cornerCell = getCornerGrandTotalCell( measureHandle );
				if( cornerCell != null )
				{
					for( IDADataItem dataItem : cornerCell.getAllDataItems() )
					{
						dataItem.handle().setResultSetColumn( "" );
					}
				}
			}
		}
		catch( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
	
	private String createFilterString(String currenSelectedLevelName, CrosstabComparisonCondition crosstabComparisonCondition) throws DAExecutionException
	{
		StringBuilder filterConditionSB = new StringBuilder();
		
		// An empty condition gives null. Each comparison value may name several levels joined by
		// "|", with its values joined the same way; the value at the same position belongs to each
		// level, and a missing or blank value becomes null.
		if( crosstabComparisonCondition.getCrosstabComparisonValue().length == 0)
			return null;
		
		for( int i = 0; i < crosstabComparisonCondition.getCrosstabComparisonValue().length; i++ )
		{
			CrosstabComparisonValue comparisonValue = crosstabComparisonCondition.getCrosstabComparisonValue()[i];
			
			if( comparisonValue.getLevelName() != null && comparisonValue.getLevelName().trim().length() != 0 )
			{
				String splitLevelName[] = comparisonValue.getLevelName().split("\\|");
				String splitValue[] = comparisonValue.getValue().split("\\|");
				
				StringBuilder subFilterNonCurrent = new StringBuilder();
				StringBuilder subFilterCurrent = new StringBuilder();
				
				for( int j = 0; j < splitLevelName.length; j++ )
				{
					String currLevelName = splitLevelName[j];
					
					String currLevelValue = null;
					if( j < splitValue.length  )
						currLevelValue = splitValue[j];
					
					if( currLevelValue != null && currLevelValue.trim().length() == 0 )
						currLevelValue = null;
					
					
					String[] dimLevelSplit = CubeUtil.splitLevelName( currLevelName );

					// Each level gets its cube level expression. Levels other than the compared
					// one are written first, each followed by " && "; the compared level comes
					// last with no trailing operator.
					String levelExpression = DAFilterHelper.createCubeLevelExpression( 
							getCube(), 
							dimLevelSplit[0],
							dimLevelSplit[1] );
					
					if( !currLevelName.equals(currenSelectedLevelName) )
					{
						// A value is compared with BirtComp.equalTo against its JavaScript literal
						// from transformToJsExpression; a null value writes "== null".
						if( currLevelValue != null )
							subFilterNonCurrent.append( "BirtComp.equalTo(" ).append( levelExpression ).append(",").append( JavascriptEvalUtil.transformToJsExpression( currLevelValue ) ).append(") && " );
						else
							subFilterNonCurrent.append( levelExpression ).append(" == ").append( currLevelValue ).append(" && " );
					}
					else
					{
						if( currLevelValue != null )
							subFilterCurrent.append( "BirtComp.equalTo(" ).append( levelExpression ).append(", ").append( JavascriptEvalUtil.transformToJsExpression( currLevelValue ) ).append(")");
						else
							subFilterCurrent.append( levelExpression ).append(" == ").append( currLevelValue );
					}
				}
				// When the compared level is not among the names, the text is cut at its last
				// "&&". Example: levels L1 and L2 (compared level L3) with values x and y give
				// equalTo(L1, x) && equalTo(L2, y) followed by "||". Each value's part ends with
				// "||", so parts are alternatives.
				if( subFilterCurrent.length() == 0 )
				{
					subFilterNonCurrent = new StringBuilder( subFilterNonCurrent.subSequence(0, subFilterNonCurrent.toString().lastIndexOf("&&") ) );
					filterConditionSB.append( subFilterNonCurrent ).append( "||" );
				}
				else 
					filterConditionSB.append( subFilterNonCurrent ).append( subFilterCurrent ).append( "||" );
					
			}
		}
		// Drops the final "||"; values that all have a blank level name give null, as no values do.
		return filterConditionSB.length() == 0 ? null : filterConditionSB.substring(0, filterConditionSB.length() - 2 );
	}

	/**
	 * The map holds, per axis, the measure handles at index 0 and their JS measure flags at index 1.
	 */
	private void updateGrandTotalBindingExpr( Map<Integer, List[]> axisMeasureMap ) throws DAExecutionException
	{
		// Axis 1 is processed before axis 0, because the axis 0 pass sets corner cells from the
		// opposite grand total binding, which is then already updated.
		List[] columnMeasures = axisMeasureMap.get( ICrosstabConstants.COLUMN_AXIS_TYPE );
		if( columnMeasures != null )
			updateGrandTotalBindingExpr( ICrosstabConstants.COLUMN_AXIS_TYPE, columnMeasures[0], columnMeasures[1] );
		
		List[] rowMeasures = axisMeasureMap.get( ICrosstabConstants.ROW_AXIS_TYPE );
		if( rowMeasures != null )
			updateGrandTotalBindingExpr( ICrosstabConstants.ROW_AXIS_TYPE, rowMeasures[0], rowMeasures[1] );
	}
	
	private void updateGrandTotalBindingExpr( int axisType, List<MeasureViewHandle> measureHandles, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		// Both lists must be present and of the same length; otherwise nothing is updated.
		if( measureHandles == null || jsMeasureList == null )
			return;
		if( measureHandles.size() != jsMeasureList.size() )
			return;
		
		// index follows measureHandles, so a measure without a grand total cell still uses up its
		// flag.
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandles )
		{
			DAAggregationCell grandTotalCell = getGrandTotalCell( axisType, measureHandle );
			if( grandTotalCell != null )
			{
				updateTotalBindingExpr( grandTotalCell.getColumnBinding(), jsMeasureList.get( index ).booleanValue() );
				DAAggregationCell cornerCell = getCornerGrandTotalCell( measureHandle );
				// On axis 1 the corner cell takes the same flag as the grand total cell. On axis 0
				// it follows whether the opposite axis grand total binding is a JS measure
				// expression.
				if( axisType == ICrosstabConstants.COLUMN_AXIS_TYPE )
				{
					if( cornerCell != null )
						updateTotalBindingExpr( cornerCell.getColumnBinding(), jsMeasureList.get( index ).booleanValue() );
				}
				else
				{
					// the corner cell follows the expression kind of the opposite axis grand total
					DAAggregationCell oppositeGrandTotalCell = getGrandTotalCell( CrosstabModelUtil.getOppositeAxisType( axisType ), measureHandle );
					if( oppositeGrandTotalCell != null && cornerCell != null )
					{
						DAColumnBinding oppositeBinding = oppositeGrandTotalCell.getColumnBinding();
						if( oppositeBinding != null )
						{
							boolean isJSMeasure = DAExpressionUtil.isJSMeasureExpr( oppositeBinding, isLinkedDataModel() );
							updateTotalBindingExpr( cornerCell.getColumnBinding(), isJSMeasure );
						}
					}
				}
			}
			index++;
		}
	}
	
	private void updateSubTotalBinding( IDALevelView levelView, List<MeasureViewHandle> measureHandles, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		// jsMeasureList must be non-null, since its size is read. Mismatched sizes skip the
		// update.
		if( levelView == null || measureHandles == null )
			return;
		if( measureHandles.size() != jsMeasureList.size() )
			return;
		
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandles )
		{
			DAAggregationCell subTotalCell = levelView.getSubTotalAggregationCell( measureHandle );
			if( subTotalCell != null )
			{
				DAColumnBinding binding = subTotalCell.getColumnBinding();
				if( binding != null )
				{
					updateTotalBindingExpr( binding, jsMeasureList.get( index ).booleanValue() );
					// Sub total bindings without a display name get the measure's default display
					// name.
					String displayName = binding.getDisplayName();
					if( displayName == null || displayName.isEmpty() )
					{
						String defaultDisplayName = DACrosstabUtil.getDefaultDisplayName( new DAMeasureView( designHandle, measureHandle ) );
						if( defaultDisplayName != null && !defaultDisplayName.isEmpty() )
							binding.setDisplayName( defaultDisplayName );
					}
				}
			}
			
			// A column axis level syncs its own corner sub total cells. For a row axis level,
			// every aggregation level on the column axis syncs its corner cells instead.
			if( levelView.getAxisType() == ICrosstabConstants.COLUMN_AXIS_TYPE )
			{
				levelView.syncCornerSubTotalAggrCellBindingExpr( measureHandle );
			}
			else
			{
				List<LevelViewHandle> aggregationLevels = CrosstabModelUtil.getAllAggregationLevels( getReportItem(),
						CrosstabModelUtil.getOppositeAxisType( levelView.getAxisType() ) );
				for( LevelViewHandle levelHandle : aggregationLevels )
				{
					new DALevelView( getDesignHandle(), levelHandle ).syncCornerSubTotalAggrCellBindingExpr( measureHandle );
				}
			}
			index++;
		}
	}

	@Override
	public void removeGrandTotal( int axisType, List<Integer> indexes, boolean isRemoveAll ) throws DAExecutionException
	{
		// Comparison bindings on the axis are dropped first.
		removeComparisonBindings( axisType );
		
		// On the axis the measures do not run along, isRemoveAll removes every grand total in one
		// call. Otherwise each listed measure index is removed, which is also the only path on the
		// header axis.
		if( !isHeaderAxisType( axisType ) && isRemoveAll )
		{
			try
			{
				crosstabHandle.removeGrandTotal( axisType );
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		else
		{
			for( Integer index : indexes )
			{
				try
				{
					crosstabHandle.removeGrandTotal( axisType, index );
				}
				catch (SemanticException e)
				{
					throw new DAExecutionException(e);
				}
			}
		}
	}

	@Override
	public void removeAllGrandTotals( int axisType ) throws DAExecutionException
	{
		removeComparisonBindings( axisType );
		// On the header axis grand totals exist per measure, so each index from 0 to the measure
		// count minus one is removed; on the other axis a single call removes them.
		if( !isHeaderAxisType( axisType ) )
		{
			try
			{
				crosstabHandle.removeGrandTotal( axisType );
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		else
		{
			for( int i = 0, size = getMeasureCount(); i < size; i++ )
			{
				try
				{
					crosstabHandle.removeGrandTotal( axisType, i );
				}
				catch (SemanticException e)
				{
					throw new DAExecutionException(e);
				}
			}
		}
	}
	
	@Override
	public void removeAllSubTotals( int axisType ) throws DAExecutionException
	{
		// The innermost level never has sub totals, so it is skipped.
		List<DALevelView> levelViewList = getLevelViews( axisType );
		
		for( DALevelView levelView : levelViewList )
		{
			if( levelView.isInnerMost() )
				continue;
			
			levelView.removeSubTotal();
		}
	}

	@Override
	public void addAllSubTotals( int axisType ) throws DAExecutionException
	{
		// Each measure gets its default aggregation function, in measure order, and every
		// non-innermost level on the axis gets sub totals for all measures.
		List<MeasureViewHandle> mViewHandleList = getMeasureViewHandleList();
		int size = mViewHandleList.size();
		List<String> aggregationFuncList = new ArrayList<String>( mViewHandleList.size() );
		for( int i = 0; i < size; i++ )
		{
			aggregationFuncList.add( CrosstabModelUtil.getDefaultMeasureAggregationFunction( mViewHandleList.get( i ) ) );
		}
		List<DALevelView> levelViewList = getLevelViews( axisType );
		
		for( DALevelView levelView : levelViewList )
		{
			if( levelView.isInnerMost() )
				continue;
			
			levelView.addSubTotal( mViewHandleList, aggregationFuncList );
		}
	}

	@Override
	public void addSubTotal( IDALevelView levelView, List<Integer> measureIndexList, List<String> aggregationFuncList, List<Boolean> jsMeasureList ) throws DAExecutionException
	{
		if( levelView.isInnerMost() )
			throw new DAExecutionException( EXCEPTION_ADD_SUBTOTAL_IN_INNERMOST_LEVEL, null );
		
		// Measures not yet aggregated at this level are recorded before adding, so only their new
		// cells copy styles from a neighbour.
		List<MeasureViewHandle> measureHandlesToBeAggregation = getMeasureViewHandleList( measureIndexList );
		List<MeasureViewHandle> measuresTobeApplyStyle = new ArrayList<MeasureViewHandle>( );
		String level = levelView.getFullLevelName();
		int axisType = levelView.getAxisType();
		for( MeasureViewHandle handle : measureHandlesToBeAggregation )
		{
			if( !CrosstabModelUtil.isAggregationOn( handle , level, axisType ) )
				measuresTobeApplyStyle.add( handle );
		}
		
		levelView.addSubTotal( measureHandlesToBeAggregation, aggregationFuncList );
		// getMeasureViewHandleList is called again to get a list parallel to jsMeasureList.
		updateSubTotalBinding( levelView, getMeasureViewHandleList(measureIndexList), jsMeasureList );
		
		updatePlotChartAggregateFunction( level, axisType, measureHandlesToBeAggregation, aggregationFuncList );
		
		List<MeasureViewHandle> measuresDestStyle = new ArrayList<MeasureViewHandle>( measuresTobeApplyStyle );

		for( MeasureViewHandle measureHandle : measuresTobeApplyStyle )
		{
			DAMeasureView measureView = new DAMeasureView( designHandle, measureHandle );
			DAMeasureView newMeasureView = measureView.getAdjacentMeasureView( measuresDestStyle );

			List<DAAggregationCell> aggregationCells = measureView.getAggregationCells( axisType, level );
			applyStyle( aggregationCells, newMeasureView );
			measuresDestStyle.remove( measureHandle );
		}

	}

	private void updatePlotChartAggregateFunction( String levelToBeAggregation, int axisType, List<MeasureViewHandle> measureHandlesToBeAggregation, List<String> aggregationFuncList ) throws DAExecutionException
	{
		// aggregationFuncList is parallel to the measures. A null entry skips that measure, but the
		// index still advances.
		int index = 0;
		for( MeasureViewHandle measureHandle : measureHandlesToBeAggregation )
		{
			String aggrFuncString = aggregationFuncList.get( index );
			if( null != aggrFuncString )
			{
				// Matches aggregation cells whose level name on this axis equals
				// levelToBeAggregation, or is null when levelToBeAggregation is null, which is the
				// grand total case.
				for ( int colIndex = 0; colIndex < measureHandle.getAggregationCount(); colIndex++ )
				{
					AggregationCellHandle aggr = measureHandle.getAggregationCell( colIndex );
					String level = aggr.getLevelName( axisType );
					
					if(( levelToBeAggregation == null && level == null  ) ||
						  ( levelToBeAggregation != null && levelToBeAggregation.equals( level ) ))
					{
						DACrosstabPlotChart crosstabPlotChart = DACrosstabPlotChart.getCrosstabPlotChart( aggr );
						if( crosstabPlotChart != null )
						{
							crosstabPlotChart.updateAggregateFunction( aggrFuncString );
						}
					}
				}
			}
			index++;
			
		}
	}

	@Override
	public void removeSubTotal(IDALevelView levelView, List<Integer> indexList) throws DAExecutionException
	{
		int axisType = levelView.getAxisType();
		
		// On the non-header axis all of a level's sub totals go together; on the header axis only
		// the listed measure indexes are removed.
		if( !isHeaderAxisType(axisType) )
		{
			levelView.removeSubTotal();
		}
		else
			levelView.removeSubTotal( indexList );
	}
	
	private List<MeasureViewHandle> getMeasureViewHandleList( List<Integer> indexList )throws DAExecutionException
	{
		// Keeps the given order. Any index without a measure throws
		// EXCEPTION_MEASURE_INDEX_INVALID.
		List<MeasureViewHandle> measureHandles = new ArrayList<MeasureViewHandle>( indexList.size() );
		
		for( Integer index : indexList )
		{
			MeasureViewHandle mViewHandle = crosstabHandle.getMeasure( index );
			if( mViewHandle != null )
				measureHandles.add( mViewHandle );
			else
				throw new DAExecutionException( EXCEPTION_MEASURE_INDEX_INVALID, new Integer[]{index} );
		}
		return measureHandles;
	}	

	protected List<MeasureViewHandle> getMeasureViewHandleList()
	{
		return crosstabHandle.getAllMeasures();
	}

	@Override
	public int getMeasureCount()
	{
		return crosstabHandle.getMeasureCount();
	}

	@Override
	public DAMeasureView getMeasureView(int index)
	{
		MeasureViewHandle measureHandle = crosstabHandle.getMeasure( index );
		if( measureHandle != null )
			return new DAMeasureView( designHandle, measureHandle );
		return null;
	}
	
	private List<DAMeasureView> getMeasureViews()
	{
		// One wrapper per measure index, in measure order.
		int size = getMeasureCount();
		List<DAMeasureView> measureViewList = new ArrayList<DAMeasureView>( size );
		for( int i = 0; i < size; i++ )
		{
			measureViewList.add( getMeasureView(i));
		}
		return measureViewList;
	}

	@Override
	public DACrosstabCell getGrandTotalHeaderCell(int axisType )
	{
		CrosstabCellHandle cellHandle = crosstabHandle.getGrandTotal( axisType );
		if( cellHandle != null )
		{
			return new DACrosstabCell( designHandle, cellHandle );
		}
		return null;
	}

	@Override
	public List<DAAggregationCell> getGrandTotalCells( int axisType ) throws DAExecutionException
	{
		List<DAAggregationCell> grandTotalCells = new LinkedList<DAAggregationCell>();

		// Only measures aggregated on the axis are considered; those without a grand total cell
		// are left out.
		List<MeasureViewHandle> measures = getReportItem().getAggregationMeasures( axisType );

		if ( !measures.isEmpty( ) )
		{
			for ( MeasureViewHandle measure : measures )
			{
				DAAggregationCell dAAggregationCell = getGrandTotalCell( axisType, measure );

				if ( dAAggregationCell != null )
				{
					grandTotalCells.add( dAAggregationCell );
				}
			}
		}
		return grandTotalCells;
	}
	
	private DAAggregationCell getGrandTotalCell( int axisType, MeasureViewHandle measureViewHandle ) throws DAExecutionException
	{
		if ( measureViewHandle != null )
		{
			String levelName = null;
			// An axis's grand total sits at the innermost level of the opposite axis. For axis 0
			// that level goes in the fourth argument of getAggregationCell, for axis 1 in the
			// second, with the rest null. Without an opposite level, all four are null and the
			// corner cell is returned.
			LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(getReportItem(),
					CrosstabModelUtil.getOppositeAxisType(axisType));
			if (levelViewHandle != null)
			{
				levelName = levelViewHandle.getCubeLevelName();
			}

			String oppositeLevelName = null;

			String measureDirectionLevelName = null;
			// axis type 0 is the row axis
			if ( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
			{
				oppositeLevelName = levelName;
			}
			else
			{
				measureDirectionLevelName = levelName;
			}
			AggregationCellHandle aggrCellHandle = measureViewHandle.getAggregationCell( null,
					measureDirectionLevelName, null, oppositeLevelName );
			if ( aggrCellHandle != null )
			{
				return new DAAggregationCell( designHandle, aggrCellHandle );
			}
		}
		return null;
	}
	
	private DAAggregationCell getCornerGrandTotalCell( MeasureViewHandle measureViewHandle )
	{
		if ( measureViewHandle != null )
		{
			// Four null arguments select the cell totalled on both axes.
			AggregationCellHandle aggrCellHandle = measureViewHandle.getAggregationCell( null,
					null, null, null );
			if ( aggrCellHandle != null )
			{
				return new DAAggregationCell( designHandle, aggrCellHandle );
			}
		}
		return null;
	}
	
	private LevelViewHandle getLevelViewHandle( int axisType, int levelIndex ) throws DAExecutionException
	{
		// Counts levels dimension by dimension until the index falls inside one. Example:
		// dimensions with 2 and 3 levels and index 3: the first covers 0 and 1, so level 3 - 2 = 1
		// of the second is returned; index 5 throws EXCEPTION_LEVEL_INDEX_INVALID.
		int levelCount = 0; 
		int dimensionCount = crosstabHandle.getDimensionCount( axisType );
		for (int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++)
		{
			DimensionViewHandle dimension = crosstabHandle.getDimension( axisType, dimensionIndex );
			int levels = dimension.getLevelCount( );
			if (levelCount + levels > levelIndex)
				return dimension.getLevel( levelIndex - levelCount );
			levelCount += levels;
		}
		throw new DAExecutionException( EXCEPTION_LEVEL_INDEX_INVALID, new Object[]{ levelIndex } ); 
	}
	
	@Override
	public BoundDataColumnList getBoundDataColumns() throws DAExecutionException
	{
		// Each available binding becomes a schema column with its name, expression text and data
		// type code resolved against the cube.
		List<DAColumnBinding> bindingList = getAvailableBindings(); 
		int size = bindingList.size();  
		List<BoundDataColumn> birtBridgeDataBindingList = new ArrayList<BoundDataColumn>( size );
		for( DAColumnBinding binding : bindingList )
		{
			BoundDataColumn column = new BoundDataColumn();
			column.setName( binding.getName() );
			column.setExpression( binding.getExpression().getStringExpression() );
			column.setDataType( binding.getDataTypeCode( getCube() ) );
			birtBridgeDataBindingList.add( column );
		}
		
		BoundDataColumnList boundDataColumnList = new BoundDataColumnList();
		boundDataColumnList.setBoundDataColumn( birtBridgeDataBindingList.toArray(new BoundDataColumn[ size ] ) );
		return boundDataColumnList;
	}

	@Override
	public BRDExpression validateBRD( MeasureView measureView, boolean isLinkedDataModel ) throws DAExecutionException
	{
		BRDExpression birtBRDExpression = new BRDExpression();

		String measureName = null;
		if( measureView != null )
		{
			measureName = measureView.getMeasureName();
			birtBRDExpression.setBindingName( measureName );
		}
		try
		{
			// Without a measure view or an aggregation, a valid result is returned unchecked. Cube
			// measure bindings named in the expression are added before validation so the
			// references resolve.
			CrosstabAggregation aggregation = measureView != null ? measureView.getAggregation() : null;
			
			if( aggregation != null )
			{
				String expr = aggregation.getExpression();
				birtBRDExpression.setExpression( expr );
				String aggrFunction = aggregation.getFunction();
				addCubeBindings(expr);
				
				//validate the aggregation expression
				validateBRDExpression(measureName, expr, aggrFunction, isLinkedDataModel, false);
			}
			birtBRDExpression.setIsValid( true );
		}
		catch ( BirtExpressionParseException e )
		{
			// Parse errors make the result invalid and carry the localized message; a
			// DAExecutionException still propagates.
			birtBRDExpression.setIsValid( false );
			birtBRDExpression.setParserError( e.getLocalizedMessage() );
		}
		return birtBRDExpression;
	}

	
	
	/**
	 * Adds the cube measure bindings referenced by the given expression.
	 * @param expression
	 * @throws DAExecutionException
	 */
	private void addCubeBindings( String expression ) throws DAExecutionException
	{
		// Creates bindings for the cube measures the expression names and adds those not yet
		// present.
		if( expression != null )
		{
			List<String> measureNameSet = DACalculationHelper.getCubeMeasureBindingNames( expression );
			
			List<DABoundDataColumn> measure = DACalculationHelper.createCubeMeasureBindings( measureNameSet, getReportItem());
			
			addCubeMeasureBinding( measure );
			
		}
	}

    /**
     * If aggFunction is null, use expression type as measure view type
     * @param columnName
     * @param exp
     * @param aggFunction - no null if measure view expression
     * @param ignoreDataType
     * @param allowCube
     * @throws DAExecutionException, BirtExpressionParseException
     */
    private void validateBRDExpression(String columnName, String exp, String aggFunction,
    		boolean ignoreDataType, boolean allowCube) throws DAExecutionException, BirtExpressionParseException
	{
		// Rejects blank expressions, then checks in order: cube measure references (unless
		// allowCube), parser validity, aggregation calls inside the expression, data type
		// compatibility (unless ignoreDataType), existence of each referenced binding, and
		// circular references.
		if (exp == null || exp.trim().length() <= 0)
		{
            String msg = DAMessages.getString("ParserException.ExpressionEmpty");
            throw new BirtExpressionParseException(msg);		
        }
		
		exp = DAExpressionUtil.cleanBlank(exp);

		if (!allowCube)
		{
			// The check is a case-insensitive search for "[MEASURE]." in the blank-cleaned text.
			if (exp.toUpperCase().indexOf("[MEASURE].") >= 0)
			{
				String msg = DAMessages.getString("ParserException.ExpressionUseCubeMeasure"); 
				throw new BirtExpressionParseException(msg);
			}
		}
		
		List<DAColumnBinding> availCBs = getAvailableBindings();
		IBirtExpressionParser parser = getBirtExpressionParser(availCBs);

		boolean valid;
		if (!isLinkedDataModel())
		{
			// for cube search on measures.
			valid = parser.isValidBreWithSecurityOnCrossTab(exp);
		}
		else
		{
			valid = parser.isValidBreWithSecurity(exp);
		}

		if (!valid)
		{
            String msg = DAMessages.getString("ParserException.invalidExpression");
            throw new BirtExpressionParseException(msg);
        }

		// Any aggregation function inside the expression is rejected, and the message lists every
		// one found, joined by ", ".
		List<AggregationMethodNode> ags = parser.getAggregationMethodsList(exp);
		if (!ags.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			for (AggregationMethodNode node : ags)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb.append(node.getNodeValue());
			}

            String msg = DAMessages.getString("ParserException.invalidAggregationFunctions", new Object[]
			{
                sb.toString()
            });
            throw new BirtExpressionParseException(msg);
        }
		
		if (!ignoreDataType)
		{
            // COUNT and COUNTDISTINCT give integer; otherwise the expression's type is computed.
            // The measure named columnName must exist, and its current binding type must accept
            // the new one, as decided by isChangeExpressionTypeOK.
            String exprType = getDataTypeFromAggFunction(aggFunction);
            
            if(exprType == null)
            {
    			exprType = computeExpressionType(parser, exp);
            }
            
    		DAMeasureView mv = getRequiredMeasureView(columnName);
            String diTypeStr = mv.getCell().getDataItem().getColumnBinding().getDataType(getCube());

            if (!isChangeExpressionTypeOK(diTypeStr, exprType))
            {
                String msg = DAMessages.getString("ComputedMeasureDialog.CannotEditExpressionType",
                        new Object[] { diTypeStr, exprType });
                throw new BirtExpressionParseException(msg);
            } 
		}

		List allColumns = parser.getAllColumnNames(exp);

		// visitedBindingNames is shared across columns, so bindings already walked are not walked
		// again.
		Set<String> visitedBindingNames = new HashSet<String>();
		String colName;
		int count;
		for (count = 0; count < allColumns.size(); count++)
		{
			//  check binding exists
			colName = (String) allColumns.get(count);
			// Each referenced column must be an available binding and must not lead back to
			// columnName, either directly or through its references.
			if (!isBindingExist(availCBs, colName))
			{
                String msg = DAMessages.getString("ParserException.ExpressionBindingNameNotExist",
						new Object[] { colName });
                throw new BirtExpressionParseException(msg);
            }
			// check circular reference
            if (colName.equals(columnName) || isReachable(availCBs, parser, columnName, colName, visitedBindingNames))
            {
                String msg = DAMessages.getString("ParserException.ExpressionCircularDependecy",
						new Object[] { colName, columnName });
                throw new BirtExpressionParseException(msg);
            }

            visitedBindingNames.add(colName);
        }
    }

    private boolean isBindingExist(List<DAColumnBinding> columnBindings, String name)
    {
        if (name != null)
        {
            Iterator<DAColumnBinding> iter = columnBindings.iterator();
            while (iter.hasNext())
            {
                DAColumnBinding binding = iter.next();
                if (name.equals(binding.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

	private boolean isReachable(List<DAColumnBinding> columnBindings, IBirtExpressionParser parser,
			String from, String to, Set<String> visitedBindingNames) throws DAExecutionException
	{
		// Depth-first walk over data binding references starting at to, true as soon as from is
		// met. Example: defining M with an expression using X, where X refers to Y and Y refers to
		// M, walks X, then Y, finds M and reports a cycle.
		List<String> foundBindings = getColumnBinding(columnBindings, to).getRefDataBindingNames(this, false);
		
		for (String string : foundBindings)
		{
			if (!visitedBindingNames.contains(string))
			{
				if (string.equals(from) || isReachable(columnBindings, parser, from, string, visitedBindingNames))
				{
					return true;
				}

				// A name is marked visited only after its walk fails, so it is not explored twice.
				visitedBindingNames.add(string);
			}
		}

		return false;
	}

	private DAColumnBinding getColumnBinding(List<DAColumnBinding> bindings, String name)
	{
		for (DAColumnBinding dab : bindings)
		{
			if (dab.getName().equals(name))
			{
				return dab;
			}
		}
		return null;
	}

	private boolean isChangeExpressionTypeOK(String diType, String exprType)
	{
		// diType should not be null
		if (diType == null)
		{
			// Null or blank types impose no constraint. Otherwise the types must match ignoring
			// case, except that integer and float may replace each other. Example: float to
			// integer is allowed, string to integer is not.
			return true;
		}
		if (exprType == null || exprType.trim().length() == 0)
		{
			return true;
		}
		if (diType.equalsIgnoreCase(exprType) || (diType.equalsIgnoreCase("integer") && exprType.equalsIgnoreCase("float"))
				|| (diType.equalsIgnoreCase("float") && exprType.equalsIgnoreCase("integer")))
		{
			return true;
		}

		return false;
	}

    private String getDataTypeFromAggFunction(String aggFunction)
    {
        if("COUNT".equalsIgnoreCase(aggFunction)
         || "COUNTDISTINCT".equalsIgnoreCase(aggFunction))
        {
            return "integer";
        }
        return null;
    }
	
	private String computeExpressionType(IBirtExpressionParser parser, String expr) 
		throws DAExecutionException, BirtExpressionParseException
	{
        String exprType;
        // expressions with an IF function fall back to string when the type cannot be computed.
        if(DACalculationHelper.isContainsIFFunction(BreParser.parse(expr)))
        {
        	try
        	{
        		exprType = DAExpressionUtil.getDataTypeFromBRE(parser, expr);
        	}
        	catch(Exception e)
        	{
        		exprType = "string";
        	}
        }
        else
        {
        	// Without an IF function, type errors propagate to the caller.
        	exprType = DAExpressionUtil.getDataTypeFromBRE(parser, expr);
        }
		return exprType;
	}
	
	/**
	 * @param type
	 * @return List<IDADimensionView>
	 */
	@Override
	public List<IDADimensionView> getDimensionViews(int type)
	{
		// Skips positions where no dimension view is found.
		List<IDADimensionView> result = new ArrayList<IDADimensionView>();
		for (int i = 0, dimensionsCount = crosstabHandle.getDimensionCount(type); i < dimensionsCount; i++)
		{
			IDADimensionView dimensionView = getDimensionView(type, i);
			if(dimensionView != null)
			{
				result.add(dimensionView);
			}
		}
		return result;
	}
	/**
	 * @param type
	 * @param index
	 */
	public DADimensionView getDimensionView(int type, int index)
	{
		DimensionViewHandle dvh = crosstabHandle.getDimension(type, index);
		if (dvh != null) // may return null
		{
			return new DADimensionView(designHandle, dvh); 
		}
		return null;
	}
	
	/**
	 * Verify that ColumnBindings setting are correct.
	 */
	private boolean verifyRefColumnBinding(String cbName, List<String> curColumnLevelIdentifiers, Set<String> verifyedCB) throws DAExecutionException
	{
		// Checks one binding and, recursively, its references: every level it refers to must be on
		// the crosstab, otherwise EXCEPTION_DELETE_LEVEL_USED_BY_OTHER_BINDING is thrown. Verified
		// names are added to verifyedCB, which callers treat as the set of used bindings.
		boolean verified = false;
		List<String> columnLevelIdentifiers = curColumnLevelIdentifiers;
		
		getAvailableBindings(); // Generate available column bindings.
		DAColumnBinding cb = getColumnBinding(cbName);
		if(cb != null) // if exists
		{
			Iterator itrrefLevels = null;
			boolean hasLevelName = false;
			Set<String> refLevelNames = cb.getRefLevelViewNames(this.isLinkedDataModel());
			if(refLevelNames.size() > 0)
			{
				// The crosstab's level names are read lazily, only for a binding that refers to
				// levels, and then passed down the recursion.
				if (columnLevelIdentifiers == null)
				{
					columnLevelIdentifiers = DACrosstabUtil.getAllLevelNames(this.crosstabHandle);
				}
				
				if (!columnLevelIdentifiers.containsAll(refLevelNames))
				{		
					for (itrrefLevels = refLevelNames.iterator(); itrrefLevels.hasNext();)
					{
						String refLevel = (String) itrrefLevels.next();
						
						for (Iterator itrLevels = columnLevelIdentifiers.iterator(); itrLevels.hasNext();)
						{
							String lName = (String) itrLevels.next();
							if(refLevel != null)
							{
								hasLevelName = refLevel.equals(lName);
							}
							else
							{
								// A null referenced level counts as present.
								hasLevelName = true;
							}
							if (hasLevelName)
							{
								break;
							}
						}
						if (!hasLevelName)
						{
							throw new DAExecutionException(EXCEPTION_DELETE_LEVEL_USED_BY_OTHER_BINDING, new Object[]{ refLevel, cbName}); 
						}
					}
				}
			}
			// Unverified references are checked recursively. One that does not exist returns
			// false, which raises EXCEPTION_DELETE_COLUMN_USED_BY_OTHER.
			List<String> refCBNames = cb.getRefDataBindingNames(this, false);
			for (String refcbName : refCBNames)
			{
				if (!verifyedCB.contains(refcbName))
				{
					if (!verifyRefColumnBinding(refcbName, columnLevelIdentifiers, verifyedCB))
					{
						throw new DAExecutionException(EXCEPTION_DELETE_COLUMN_USED_BY_OTHER, new Object[]{ refcbName, cbName});
					}
				}
			}
			verified = true;
			verifyedCB.add(cbName);
		}
		
		// false means the binding does not exist.
		return verified;
	}

	private IBirtExpressionParser getBirtExpressionParser(List<DAColumnBinding> bindings) throws DAExecutionException
	{
        if (birtExpressionParserFactory == null)
        {
            this.birtExpressionParserFactory = BirtExpressionParserFactory.getFactoryInstance(DAThreadLocal.getContext().getLocale());
        }

        // The parser learns each binding's name and data type, resolved against the cube, so
        // expressions are typed against the current bindings.
        Map map = new HashMap();

		for(DAColumnBinding dab : bindings)
		{
			map.put(dab.getName(), dab.getDataType(this.getCube()));
		}
		return this.birtExpressionParserFactory.getParserInstance(map);
	}

	/**
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#verifyColumnBindings()
	 */
	@Override
	public void verifyColumnBindings() throws DAExecutionException
	{
		// remove unused bindings!
		// we need do two operation:
		// 1. find all usedBinding names
		// 2. determine unusedBinding by all bindings and usedBinding 

		Set<String> refCBNames = new HashSet<String>();
		loadColumnBindingNames(refCBNames);
		
		// 1. find all usedBinding names
		Set<String> usedNames = new HashSet<String>();

		if (!refCBNames.isEmpty())
		{
			List<String> columnLevelIdentifiers = null; 

			for (String bindingName : refCBNames)
			{
				// Each referenced binding and the bindings it uses end up in usedNames. A failed
				// level check throws and stops the cleanup.
				verifyRefColumnBinding(bindingName, columnLevelIdentifiers, usedNames);
			}
		}
		// 2. determine unusedBinding by all bindings and usedBinding 
		removeUnusedColumnBindings(usedNames);

		// NOTE: we need clean available bindings maybe add / remove new binding.
		DAThreadLocal.getContext().resetCachedMap();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#verifySorts()
	 */
	@Override
	public void verifySorts() throws DAExecutionException
	{
		List<DALevelView> dlvList = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		dlvList.addAll(getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE));
  
		// Every level view checks its sorts against the full names of all levels on both axes.
		Set<String> allLevels = new HashSet<String>();
		for (DALevelView levelView : dlvList)
		{
			allLevels.add(levelView.getFullLevelName());
		}
		
		for (DALevelView levelView : dlvList)
		{
			levelView.setCrosstab(this);
			levelView.verifySorts(allLevels);
		}
	}

	private void checkCharts()
	{
		// Fills the chart list only when it is null.
		if (this.charts == null)
		{
			this.charts = DACrosstabUtil.findCharts(this.crosstabHandle);
		}
	}
	
	private Set<String> getHiddenTextUsedColumnBindings()
	{
		Set<String> bindingNames = new HashSet<String>();
		
		List<DALevelView> levelViews  = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		levelViews.addAll(getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE));
		
		for(DALevelView levelViewer : levelViews)
		{
			IDACrosstabCell cell = levelViewer.getCell();
			if(cell == null)
			{
				continue;
			}
			
			String columnBindingName = cell.getHiddenTextColumnBinding();
			if (columnBindingName != null)
			{
				bindingNames.add(columnBindingName);
			}
		}
		
		return bindingNames;
	}

	/**
	 * remove un-used bindings
	 * 
	 */
	private void removeUnusedColumnBindings(Set<String> usedBindings) throws DAExecutionException
	{
        // reset charts so they are looked up again.
        this.charts = null;
        this.checkCharts();

        // get all non-required bindings, user might modify one of them to make them useful.
        // so make sure those bindings are not dropped.
        Set<String> nonRequiredCBNames = new HashSet<String>();
        loadNonRequiredColumnBindingNames(nonRequiredCBNames);

        // get all hiddenText bindings, user might modify one of them to make them useful.
        // so make sure those bindings are not dropped.
        Set<String> hiddenTextUsedCBNames = getHiddenTextUsedColumnBindings();
        
        List<ComputedColumnHandle> removedList = new ArrayList<ComputedColumnHandle>();
        // A binding is a removal candidate when it is not in usedBindings, not used by the
        // crosstab or its charts according to checkBindingsUsed, and not behind a hidden text
        // item.
        Iterator itr = getElementHandle().columnBindingsIterator();
		while (itr.hasNext())
		{
			ComputedColumnHandle cch = (ComputedColumnHandle) itr.next();
			String bindingName = cch.getName();
			if (!usedBindings.contains(bindingName))
			{
				List<String> bindinglist = new ArrayList<String>();
				bindinglist.add(bindingName);
				if (!DACrosstabUtil.checkBindingsUsed(this.crosstabHandle, this.charts, bindinglist))
				{
					if (!hiddenTextUsedCBNames.contains(bindingName))
					{
						removedList.add(cch);
					}
				}
			}
		}


        // non-required bindings are kept unless they are dimension expressions.
        boolean isLinkedDesignTime = isLinkedDataModel();
        for (ComputedColumnHandle cch : removedList)
        {
            // Non-required candidates are kept unless they are dimension expressions; all other
            // candidates are dropped.
            if (nonRequiredCBNames.contains(cch.getName()) && !DAExpressionUtil.isDimensionExpr(cch, isLinkedDesignTime))
            {
                continue;
            }
            try
            {
                cch.drop();
            }
            catch (PropertyValueException e)
            {
                throw new DAExecutionException(e);
            }
        }
    }

	/**
	 * load column binding names which are used but not required as output column.
	 * 
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	@Override
	public void loadNonRequiredColumnBindingNames(Set<String> cbnameSet) throws DAExecutionException
	{
		// Gathers non-required names from the superclass, the header, the dimension views of both
		// axes, the grand total headers and every measure view.
		super.loadNonRequiredColumnBindingNames(cbnameSet);

		loadHeaderColumnBindingNames(cbnameSet, true);
		loadDimensionViewColumnBindingNames(ICrosstabConstants.ROW_AXIS_TYPE, cbnameSet, true);
		loadDimensionViewColumnBindingNames(ICrosstabConstants.COLUMN_AXIS_TYPE, cbnameSet, true);
		loadGrandTotalColumnBindingNames(ICrosstabConstants.ROW_AXIS_TYPE, cbnameSet, true);
		loadGrandTotalColumnBindingNames(ICrosstabConstants.COLUMN_AXIS_TYPE, cbnameSet, true);
		
		int measuresCount = crosstabHandle.getMeasureCount();
		for (int i = 0; i < measuresCount; i++)
		{
			getMeasureView(i).loadNonRequiredColumnBindingNames(cbnameSet);
		}
	}
	
	/**
	 * collect referenced column bindings used in crosstab.
	 * 
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	@Override
	public void loadColumnBindingNames(Set<String> cbnameSet) throws DAExecutionException
	{
		// Same sources as the non-required version, plus comparison bindings in grand total cells
		// and the chart view's bindings, so verifyColumnBindings keeps them.
		super.loadColumnBindingNames(cbnameSet);
		
		loadHeaderColumnBindingNames(cbnameSet, false);
		loadDimensionViewColumnBindingNames(ICrosstabConstants.ROW_AXIS_TYPE, cbnameSet, false);
		loadDimensionViewColumnBindingNames(ICrosstabConstants.COLUMN_AXIS_TYPE, cbnameSet, false);
		loadGrandTotalColumnBindingNames(ICrosstabConstants.ROW_AXIS_TYPE, cbnameSet, false);
		loadGrandTotalColumnBindingNames(ICrosstabConstants.COLUMN_AXIS_TYPE, cbnameSet, false);
		loadComparisonBindingNames(ICrosstabConstants.ROW_AXIS_TYPE, cbnameSet);
		loadComparisonBindingNames(ICrosstabConstants.COLUMN_AXIS_TYPE, cbnameSet);

		int measuresCount = crosstabHandle.getMeasureCount();
		for (int i = 0; i < measuresCount; i++)
		{
			getMeasureView(i).loadColumnBindingNames(cbnameSet);
		}

		// collect referenced column bindings used in crosstab charts.
		DACrosstabChartView chartView = getChartView(false);
		if (chartView != null)
		{
			chartView.loadColumnBindingNames(cbnameSet);
		}
	}
	

	/**
	 * @param axisType
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadGrandTotalColumnBindingNames(int axisType, Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		DACrosstabCell cell = getGrandTotalHeaderCell(axisType);
		if (cell != null)
		{
			if(isNonRequired)
			{
				cell.loadNonRequiredColumnBindingNames(cbnameSet);
			}
			else
			{
				cell.loadColumnBindingNames(cbnameSet);
			}
		}
	}

	/**
	 * @param axisType
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	private void loadComparisonBindingNames(int axisType, Set<String> cbnameSet) throws DAExecutionException
	{
		// Mirrors removeComparisonBinding: data items in comparison grids, or the two totals named
		// in a difference expression, are mapped back to binding names. A null content list ends
		// the whole scan.
		List<MeasureViewHandle> measureViewList = getMeasureViewHandleList();

		if (measureViewList != null && measureViewList.size() > 0)
		{
			for (MeasureViewHandle mvh : measureViewList)
			{
				DAAggregationCell aggregationCell = getGrandTotalCell(axisType, mvh);
				if (aggregationCell != null)
				{
					List subComponents = aggregationCell.getReportItem().getContents();
					Map<String, DAColumnBinding> mappingColmnBinding = getCrosstab().getAvailableBindingMap();
					
					if(subComponents == null)
					{
						return;
					}
					
					for (Object obj : subComponents)
					{
						if (obj instanceof GridHandle)
						{
							GridHandle grid = (GridHandle) obj;
							int rowCount = grid.getRows().getCount();
							if (rowCount == 1)
							{
								RowHandle rowHandle = (RowHandle) grid.getRows().get(0);
								int colCount = rowHandle.getCells().getCount();
								for (int i = 0; i < colCount; i++)
								{
									String columnName = ((DataItemHandle) (rowHandle.getCells().get(i).getSlot(0).get(0)))
											.getResultSetColumn();
									cbnameSet.add( mappingColmnBinding.get(columnName).getName());
								}
							}
							else
							{
								for (int i = 0; i < rowCount; i++)
								{
									CellHandle cellHandle = (CellHandle) ((RowHandle) grid.getRows().get(i)).getCells().get(0);
									String columnName = ((DataItemHandle) (cellHandle.getSlot(0).get(0))).getResultSetColumn();
									cbnameSet.add( mappingColmnBinding.get(columnName).getName());
								}
							}
						}
						else if (obj instanceof DataItemHandle)
						{
							String strExp = aggregationCell.getColumnBinding().getExpression().getStringExpression();
							// Example: "[Sales_0_sum_1] - [Sales_0_sum_2]" yields Sales_0_sum_1
							// and Sales_0_sum_2; the map must contain both names.
							if(strExp.contains("-"))
							{
								String[] columns = strExp.split("-");
								for(String column : columns)
								{
									column = column.trim();
									String columnName = column.trim().substring(1, column.length() - 1);								
									cbnameSet.add( mappingColmnBinding.get(columnName).getName());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * collect header cell binding.
	 * 
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadHeaderColumnBindingNames(Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		CrosstabCellHandle csh = crosstabHandle.getHeader();
		DACrosstabCell dhc = createItem(this.designHandle, csh);
		if(isNonRequired)
		{
			dhc.loadNonRequiredColumnBindingNames(cbnameSet);
		}
		else
		{
			dhc.loadColumnBindingNames(cbnameSet);
		}
	}

	/**
	 * collect dimension view binding.
	 * 
	 * @param axisType
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadDimensionViewColumnBindingNames(int axisType, Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		int dimensionViewCount = crosstabHandle.getDimensionCount(axisType);
		for (int n = 0; n < dimensionViewCount; n++)
		{
			if(isNonRequired)
			{
				getDimensionView(axisType, n).loadNonRequiredColumnBindingNames(cbnameSet);
			}
			else
			{
				getDimensionView(axisType, n).loadColumnBindingNames(cbnameSet);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.da.model.crosstab.IDACrosstab#getCrosstabFilterList()
	 */
	@Override
	public List<DAFilter> getCrosstabFilterList() throws DAExecutionException
	{
		List<DAFilter> filters = new ArrayList<DAFilter>();
		
		// Collects filters from the measure views, the crosstab and the level views of both axes,
		// then sorts them by id string; every filter needs a non-null id.
		int measureCount = this.crosstabHandle.getMeasureCount();
		
		for (int i = 0; i < measureCount; i++)
		{
			DAMeasureView mv = getMeasureView(i);
			filters.addAll(DAFilterHelper.getFilters(mv));
		}
		filters.addAll(DAFilterHelper.getFilters(this));
		
		List<DAColumnBinding> availableBindings = getAvailableBindings();
	
		List<DALevelView> rowLevelViews = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		for (DALevelView dlv : rowLevelViews)
		{
			filters.addAll(DAFilterHelper.getFilters(dlv, availableBindings));
		}

		List<DALevelView> columnLevelViews = getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE);
		for (DALevelView dlv : columnLevelViews)
		{
			filters.addAll(DAFilterHelper.getFilters(dlv, availableBindings));
		}

		Collections.sort(filters, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				String id_1 = ((DAFilter) o1).getId();
				String id_2 = ((DAFilter) o2).getId();
				return id_1.compareTo(id_2);
			}
		});
		
		return filters;
	}
	
	@Override
	public List<DAFilter> getCrosstabFiltersForCubeExtract(int axis) throws DAExecutionException
	{
		// Measure filters are always included, and level filters only from the requested axis. Any
		// other axis value gives only measure filters.
		List<DAFilter> filters = new ArrayList<DAFilter>();
		
		List<DAColumnBinding> availableBindings = this.getAvailableBindings();
		int measureCount = this.crosstabHandle.getMeasureCount();
		
		for (int i = 0; i < measureCount; i++)
		{
			DAMeasureView mv = getMeasureView(i);
			filters.addAll(DAFilterHelper.getFilters(mv, null, false));
		}
		
		if (ICrosstabConstants.ROW_AXIS_TYPE == axis)
		{
			List<DALevelView> rDlvs = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
			for (DALevelView rDlv : rDlvs)
			{
				filters.addAll(DAFilterHelper.getFilters(rDlv, availableBindings, false));
			}
		}
		else if (ICrosstabConstants.COLUMN_AXIS_TYPE == axis)
		{
			List<DALevelView> cDlvs = getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE);
			for (DALevelView cDlv : cDlvs)
			{
				filters.addAll(DAFilterHelper.getFilters(cDlv, availableBindings, false));
			}
		}
		
		return filters;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#modifyFiltersTarget(java.lang.String, boolean)
	 */
	@Override
	public void modifyFiltersTarget(String columnName, boolean isRemove) throws DAExecutionException
	{
		// Applies the same change to the crosstab, every measure view, and every level view on
		// both axes.
		DAFilterHelper.modifyFiltersTarget(this, columnName, isRemove);
		
		int measureCount = this.crosstabHandle.getMeasureCount();
		for (int i = 0; i < measureCount; i++)
		{
			DAFilterHelper.modifyFiltersTarget(getMeasureView(i), columnName, isRemove);
		}

		List<DALevelView> rowLevelViews = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		for (DALevelView dlv : rowLevelViews)
		{
			DAFilterHelper.modifyFiltersTarget(dlv, columnName, isRemove);
		}

		List<DALevelView> columnLevelViews = getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE);
		for (DALevelView dlv : columnLevelViews)
		{
			DAFilterHelper.modifyFiltersTarget(dlv, columnName, isRemove);
		}
	}

	@Override
	public void setCube(CubeHandle ch) throws DAExecutionException
	{
		// A linked data model cube is attached by setting the linked data model on the crosstab
		// element; any other cube is set as the crosstab's cube. The cached cube field is not
		// touched here.
		try
		{
			if (ch instanceof LinkedDataModelCubeHandle)
			{
				ReportItemHandle crosstab = (ReportItemHandle) this.crosstabHandle.getCrosstabHandle();
				LinkedDataModelHandle.setLinkedDataModel(crosstab, ((LinkedDataModelCubeHandle) ch).getLinkedDataModel());
			}
			else
			{
				this.crosstabHandle.setCube(ch);
			}
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}
	}
	
	private boolean isCountFunction(String aggFun)
	{
		// Exact lower-case match on "count" and "count-distinct".
		return aggFun != null && (aggFun.equals("count") || aggFun.equals("count-distinct"));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<String[]> extractCubeData(IDAContext ctx, List<List<?>> axisLevels, 
			Set<SortCriteria> sortCriteria, int maxRecordsPerThread, 
			Map<Object, String> filterValuesMap, boolean isGroupByMV) throws DAExecutionException
	{
		// axisLevels holds the row levels at index 0 and the column levels at index 1.
		List rowLevels = axisLevels.get(0);
		List columnLevels = axisLevels.get(1);
		return DADataExtractionHelper.extractCubeData(ctx,this.getCube().getCubeHandle(), rowLevels, 
				columnLevels, sortCriteria, maxRecordsPerThread, filterValuesMap, isGroupByMV);
	}

	/**
	 * Prepare data formatters for an edited level view.
	 */
	public Map<Object, String> prepareFormatter(final List<String> dimensions, final List<List<String>> levelsInDims)
			throws DAExecutionException {
		// Keys are 1-based positions counted across all dimensions' levels in order, so they match
		// extracted columns. Example: D1 with [a, b] and D2 with [c] give keys 1, 2, 3; only
		// levels whose data type has an extraction pattern get an entry.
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
			// A dimension without a level list is skipped but still advances dimIndex.
			if (levelsInDims.size() > dimIndex) {
				final List<String> levels = levelsInDims.get(dimIndex);
				for (final String levelName : levels) {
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
		// dimensionStructure holds the dimension names at index 0 and their level name lists at
		// index 1.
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
		// Null or empty levels give null.
		if ((levelViews != null) && (levelViews.size() > 0)) {
			final List<String> validBindingNames = new ArrayList<String>();
			for (final IDALevelView levelView : levelViews) {
				// A level without a cell, or with neither a level data item column nor a hidden
				// text binding, makes the whole result null.
				final IDACrosstabCell cell = levelView.getCell();
				if (cell == null) {
					return null;
				}
				// Prefer the result set column of a level data item, fall back to the
				// hidden text binding.
				final IDADataItem dataItem = cell.getDataItem();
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
			// The first level's axis selects the mirror starting level passed to the extraction.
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
		// Keys are 1-based positions in validBindingNames; a binding that is not found gets no
		// entry but still uses a position.
		final Map<Object, String> dataFormatters = new HashMap<Object, String>();
		final Iterator<String> bindingIter = validBindingNames.iterator();
		int index = 0;
		final DACube cube = getCube();
		while (bindingIter.hasNext()) {
			final String bindingName = bindingIter.next();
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
		// Level lists are found with indexOf, so a dimension listed twice uses its first level
		// list both times.
		for (final String dimName : dimensions) {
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
		// Returns null for a dimension not in the cube or without a default hierarchy.
		final DimensionHandle dimension = crosstabHandle.getCube().getDimension(newDimView.getDimension());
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
					if (levelName == null) {
						throw new DAExecutionException(EXCEPTION_CUBE_LEVEL_NAME_ISNULL, null);
					}
					if (hierarchy.getLevel(levelName) == null) {
						throw new DAExecutionException(EXCEPTION_CUBE_LEVEL_NAME_INVALID, new Object[] {levelName});
					}
					newLevels.add(levelName);
				}
				for (int ii = 0; ii < levelCount; ii++) {
					final String levelName = hierarchy.getLevel(ii).getName();
					if (usedLevels.contains(levelName) || newLevels.contains(levelName)) {
						levelNames.add(levelName);
					}
				}
			} else {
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
		// Returns null when prepareLevelNames finds no hierarchy; otherwise the names and level
		// lists of the axis with the new dimension merged in.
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
		// Every used dimension is listed in order. The one matching dimName_p gets its used levels
		// merged with levels_p in hierarchy order, and no new entry is inserted for it.
		boolean setDimName = true;
		while (iter.hasNext()) {
			final DimensionViewHandle dimViewHandle = iter.next();
			final DimensionHandle dimHandle = dimViewHandle.getCubeDimension();
			final String usedDimName = dimHandle.getName();
			final List<String> levels = new ArrayList<String>();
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
		// A dimension not yet used is inserted at targetHierarchyIndex, or appended when that
		// index is negative. Example: used D1 and D2 with new D3 at index 1 give D1, D3, D2.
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
		// A single-entry structure: the view's dimension and its levels as ordered by
		// prepareLevelNames.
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
		// -1 when the dimension is on neither axis.
		final DimensionViewHandle dimViewHandle = crosstabHandle.getDimension(dimensionName);
		if (dimViewHandle != null) {
			return dimViewHandle.getAxisType();
		}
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
		// Keeps the current view when it is already a chart view. Otherwise it reuses the first
		// chart view, or creates a default one when allowed. When none results, chartViewHandle
		// stays null and setCurrentView(null) shows the grid.
		DesignElementHandle chartViewHandle = getElementHandle().getCurrentView();
		if ((chartViewHandle == null) || !DACrosstabChartView.isCrosstabChartView(chartViewHandle)) {
			chartViewHandle = findChartViewElementHandle();
			if (chartViewHandle == null) {
				if (DACrosstabChartView.canCreateDefaultChartView(this)) {
					chartViewHandle = DACrosstabChartView.createDefault(this, categoryLevel, valueLevel)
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
		setCurrentView(null);
	}

	/**
	 * Find the first crosstab chart view among the views of the crosstab.
	 */
	private DesignElementHandle findChartViewElementHandle() {
		final List<DesignElementHandle> views = (List<DesignElementHandle>) getElementHandle().getViews();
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
		// currentOnly limits the result to the current view; otherwise any chart view among the
		// crosstab's views is returned.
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
		final List<DALevelView> levelViewList = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		levelViewList.addAll(getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE));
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
		for (DALevelView levelView : badLevelViewList) {
			levelView.addHiddenTextItem();
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#getHiddenTextItems()
	 */
	public Map<String, TextItemHandle> getHiddenTextItems() {
		// Keyed by the hidden text item's column binding; a later level with the same binding
		// replaces an earlier one.
		final Map<String, TextItemHandle> hiddenTextItems = new HashMap<String, TextItemHandle>();
		final List<DALevelView> levelViewList = getLevelViews(ICrosstabConstants.ROW_AXIS_TYPE);
		levelViewList.addAll(getLevelViews(ICrosstabConstants.COLUMN_AXIS_TYPE));
		for (DALevelView levelView : levelViewList) {
			final IDACrosstabCell cell = levelView.getCell();
			if (cell != null) {
				final TextItemHandle hiddenTextHandle = cell.getHiddenTextItemHandle();
				if (hiddenTextHandle != null) {
					final String expr = DACrosstabUtil.getHiddenTextColumnBinding(hiddenTextHandle);
					if (expr != null) {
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
		// Measure cell items come first, then each aggregation cell's items, measure by measure.
		final List<IDADataItem> dataItems = new ArrayList<IDADataItem>();
		final List<DAMeasureView> measureViews = getMeasureViews();
		for (DAMeasureView measureView : measureViews) {
			final IDACrosstabCell cell = measureView.getCell();
			if (cell != null) {
				dataItems.addAll(cell.getAllDataItems());
			}
			for (DAAggregationCell aggCell : measureView.getAggregationCells()) {
				dataItems.addAll(aggCell.getAllDataItems());
			}
		}
		return dataItems;
	}

	public boolean equals(final Object obj) {
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public void verify() throws DAExecutionException {
		// The superclass checks run before each measure view verifies itself.
		super.verify();
		for (DAMeasureView measure : getMeasureViews()) {
			measure.verify();
		}
	}

	public boolean isChartView() {
		return DACrosstabChartView.isCrosstabChartView(getElementHandle().getCurrentView());
	}

	public boolean canSwitchToChartView() {
		// Linked elements cannot switch. An existing chart view allows it; otherwise whether a
		// default chart view can be created decides.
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
		if (dimensionView == null) {
			throw new DAExecutionException(EXCEPTION_DIMENSION_NAME_INVALID, new String[] { dimensionName });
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
		if (dimensionName == null) {
			throw new DAExecutionException(EXCEPTION_DIMENSION_NAME_ISNULL, null);
		}
		final DimensionViewHandle dimensionViewHandle = getReportItem().getDimension(dimensionName);
		if (dimensionViewHandle == null) {
			return null;
		} else {
			return new DADimensionView(designHandle, dimensionViewHandle);
		}
	}

	public Iterator<DAMeasureView> measureViewIterator() {
		// Wraps the measures property contents lazily, and remove() removes from the contents
		// iterator.
		final Iterator<?> contentIterator = getElementHandle().getPropertyHandle("measures").getContents().iterator();
		return new Iterator<DAMeasureView>() {

			public boolean hasNext() {
				return contentIterator.hasNext();
			}

			public DAMeasureView next() {
				return new DAMeasureView(DACrosstab.this.designHandle, (ExtendedItemHandle) contentIterator.next());
			}

			public void remove() {
				contentIterator.remove();
			}
		};
	}

	private CalculationTypeList getCalculationTypes() throws DAExecutionException {
		final CalculationTypeList calculationTypes = new CalculationTypeList();
		// Only time dimensions of the cube produce calculation type info, each with its level
		// names on the crosstab. A null dimension list leaves the info unset.
		List<DimensionHandle> dimensions = getCube().getDimensionHandles();
		if (dimensions != null) {
			final List<CalculationTypeInfo> ctis = new ArrayList<CalculationTypeInfo>();
			for (DimensionHandle dimension : dimensions) {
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
		// Total bindings: when the expression references exactly one binding, and that binding
		// refers to a measure through a JS measure expression, its expression is copied so the
		// total aggregates the measure directly.
		if (isTotalExpr) {
			// Copy the js measure expression of a single referenced binding.
			final Set<String> names = DAExpressionUtil.getColumnBindingNames(columnBinding.getExpression());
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
			// For linked data models, the data type follows the aggregate function (integer for
			// counts) or else the cube.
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
				// Non-total bindings with a JS measure expression are pointed at the measure
				// cell's binding, unless that is the same binding compared ignoring case.
				final String measureName = columnBinding.getRefMeasureName(isLinkedDataModel());
				if (measureName != null) {
					final DAMeasureView measureView = getMeasureView(measureName);
					if (measureView != null) {
						if ((measureView.getCell() != null) && (measureView.getCell().getColumnBinding() != null)) {
							final String boundName = measureView.getCell().getColumnBinding().getName();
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
		final List[] columnCache = cacheGrandTotalOnDetail(ICrosstabConstants.COLUMN_AXIS_TYPE);
		final List[] rowCache = cacheGrandTotalOnDetail(ICrosstabConstants.ROW_AXIS_TYPE);
		// Key 1 holds the column cache and key 0 the row cache. A value is null when that axis has
		// no aggregation measures.
		result.put(ICrosstabConstants.COLUMN_AXIS_TYPE, columnCache);
		result.put(ICrosstabConstants.ROW_AXIS_TYPE, rowCache);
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
		// The lists are parallel: measures with a bound grand total cell, and whether each binding
		// is a JS measure expression. Null is returned when no measure aggregates on the axis,
		// while empty lists come back when some do but none has a bound cell.
		final List<MeasureViewHandle> measureCache = new ArrayList<MeasureViewHandle>();
		final List<Boolean> isJsCache = new ArrayList<Boolean>();
		final List<MeasureViewHandle> aggregationMeasures = getReportItem().getAggregationMeasures(axis);
		if (!aggregationMeasures.isEmpty()) {
			for (MeasureViewHandle measure : aggregationMeasures) {
				final DAAggregationCell aggCell = getGrandTotalCell(axis, measure);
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
		// Gathers the non-null bindings of all aggregation cells of all measures.
		final List<DAColumnBinding> cbs = new ArrayList<DAColumnBinding>();
		final List<IDAAggregationCell> aggCells = new ArrayList<IDAAggregationCell>();
		for (int i = 0, size = getMeasureCount(); i < size; i++) {
			final DAMeasureView measureView = getMeasureView(i);
			aggCells.addAll(measureView.getAggregationCells());
		}
		for (IDAAggregationCell aggCell : aggCells) {
			if (aggCell.getColumnBinding() != null) {
				cbs.add(aggCell.getColumnBinding());
			}
		}
		return cbs;
	}

	private void synchronizeTotalBindings( ) throws DAExecutionException
	{
		// Total bindings that do not refer to a measure, but reference exactly one binding that
		// does, are pointed at that measure's cell binding through a data[] expression.
		List<DAColumnBinding> totalBindings = getTotalBindings( );
		for(DAColumnBinding binding:totalBindings)
		{
			DAMeasureView view = null;
			if(binding.getRefMeasureName(isLinkedDataModel()) == null)
			{
				Set cBindingNames = DAExpressionUtil.getColumnBindingNames( binding.getExpression( ) );
				if ( cBindingNames.size( ) == 1 )
				{
					DAColumnBinding reference = null;
					for(Iterator it = cBindingNames.iterator( );it.hasNext();)
					{
						String bindingName = (String) it.next( );
						reference = getColumnBinding( bindingName );
						break;
					}
					if(reference != null)
					{
						String refMeasureName = reference.getRefMeasureName(isLinkedDataModel());
						if(refMeasureName != null)
						{
							view = getMeasureView( refMeasureName );
						}
					}
				}
			}
			if ( view != null
					&& view.getCell( ) != null
					&& view.getCell( ).getColumnBinding( ) != null )
			{
				String name = view.getCell( ).getColumnBinding( ).getName( );
				if(name != null)
				{
					binding.setExpression( ExpressionUtil.createJSDataExpression( name ),null,null );
				}
			}
		}
	}
	@Override
	public boolean isLinkedDataModel()
	{
		// A failure to load the cube counts as not linked.
		try
		{
			return getCube( )!=null && getCube( ).isLinkedDataModel( );
		}
		catch ( DAExecutionException e )
		{
			//Do nothing
		}
		return false;
	}
	@Override
	public void setCellsWidth( ) throws DAExecutionException
	{
		// Collects the cells to size: row level cells, measure cells with headers, column grand
		// totals and column sub totals; each gets getCellSize in getCellSizeUnit.
		List<DACrosstabCell> cells = new ArrayList<DACrosstabCell>( );

		boolean needSetRowHeaderLevelCell = false;
		boolean needSetMeasureHeaderCell = false;

		getLevelViewCells( cells, ICrosstabConstants.ROW_AXIS_TYPE );
		// Counts taken before and after adding measure cells show which groups were empty.
		// Example: no row levels and 2 measures give counts 0 and 4, so the header cells are sized
		// in place of row level cells.
		int rowLevelCellCount = cells.size( );
		if ( rowLevelCellCount == 0 )
		{
			needSetRowHeaderLevelCell = true;
		}

		getMeasureViewCells( cells, true );
		int measureCellCount = cells.size( ) - rowLevelCellCount;

		if ( measureCellCount == 0 )
		{
			needSetMeasureHeaderCell = true;
		}

		// Without level cells on axis 0, the crosstab header cells take the width instead.
		if ( needSetRowHeaderLevelCell )
		{
			getHeaderCells( cells );
		}

		// Without measure cells, the last level cell on axis 1 takes the width instead.
		if ( needSetMeasureHeaderCell )
		{
			List<DALevelView> columnlevelViews = getLevelViews( ICrosstabConstants.COLUMN_AXIS_TYPE );
			if ( columnlevelViews.size( ) > 0 )
				cells.add( columnlevelViews.get( columnlevelViews.size( ) - 1 )
						.getCell( ) );
		}

		cells.addAll( getGrandTotalCells( ICrosstabConstants.COLUMN_AXIS_TYPE ) );

		getSubTotalCells( cells, ICrosstabConstants.COLUMN_AXIS_TYPE );

		for ( DACrosstabCell cell : cells )
		{
			cell.setWidth( getCellSize( ), getCellSizeUnit( ) );
		}
	}

	protected List<DACrosstabCell> getHeaderCells( List<DACrosstabCell> cells )
	{
		// A null list is replaced by a new one; the list is returned with the cells appended.
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		for ( int i = 0, l = crosstabHandle.getHeaderCount( ); i < l; i++ )
		{
			cells.add( new DACrosstabCell( this.designHandle,
					crosstabHandle.getHeader( i ) ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getLevelViewCells( List<DACrosstabCell> cells, int axisType )
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		List<DALevelView> levelViews = getLevelViews( axisType );
		for ( DALevelView levelView : levelViews )
		{
			cells.add( levelView.getCell( ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getMeasureViewCells( List<DACrosstabCell> cells,
			boolean addHeader )
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}
		List<DAMeasureView> measureViews = getMeasureViews( );
		for ( DAMeasureView view : measureViews )
		{
			cells.add( view.getCell( ) );
			if ( addHeader )
				cells.add( view.getHeader( ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getSubTotalCells( List<DACrosstabCell> cells,
			int axisType ) throws DAExecutionException
	{
		if ( cells == null )
		{
			cells = new ArrayList<DACrosstabCell>( );
		}

		// Set level sub total aggregation cells.
		List<DALevelView> levelViews = getLevelViews( axisType );
		for ( DALevelView levelView : levelViews )
		{
			cells.addAll( levelView.getSubTotalAggregationCells( ) );
		}
		return cells;
	}

	protected List<DACrosstabCell> getCrosstabCells( ) throws DAExecutionException
	{
		// Every cell of the crosstab: header, level cells of both axes, measure cells with
		// headers, then grand totals and sub totals of both axes.
		List<DACrosstabCell> cells = new ArrayList<DACrosstabCell>( );
		getHeaderCells( cells );
		getLevelViewCells( cells, ICrosstabConstants.ROW_AXIS_TYPE );
		getLevelViewCells( cells, ICrosstabConstants.COLUMN_AXIS_TYPE );
		getMeasureViewCells( cells, true );

		cells.addAll( getGrandTotalCells( ICrosstabConstants.ROW_AXIS_TYPE ) );

		cells.addAll( getGrandTotalCells( ICrosstabConstants.COLUMN_AXIS_TYPE ) );

		// Set level sub total aggregation cells.
		getSubTotalCells( cells, ICrosstabConstants.ROW_AXIS_TYPE );
		getSubTotalCells( cells, ICrosstabConstants.COLUMN_AXIS_TYPE );
		return cells;
	}

	@Override
	public void clearCellsWidth( ) throws DAExecutionException
	{
		// Clears the width of every cell that getCrosstabCells returns.
		List<DACrosstabCell> cells = getCrosstabCells( );
		for ( DACrosstabCell cell : cells )
		{
			cell.cleanWidth( );
		}
	}

	/**
	 * Drops the ten user properties kept for the comparison on the axis. Each is dropped
	 * independently.
	 */
	private void removeCompareUserProp( int axis ) throws DAExecutionException
	{
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_FIRST_CONDITION" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_SECOND_CONDITION" );

		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_FIRST_EXPR" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_SECOND_EXPR" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_SUB_TOTAL" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_SHOW_ALL" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_LEVEL_NAME" );

		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_FIRST_CONDITION_LABEL" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_SECOND_CONDITION_LABEL" );
		removeUserProperty( designElementHandle, "__DA_" + axis
				+ "_COMPARISON_LABEL" );
	}

	private void removeUserProperty( DesignElementHandle handle,
			String propName )
	{
		// Any exception is ignored, so each removal runs regardless of the others.
		try
		{
			handle.dropUserPropertyDefn( propName );
		}
		catch ( Exception e )
		{
			// ignore the exception
		}
	}

	private void addCompareConditionProperty( String propName,
			CrosstabComparisonCondition cond ) throws DAExecutionException
	{
		// A null condition stores nothing. Values are written as name=value joined by "::", and
		// the final "::" is cut off. Example: (A, 1) and (B, 2) give "A=1::B=2"; an empty array
		// stores nothing.
		if ( cond == null )
			return;
		String value = "";
		CrosstabComparisonValue[] comparisonValues = cond.getCrosstabComparisonValue( );
		for ( int i = 0; i < comparisonValues.length; i++ )
		{
			CrosstabComparisonValue c = comparisonValues[i];
			value += c.getLevelName( ) + "=" + c.getValue( ) + "::";
		}
		if ( value.length( ) > 0 )
		{
			value = value.substring( 0, value.length( ) - 2 );
			addStringUserProperty( propName, value );
		}
	}

	private void addStringUserProperty( String propName, String propValue )
			throws DAExecutionException
	{
		// Defines the property with a string type the first time and then writes the value.
		try
		{
			if ( designElementHandle.getUserPropertyDefnHandle( propName ) == null )
			{
				UserPropertyDefn userProp = new UserPropertyDefn( );
				userProp.setName( propName );
				userProp.setType( new StringPropertyType( ) );
				designElementHandle.addUserPropertyDefn( userProp );
			}
			designElementHandle.setStringProperty( propName, propValue );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	private void addBooleanUserProperty( String propName, boolean propValue )
			throws DAExecutionException
	{
		try
		{
			// The definition is created with a default of false before the value is written.
			if ( designElementHandle.getUserPropertyDefnHandle( propName ) == null )
			{
				UserPropertyDefn userProp = new UserPropertyDefn( );
				userProp.setName( propName );
				userProp.setType( new BooleanPropertyType( ) );
				userProp.setDefault( false );
				designElementHandle.addUserPropertyDefn( userProp );
			}
			designElementHandle.setBooleanProperty( propName, propValue );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
