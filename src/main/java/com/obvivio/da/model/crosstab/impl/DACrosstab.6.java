package com.obvivio.da.model.crosstab.impl;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADataItem;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * Crosstab that compares two conditions on one level of an axis. The axis grand total is turned
 * into per-measure totals for each condition and their difference. Settings are kept as
 * "__DA_<axis>_..." user properties so they can be read back.
 */
public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants {

    @Deprecated
    private CrosstabReportItemHandle crosstabHandle = null;

    /**
     * Returns null when no comparison is stored for the axis, judged only by whether the
     * "__DA_<axis>_FIRST_EXPR" user property is defined. Booleans come back as "true" or "false"
     * text. The keys match those addComparisonWithExpression reads, plus "levelName".
     */
    @Override
    public Map<String, String> getComparisonDetails(int axis) throws DAExecutionException {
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

    /**
     * Stores the comparison as user properties so getComparisonDetails can rebuild it. It then
     * builds the same map directly, without "levelName", and applies it.
     */
    @Override
    public void addComparison(IDALevelView levelView, CrosstabComparison comparison)
            throws DAExecutionException {
        List<MeasureViewHandle> measureviewhandles = getMeasureViewHandleList();
        List<Boolean> measureUseRaw = new ArrayList<Boolean>();
        measureUseRaw.add(false);

        List<String> aggregateFunctions = new ArrayList<String>();
        for (MeasureViewHandle measureviewhandle : measureviewhandles) {
            DAMeasureView measureView = new DAMeasureView(designHandle, measureviewhandle);
            aggregateFunctions.add(measureView.getAggregateFunction());
        }
        // Both conditions become expressions on the same full level name.
        String firstExpression =
                createFilterString(levelView.getFullLevelName(), comparison.getFirstCondition());
        String secondExpression =
                createFilterString(levelView.getFullLevelName(), comparison.getSecondCondition());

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

        Map<String, String> compareDetails = new HashMap<String, String>();
        compareDetails.put("firstExpression", firstExpression);
        compareDetails.put("secondExpression", secondExpression);
        compareDetails.put("firstSubTotalLabel", comparison.getFirstConditionLabel());
        compareDetails.put("secondSubTotalLabel", comparison.getSecondConditionLabel());
        compareDetails.put("comparisionLabel", comparison.getLabel());
        compareDetails.put("subTotal", String.valueOf(comparison.getShowSubTotal()));
        compareDetails.put("showAll", String.valueOf(comparison.getShowAll()));

        setAllowGridUserProperty(true);

        // Sub totals are removed on both axes; the opposite axis keeps its grand totals
        // only when it holds a comparison itself
        removeAllSubTotals(levelView.getAxisType());
        removeAllSubTotals(CrosstabModelUtil.getOppositeAxisType(levelView.getAxisType()));
        // This check reads the opposite axis's stored properties. The properties just written
        // belong to this axis and cannot affect it.
        if (getComparisonDetails(CrosstabModelUtil.getOppositeAxisType(levelView
                .getAxisType())) == null) {
            removeAllGrandTotals(CrosstabModelUtil.getOppositeAxisType(levelView.getAxisType()));
        }
        addComparisonWithExpression(levelView.getAxisType(), compareDetails);
    }

    /**
     * Rebuilds the grand total of the axis as a comparison and then replaces the comparison
     * filter. "levelName" in the map is ignored.
     */
    @Override
    public void addComparisonWithExpression(int axis, Map<String, String> compareDetails)
            throws DAExecutionException {

        List<MeasureViewHandle> measureviewhandles = getMeasureViewHandleList();
        // A missing "subTotal" or "showAll" counts as false. Boolean.parseBoolean also treats any
        // text other than "true", in any case, as false.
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

        // An axis with no dimensions gets nothing: the method returns before any total, binding or
        // filter changes. When called from addComparison, the user properties are already stored
        // and the sub totals already removed by this point.
        if (crosstabHandle.getDimensionCount(axis) <= 0) {
            return;
        }

        boolean isVerticalMeasureDirection = "vertical".equals(getMeasureDirection());
        // The key "comparisionLabel" is spelled as addComparison and getComparisonDetails write
        // it; all three must match.
        String comparisionLabel = compareDetails.get("comparisionLabel"); //$NON-NLS-1
        List<Boolean> measureUseRaw = new ArrayList<Boolean>();
        measureUseRaw.add(true);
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
                removeAllGrandTotals(axis);
                // Runs only when old grand totals existed and were just removed, before the new
                // ones are added.
                verifyColumnBindings();
            }

            // Add the grand totals
            CrosstabCellHandle grandTotalItemHandle = getReportItem().addGrandTotal(axis,
                    measureviewhandles, aggregateFunctions);
            DACrosstabCell grandTotalCell = new DACrosstabCell(designHandle, grandTotalItemHandle);

            Font grandTotalItemHandleFont = grandTotalCell.getFont();

            String fontSize = null;
            String fontWeight = null;
            String fontStyle = null;
            // Without sub totals the grand total header holds only the comparison label. With sub
            // totals it gets the first, second and comparison labels in bold. They take the grand
            // total cell's font size unless that size is "auto".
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

                Map<String, String> labelCellStyle = new HashMap<String, String>();
                labelCellStyle.put("fontWeight", "bold");

                if (!"auto".equalsIgnoreCase(grandTotalItemHandleFont.getSize())) {
                    labelCellStyle.put("fontSize", grandTotalItemHandleFont.getSize());
                }

                // Add Labels for sub total
                if (!isVerticalMeasureDirection && axis == 0) {
                    // Horizontal Orientation
                    labelCellStyle.put("textAlign", "left");

                    labelHandle1.setProperties(labelCellStyle);
                    labelHandle2.setProperties(labelCellStyle);
                    labelHandle3.setProperties(labelCellStyle);

                    labelHandle1.setText(firstSubTotalLabel);
                    labelHandle2.setText(secondSubTotalLabel);
                    labelHandle3.setText(comparisionLabel);

                    GridHandle gridItemHandle;

                    // One column, three rows.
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

                } else if (isVerticalMeasureDirection && axis == 1) {
                    // Vertical Orientation
                    labelHandle1.setProperties(labelCellStyle);
                    labelHandle2.setProperties(labelCellStyle);
                    labelHandle3.setProperties(labelCellStyle);

                    labelHandle1.setText(firstSubTotalLabel);
                    labelHandle2.setText(secondSubTotalLabel);
                    labelHandle3.setText(comparisionLabel);

                    GridHandle gridItemHandle;
                    // Three columns, one row, each a third of the width.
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
                DAMeasureView measureView = new DAMeasureView(designHandle, measureViewHandle);
                DAAggregationCell aggregationCell =
                        getGrandTotalCell(axis, measureViewHandle);
                String dataType = measureViewHandle.getDataType();
                DADataItem grandTotaldne = null;
                String aggregateFunction = measureView.getAggregateFunction();
                DAColumnBinding columnBinding;
                if (measureView.isLinkedDataModelMeasureView()) {
                    grandTotaldne = aggregationCell.getDataItem();
                    columnBinding = aggregationCell.getColumnBinding();
                } else {
                    // Measures not linked to the data model get a comparison only on two pairings:
                    // horizontal measures with axis 0 and vertical measures with axis 1. The other
                    // pairing is skipped before any binding is made, and it does not count toward
                    // dataItemCount.
                    if (!isVerticalMeasureDirection && axis == 1
                            || isVerticalMeasureDirection && 0 == axis) {
                        continue;
                    }
                    columnBinding =
                            getColumnBinding(measureView.getCell().getDataItem().getResultSetColumn());
                }

                Font grandTotalFont = aggregationCell.getFont();

                // Strings, dates and FIRST or LAST aggregates cannot be subtracted, so they get no
                // sum_1, sum_2 or compare bindings. A linked measure on the off pairing (vertical
                // with axis 0, horizontal with axis 1) loses its whole grand total. On the other
                // pairing only its data item is dropped, which leaves the grand total cell empty.
                if ("string".equalsIgnoreCase(dataType) || "date".equalsIgnoreCase(dataType)
                        || "date-time".equalsIgnoreCase(dataType)
                        || "FIRST".equalsIgnoreCase(aggregateFunction)
                        || "LAST".equalsIgnoreCase(aggregateFunction)) //$NON-NLS-1$
                {
                    // Values that cannot be subtracted get no comparison
                    updateGrandTotalCornerCell(measureViewHandle, axis);

                    if (grandTotaldne != null) {

                        if (isVerticalMeasureDirection && 0 == axis) {
                            getCrosstabHandle().removeGrandTotal(axis,
                                    measureViewHandle.getIndex());
                            continue;
                        } else if (!isVerticalMeasureDirection
                                && 1 == axis) {
                            getCrosstabHandle().removeGrandTotal(axis,
                                    measureViewHandle.getIndex());
                            continue;
                        } else {
                            // drop the data item of the grand total cell
                            grandTotaldne.handle().drop();
                        }
                    }
                    continue;
                }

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
                    // measures with axis 1 and vertical measures with axis 0. Non-linked measures
                    // on these pairings were already skipped, so only linked measures reach these
                    // branches.
                    if (!isVerticalMeasureDirection && axis == 1) {
                        // Three columns by two rows. The original header text sits in the middle
                        // of the top row, and the first, second and comparison labels run across
                        // the bottom row.
                        GridHandle headerGridHandle = getDesignHandle().getElementFactory()
                                .newGridItem("GrandTotal_" + dataItemCount, 3, 2);
                        headerCellStyle.put("marginLeft", "-3px");
                        headerCellStyle.put("width", "33%");
                        // The second header is used when the measure has more than one.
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
                    } else if (isVerticalMeasureDirection && axis == 0) {
                        headerCellStyle.put("textAlign", "right");
                        headerCellStyle.put("width", "50%");
                        // Two columns by three rows. The original header text sits in the middle
                        // row on the left, and the three labels stack in the right column.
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

                String[] aggregateOn;
                if (measureView.isLinkedDataModelMeasureView()) {
                    aggregateOn = new String[]{columnBinding.getAggregateOn()};
                } else {
                    String aggregationLevel = null;
                    // Only axis 0 takes a level, from the first aggregation cell. On axis 1, or
                    // when that cell has no column, aggregateOn holds a single null.
                    if (axis == 0
                            && measureViewHandle.getAggregationCell(0).getAggregationOnColumn() != null) {
                        aggregationLevel =
                                measureViewHandle.getAggregationCell(0).getAggregationOnColumn().getFullName();
                    }
                    aggregateOn = new String[]{aggregationLevel};
                    // Non-linked measures are always totaled with SUM here, whatever their own
                    // function. The FIRST and LAST check above has already used the original
                    // function. aggregateFunctions still holds the original functions for
                    // updatePlotChatAggregateFunction below.
                    aggregateFunction = "SUM";
                }

                String measureExpression = null;
                Map<String, String> aggregationArguments = null;
                // Linked measures pass their own binding expression as the "Expression" argument
                // and leave measureExpression null. The others pass a data["..."] reference as the
                // expression and no arguments.
                if (measureView.isLinkedDataModelMeasureView()) {
                    aggregationArguments = new HashMap<String, String>();
                    aggregationArguments.put("Expression",
                            columnBinding.getExpression().getStringExpression());
                } else {
                    boolean isNumericColumnName;
                    // A column named by a number, such as "3" or "-3", counts as numeric. A name
                    // too large for an int, such as "99999999999", fails parseInt and is
                    // referenced directly.
                    try {
                        Integer.parseInt(measureView.getCell().getDataItem().getResultSetColumn());
                        isNumericColumnName = true;
                    } catch (NumberFormatException e) {
                        isNumericColumnName = false;
                    }
                    if (isNumericColumnName) {
                        // Columns named by a number are bound again under a generated name
                        addColumnBinding(measureView.getMeasureName() + "_" + axis + "_modified", null,
                                dataType, columnBinding.getExpression().getStringExpression(), "bre", null,
                                null, null, null, null, null, null, null, null, true);
                        measureExpression = "data[\"" + measureView.getMeasureName() + "_" + axis
                                + "_modified" + "\"]";
                    } else {
                        measureExpression =
                                "data[\"" + measureView.getCell().getDataItem().getResultSetColumn() + "\"]";
                    }
                }

                // One total per condition and their difference
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_sum_1", null, dataType,
                        measureExpression, null, aggregateFunction, aggregateOn, aggregationArguments,
                        firstExpression, null, null, null, null, null, true);
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_sum_2", null, dataType,
                        measureExpression, null, aggregateFunction, aggregateOn, aggregationArguments,
                        secondExpression, null, null, null, null, null, true);
                StringBuilder compareExpression = new StringBuilder();
                compareExpression.append("[").append(measureView.getMeasureName() + "_" + axis)
                        .append("_sum_1").append("] - [").append(measureView.getMeasureName() + "_" + axis)
                        .append("_sum_2").append("]");
                addColumnBinding(measureView.getMeasureName() + "_" + axis + "_compare", null, dataType,
                        compareExpression.toString(), "bre", null, null, null, null, null, null, null, null,
                        null, true);

                Format dataItemFormat = measureView.getCell().getFormat();

                // With sub totals, any existing data item is dropped. The cell then gets three
                // data items bound to sum_1, sum_2 and compare, each in the measure cell's format.
                if (subTotal) {
                    if (grandTotaldne != null) {
                        grandTotaldne.handle().drop();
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

                    // On axis 1 the three values sit side by side in centred cells a third wide.
                    // On axis 0 they stack in one right-aligned column.
                    if (axis == 1) {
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
                    // created when there is none, which is always the case for non-linked
                    // measures.
                    if (grandTotaldne == null) {
                        DataItemHandle newDataItemHandle =
                                getDesignHandle().getElementFactory().newDataItem(null);
                        aggregationCell.addContent(newDataItemHandle);
                        grandTotaldne = aggregationCell.getDataItem();
                    }
                    grandTotaldne.setResultSetColumn(measureView.getMeasureName()
                            + "_" + axis + "_compare");//$NON-NLS-1$

                    grandTotaldne.setFormat(dataItemFormat);
                    // The cell takes the format as the data item resolves it against the cube.
                    aggregationCell.setFormat(grandTotaldne.getFormat(getCube()));
                }

                updateGrandTotalCornerCell(measureViewHandle, axis);

                // Counts only measures that got a comparison, which gives each header grid a
                // distinct "GrandTotal_<n>" name.
                dataItemCount = dataItemCount + 1;
            }

        } catch (SemanticException e) {
            throw new DAExecutionException(e);
        }

        // Passes the functions gathered before SUM was forced, not the forced ones.
        updatePlotChatAggregateFunction(null, axis, measureviewhandles, aggregateFunctions);

        // Ensure the grand total is at the end of the totals
        CrosstabViewHandle crosstabView = getCrosstabView(axis);
        if (crosstabView != null) {
            try {
                crosstabView.setGrandTotalLocation("after");
            } catch (SemanticException e) {
                throw new DAExecutionException(e);
            }
        }
        // Remove previous filter
        removeComparisonFilter(axis);
        // With showAll true the previous comparison filter is still removed, so the axis ends with
        // no comparison filter.
        if (!showAll) {
            // Add Filter with Comparison expression
            addUpdateComparisonFilter(axis, firstExpression, secondExpression);
        }
    }
    
    /**
     * Wraps the raw handle in DADataItem to reuse its format handling.
     */
    private void applyItemFormat(DataItemHandle dataItemHandle, Format format) throws DAExecutionException{
        DADataItem dataItem = new DADataItem(designHandle, dataItemHandle);
        dataItem.setFormat(format);
    }

    /**
     * Undoes a comparison in order: the grand totals, then the comparison filter, then the stored
     * user properties.
     */
    @Override
    public void removeCompare(int axis) throws DAExecutionException {
        removeAllGrandTotals(axis);
        // remove filter defined by previous grand total
        removeComparisonFilter(axis);
        // remove user properties
        removeCompareUserProp(axis);
    }

}
