/*
 * Wraps a BIRT crosstab cell handle and applies design edits to the cell and to the report items
 * it contains: styles, fonts, alignment, format rules, formats, empty-cell value rules, and column
 * width and row height. Many operations first pick the cell's key data item through getDataItem,
 * which chooses by the kind of view that holds the cell. getDataItem also records keyItemType,
 * which getKeyItemType reads. Methods that push a setting down walk the cell's direct contents,
 * and for a grid they visit the first element in each grid cell's first slot. Each visited handle
 * is wrapped with createDesignElement or DADataItem before the setting is applied.
 */
package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAFormatRule;
import com.obvivio.da.datatype.FormatConverter;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.metadata.DAMetaDataHelper;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.IDACrosstabCell;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.impl.DADataItem;
import com.obvivio.da.model.impl.DADesignElement;
import com.obvivio.da.resource.DAMessages;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.Format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.birt.report.item.crosstab.core.CrosstabException;
import org.eclipse.birt.report.item.crosstab.core.de.AbstractCrosstabItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.TextDataHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;

public class DACrosstabCell extends DACrosstabItem implements IDACrosstabCell
{
    /**
     * Cached result of the last getDataItem call made on a cell held by a level view. It stays
     * null for cells under any other container, so getKeyItemType reports DATAITM_TYPE_INVALID for
     * them.
     */
    private Integer keyItemType = null;

    public DACrosstabCell(ReportDesignHandle designHandle, CrosstabCellHandle cellHandle)
    {
        super(designHandle, cellHandle);
    }

    /**
     * Lets subclasses build the wrapper from an extended item handle. getReportItem still casts
     * the stored item to CrosstabCellHandle.
     */
    protected DACrosstabCell(ReportDesignHandle designHandle, ExtendedItemHandle extendedHandle)
    {
        super(designHandle, extendedHandle);
    }

    /**
     * Narrows the inherited report item to the cell handle type that every method below relies on.
     */
    protected CrosstabCellHandle getReportItem()
    {
        return (CrosstabCellHandle) super.getReportItem();
    }

    /**
     * Picks the key data item by container kind. Under a level view, a DATAITM_TYPE_LEVEL item
     * wins at once; otherwise the item with the numerically smallest type above LEVEL and below
     * OTHER wins. Under a plain measure view, the first item that isMeasureDataItem accepts wins.
     * Computed measure views and other containers take no preference. If nothing qualifies, the
     * first data item found is used, and null is returned when there is none.
     */
    public DADataItem getDataItem()
    {
        DataItemHandle firstDataItemHandle = null;

        DataItemHandle bestMatch = null;

        AbstractCrosstabItemHandle container = getReportItem().getContainer();

        boolean isLevel = false;
        boolean isMeasure = false;

        if (container instanceof LevelViewHandle)
        {
            isLevel = true;
        }
        else if (container instanceof MeasureViewHandle && !(container instanceof ComputedMeasureViewHandle))
        {
            isMeasure = true;
        }

        int bestType = DACrosstabUtil.DATAITM_TYPE_OTHER;
        // The thread's shared cache is passed to each classification call, so repeated lookups
        // during one request can reuse earlier results.
        Map cachedMap = DAThreadLocal.getContext().getCachedMap();
        for (DesignElementHandle el : (List<DesignElementHandle>) getReportItem().getContents())
        {
            if (el instanceof GridHandle)
            {
                // A grid is judged by the first element in its first row's first cell, so a data
                // item placed inside a grid can still become the key item.
                el = ((CellHandle) ((RowHandle) ((GridHandle) el).getRows().get(0)).getCells().get(0)).getSlot(0).get(0);

            }
            if (el instanceof DataItemHandle)
            {
                // Remembered regardless of container kind, for use as the fallback once the loop
                // ends.
                if (firstDataItemHandle == null)
                {
                    firstDataItemHandle = (DataItemHandle) el;
                }
                if (isLevel)
                {
                    int type = DACrosstabUtil.getLevelDataItemType(this.getCrosstab().getElementHandle(), (DataItemHandle) el, cachedMap);
                    if (type == DACrosstabUtil.DATAITM_TYPE_LEVEL)
                    {
                        bestMatch = (DataItemHandle) el;
                        bestType = DACrosstabUtil.DATAITM_TYPE_LEVEL;
                        // Stops at the first level item, so when several match, the earliest one
                        // in content order is kept.
                        break;
                    }
                    // Only types strictly between LEVEL and the current best can replace it, so
                    // among equal types the first seen is kept.
                    if (type > DACrosstabUtil.DATAITM_TYPE_LEVEL && type < bestType)
                    {
                        bestMatch = (DataItemHandle) el;
                        bestType = type;
                    }
                }
                else if (isMeasure)
                {
                    // The first measure item ends the search. There is no ranking as there is for
                    // levels.
                    if (DACrosstabUtil.isMeasureDataItem(this.getCrosstab().getElementHandle(), (DataItemHandle) el, cachedMap))
                    {
                        bestMatch = (DataItemHandle) el;
                        break;
                    }
                }
            }
        }

        if (isLevel)
        {
            // Stored even when nothing matched, in which case it keeps the initial
            // DATAITM_TYPE_OTHER. A level cell whose key item fell back to the first data item
            // therefore reports OTHER.
            keyItemType = bestType;
        }

        if (bestMatch == null)
        {
            bestMatch = firstDataItemHandle;
        }

        if (bestMatch != null)
        {
            return new DADataItem(designHandle, bestMatch);
        }

        return null;
    }

    /**
     * Resolves the hidden text item. A positive stored id is looked up directly. If that element
     * is missing or is not a text item, null is returned and no content search is done. Only when
     * there is no positive id are the cell contents searched.
     */
    public TextItemHandle getHiddenTextItemHandle()
    {
        int id = DACrosstabUtil.getHiddenTextItemId(this.getElementHandle());
        if (id > 0)
        {
            DesignElementHandle element = designHandle.getElementByID(id);
            if (element == null || !(element instanceof TextItemHandle))
            {
                return null;
            }
            return (TextItemHandle) element;
        }
        return DACrosstabUtil.findHiddenTextItem(this.getReportItem());
    }

    /**
     * A positive stored id is enough for true, even if no element with that id exists. This can
     * return true while getHiddenTextItemHandle returns null.
     */
    public boolean hasHiddenTextItem()
    {
        int id = DACrosstabUtil.getHiddenTextItemId(this.getElementHandle());
        if (id > 0)
        {
            return true;
        }
        return DACrosstabUtil.findHiddenTextItem(this.getReportItem()) != null;
    }

    public String getHiddenTextColumnBinding()
    {
        // Resolves the handle first, so it follows the same id-then-search order as
        // getHiddenTextItemHandle.
        return DACrosstabUtil.getHiddenTextColumnBinding(this.getHiddenTextItemHandle());
    }

    /**
     * Runs getDataItem lazily to fill keyItemType. For a cell outside a level view, the field is
     * never set, so each call reruns getDataItem and then returns DATAITM_TYPE_INVALID.
     */
    public int getKeyItemType()
    {
        if (keyItemType == null)
        {
            getDataItem();
        }

        if (keyItemType != null)
        {
            return keyItemType;
        }

        return DACrosstabUtil.DATAITM_TYPE_INVALID;
    }

    /**
     * Looks only at direct contents. An extended item counts when its chartType property equals
     * "axisChart"; charts nested in grids are not seen.
     */
    public boolean hasAxisChart()
    {
        for (DesignElementHandle h : (List<DesignElementHandle>) getReportItem().getContents())
        {
            if (h instanceof ExtendedItemHandle)
            {
                Object chartType = ((ExtendedItemHandle) h).getProperty("chartType");
                if (chartType != null)
                {
                    if (chartType.equals("axisChart"))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when the cell has no direct contents at all, whatever their kind.
     */
    public boolean isEmpty()
    {
        return getReportItem().getContents().isEmpty();
    }

    /**
     * Creates an unnamed data item bound to the given result-set column and appends it after any
     * existing contents. A semantic failure from binding or adding is rethrown as
     * DAExecutionException.
     */
    public DADataItem addNewDataItem(String columnName) throws DAExecutionException
    {
        DataItemHandle designElement = this.designElementHandle.getElementFactory().newDataItem(null);
        try
        {
            designElement.setResultSetColumn(columnName);
            this.getReportItem().addContent(designElement);
        }
        catch (SemanticException e)
        {
            throw new DAExecutionException(e);
        }
        return new DADataItem(this.designHandle, designElement);
    }

    public void addNewLabel(String label) throws DAExecutionException
    {
        // Unnamed label, appended after existing contents in the same way as addNewDataItem.
        LabelHandle designElement = this.designElementHandle.getElementFactory().newLabel(null);
        try
        {
            designElement.setText(label);
            this.getReportItem().addContent(designElement);
        }
        catch (SemanticException e)
        {
            throw new DAExecutionException(e);
        }
    }

    /**
     * Copies in two stages: the cell's own style first, then the style of the source cell's key
     * data item onto this cell's key data item. Either side falls back to its first content
     * element. If either side has no contents, only the cell-level style is copied. Both
     * getDataItem calls can refresh keyItemType on their cells.
     */
    @Override
    public void copyStylesFrom(DACrosstabCell headerCell) throws DAExecutionException
    {
        this.copyStyle(headerCell.designElementHandle, this.designElementHandle);

        DesignElementHandle fromElement = null;

        DADataItem daDataItemfromElement = headerCell.getDataItem();

        if (daDataItemfromElement != null)
        {
            fromElement = daDataItemfromElement.getElementHandle();
        }
        else
        {
            fromElement = headerCell.getFirstElementHandle();
        }

        DesignElementHandle toElement = null;

        DADataItem daDataItemtoElement = this.getDataItem();

        if (daDataItemtoElement != null)
        {
            toElement = daDataItemtoElement.getElementHandle();
        }
        else
        {
            toElement = this.getFirstElementHandle();
        }

        if (fromElement != null && toElement != null)
        {
            this.copyStyle(fromElement, toElement);
        }
    }

    /**
     * Returns the first design element of the cell.
     * 
     * @return DesignElementHandle, or null if the cell has none
     */
    private DesignElementHandle getFirstElementHandle()
    {
        // Unlike getDataItem, no grid unwrapping happens here: the first element is returned
        // whatever its kind.
        List contents = getReportItem().getContents();

        if (!contents.isEmpty())
        {
            Object firstChild = contents.get(0);

            if (firstChild instanceof DesignElementHandle)
            {
                return (DesignElementHandle) firstChild;
            }
        }

        return null;
    }

    /**
     * Returns the first direct content whose element definition name matches eleName, ignoring
     * case, or null if none does. The match is cast to ReportElementHandle, so every content is
     * expected to be a report element.
     */
    protected ReportElementHandle getFirstElementHandle(String eleName)
    {
        ReportElementHandle toElement = null;

        DesignElementHandle designElementHandle;
        for (Iterator iterator = getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            designElementHandle = (DesignElementHandle) iterator.next();

            if (eleName.equalsIgnoreCase(designElementHandle.getDefn().getName()))
            {
                toElement = (ReportElementHandle) designElementHandle;
                break;
            }
        }
        return toElement;
    }

    @Override
    public void setAlignment(String alignment) throws DAExecutionException
    {
        // The cell's own alignment is set before its contents, so each content gets the same value
        // explicitly rather than through inheritance.
        super.setAlignment(alignment);

        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object content = iterator.next();
            if (content instanceof GridHandle)
            {
                GridHandle grid = (GridHandle) content;
                if (grid.getRows().getCount() > 0)
                {
                    for (int rowCnt = 0; rowCnt < grid.getRows().getCount(); rowCnt++)
                    {
                        RowHandle row = (RowHandle) grid.getRows().get(rowCnt);
                        for (int i = 0; i < row.getCells().getCount(); i++)
                        {
                            CellHandle cell = (CellHandle) row.getCells().get(i);
                            // Only the first element of each grid cell's first slot is aligned;
                            // any further elements in that slot keep their alignment.
                            if (cell.getSlot(0).get(0) != null)
                            {
                                DADesignElement ele = createDesignElement(this.designHandle, cell.getSlot(0).get(0));
                                ele.setAlignment(alignment);
                            }
                        }
                    }
                }
            }
            else if (content instanceof DesignElementHandle)
            {
                // Any other content, including a nested crosstab, gets its own setAlignment call.
                createDesignElement(this.designHandle, (DesignElementHandle) content).setAlignment(alignment);
            }
        }
    }

    /**
     * Adds to the caller's set rather than replacing it: first the cell's own names, then those of
     * each direct content. Grids are passed whole, so their own implementation decides how to walk
     * them.
     */
    @Override
    public void loadNonRequiredColumnBindingNames(Set<String> names) throws DAExecutionException
    {
        super.loadNonRequiredColumnBindingNames(names);

        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            if (o instanceof DesignElementHandle)
            {
                DADesignElement daDE = createDesignElement(this.designHandle, (DesignElementHandle) o);
                // Nested crosstabs are left out, so their bindings are not added to this cell's
                // set.
                if (daDE instanceof DACrosstab)
                {
                    // skip nested crosstabs
                    continue;
                }
                daDE.loadNonRequiredColumnBindingNames(names);
            }
        }
    }

    @Override
    public void loadColumnBindingNames(Set<String> names) throws DAExecutionException
    {
        // Same traversal as loadNonRequiredColumnBindingNames, collecting the full binding name
        // set instead.
        super.loadColumnBindingNames(names);

        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            if (o instanceof DesignElementHandle)
            {
                DADesignElement daDE = createDesignElement(this.designHandle, (DesignElementHandle) o);
                if (daDE instanceof DACrosstab)
                {
                    // skip nested crosstabs
                    continue;
                }
                daDE.loadColumnBindingNames(names);
            }
        }
    }

    @Override
    public void setFormatRules(List<DAFormatRule> formatRules) throws DAExecutionException
    {
        // Rules with no condition expression get the cell's data item expression filled in, when the
        // cell has a data item. These rules are the caller's objects, so the filled expression is
        // also seen by the children below and by the caller.
        DADataItem dataItem = this.getDataItem();
        if (formatRules != null && dataItem != null)
        {
            // The key item's expression is read once and shared by every defaulted rule. Rules
            // that already have an expression keep it.
            String jsExpression = dataItem.getJSDataExpression();
            for (DAFormatRule formatRule : formatRules)
            {
                DAFilterCondition condition = formatRule.getCondition();
                if (condition.getExpression() == null)
                {
                    condition.setExpression(new Expression(jsExpression, "javascript"));
                }
            }
        }

        // Defaulting happens before any element receives the rules, so the cell and all its items
        // get the same completed conditions. If the cell has no data item, expressionless rules
        // are passed on unchanged.
        super.setFormatRules(formatRules);

        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            // Only direct data items and first-slot grid items get the rules. Labels, text items
            // and other direct contents are skipped.
            if (o instanceof DataItemHandle)
            {
                DADesignElement ele = createDesignElement(this.designHandle, (DesignElementHandle) o);
                ele.setFormatRules(formatRules);
            }
            else if (o instanceof GridHandle)
            {
                GridHandle grid = (GridHandle) o;
                if (grid.getRows().getCount() > 0)
                {
                    for (int rowCnt = 0; rowCnt < grid.getRows().getCount(); rowCnt++)
                    {
                        RowHandle row = (RowHandle) grid.getRows().get(rowCnt);
                        for (int i = 0; i < row.getCells().getCount(); i++)
                        {
                            CellHandle cell = (CellHandle) row.getCells().get(i);
                            if (cell.getSlot(0).get(0) != null)
                            {
                                DADesignElement ele = createDesignElement(this.designHandle, cell.getSlot(0).get(0));
                                ele.setFormatRules(formatRules);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes from the cell first, then from the same set of items that setFormatRules reaches:
     * direct data items and the first element of each grid cell's first slot.
     */
    @Override
    public void removeFormatRules(String columnName) throws DAExecutionException
    {
        super.removeFormatRules(columnName);
        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            if (o instanceof DataItemHandle)
            {
                DADesignElement ele = createDesignElement(this.designHandle, (DesignElementHandle) o);
                ele.removeFormatRules(columnName);
            }
            else if (o instanceof GridHandle)
            {
                GridHandle grid = (GridHandle) o;
                if (grid.getRows().getCount() > 0)
                {
                    for (int rowCnt = 0; rowCnt < grid.getRows().getCount(); rowCnt++)
                    {
                        RowHandle row = (RowHandle) grid.getRows().get(rowCnt);
                        for (int i = 0; i < row.getCells().getCount(); i++)
                        {
                            CellHandle cell = (CellHandle) row.getCells().get(i);
                            if (cell.getSlot(0).get(0) != null)
                            {
                                DADesignElement ele = createDesignElement(this.designHandle, cell.getSlot(0).get(0));
                                ele.removeFormatRules(columnName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the font of the first content when it is a data item, label, text or text-data item.
     * That font is read with the inheriting flag and the cell's font helper. A missing background
     * color is filled from the cell's backgroundColor style. When the first content is of another
     * kind or the cell is empty, the cell's own font is read without inheritance.
     */
    @Override
    public Font getFont() throws DAExecutionException
    {
        Font font = null;

        if (this.getReportItem().getContents().size() > 0)
        {
            Object firstEle = this.getReportItem().getContents().get(0);
            if (firstEle instanceof DataItemHandle || firstEle instanceof LabelHandle || firstEle instanceof TextItemHandle || firstEle instanceof TextDataHandle)
            {
                DADesignElement ele = createDesignElement(this.designHandle, (DesignElementHandle) firstEle);
                font = ele.getFont(true, super.getFontHelper());
            }
        }

        if (font != null)
        {
            if (font.getBackgroundColor() == null)
            {
                // Default to Use parent's
                font.setBackgroundColor(super.getFontHelper().getFontStyle("backgroundColor"));
            }

            return font;
        }

        return super.getFont(false, null);
    }

    @Override
    public void setFont(Font font, List<Long> idValue) throws DAExecutionException
    {
        // With ids, an id equal to the cell's own id styles the cell. Any other id is matched
        // against each direct content's element id. Without ids, the cell and every direct
        // text-type item or grid get the font.
        if (idValue != null && idValue.size() > 0)
        {
            // The cell is styled only if the list holds its own id. Contents are matched
            // independently, so a list can style the cell, some contents, or both.
            if (idValue.contains(super.getId()))
            {
                super.setFont(font);
            }
            for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
            {
                Object o = iterator.next();
                for (int i = 0; i < idValue.size(); i++)
                {
                    // Each entry is a Long, so equals compares it by value with the boxed element
                    // id. An id listed twice applies the font twice to the same element.
                    if (idValue.get(i).equals(((DesignElementHandle) o).getElement().getID()))
                    {
                        DADesignElement ele = createDesignElement(this.designHandle, (DesignElementHandle) o);
                        ele.setFont(font);
                    }
                }
            }
        }
        else
        {
            super.setFont(font);
            for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
            {
                Object o = iterator.next();
                // Only these content kinds are styled in this branch. Other extended items, such
                // as charts, keep their font.
                if (o instanceof DataItemHandle || o instanceof LabelHandle || o instanceof TextItemHandle || o instanceof TextDataHandle || o instanceof GridHandle)
                {
                    DADesignElement ele = createDesignElement(this.designHandle, (DesignElementHandle) o);
                    ele.setFont(font);
                }
            }
        }
    }

    public DACrosstabItem getContainer() throws DAExecutionException
    {
        // Narrows the inherited container to the crosstab item type that getSorterList checks
        // against DALevelView.
        return (DACrosstabItem) super.getContainer();
    }

    /**
     * Factory for cell wrappers: aggregation cell handles get the DAAggregationCell subclass, and
     * every other cell handle gets this class.
     */
    public static DACrosstabCell createCell(ReportDesignHandle designHandle, CrosstabCellHandle handle) throws DAExecutionException
    {
        if (handle instanceof AggregationCellHandle)
        {
            return new DAAggregationCell(designHandle, (AggregationCellHandle) handle);
        }

        return new DACrosstabCell(designHandle, handle);

    }

    @Override
    public Format getFormat() throws DAExecutionException
    {
        DADataItem dDataItem = this.getDataItem();
        // here must get cube to get real dataType of  this dataitem
        DACube cube = this.getCrosstab().getCube();
        // Null when the cell has no data item at all. The first data item found by getDataItem is
        // used otherwise.
        if (dDataItem != null)
        {
            return dDataItem.getFormat(cube);

        }
        return null;
    }

    @Override
    public void setFormat(Format format) throws DAExecutionException
    {
        DADataItem currentDataItem = this.getDataItem();
        if (currentDataItem == null)
        {
            return;
        }

        // do not set format to the different dataType dataItems
        String columnBindingType = currentDataItem.getColumnBinding().getDataType(this.getCrosstab().getCube());

        String formatType = FormatConverter.toFormatType(columnBindingType);

        if (formatType == null && !"boolean".equalsIgnoreCase(columnBindingType))
        {
            return;
        }

        // The key item is formatted first. Other data items below only receive the format when
        // their mapped format type matches.
        currentDataItem.setFormat(format);

        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();

            if (o instanceof DataItemHandle)
            {
                DADataItem ele = new DADataItem(this.designHandle, (DataItemHandle) o);
                // skip currentDataItem
                if (ele.equals(currentDataItem))
                {
                    continue;
                }

                columnBindingType = ele.getColumnBinding().getDataType(this.getCrosstab().getCube());
                String type = FormatConverter.toFormatType(columnBindingType);
                // Two null types count as a match. For example, if the key item is boolean,
                // formatType is null, and another item whose type also maps to null gets the same
                // format.
                if (formatType == null ? type == null : formatType.equals(type))
                {
                    ele.setFormat(format);
                }
            }
            else if (o instanceof GridHandle)
            {
                GridHandle grid = (GridHandle) o;
                if (grid.getRows().getCount() > 0)
                {
                    for (int rowCnt = 0; rowCnt < grid.getRows().getCount(); rowCnt++)
                    {
                        RowHandle row = (RowHandle) grid.getRows().get(rowCnt);
                        for (int i = 0; i < row.getCells().getCount(); i++)
                        {
                            CellHandle cell = (CellHandle) row.getCells().get(i);
                            // Only a data item in a grid cell's first slot is checked. Labels and
                            // other elements there are skipped.
                            if (cell.getSlot(0).get(0) instanceof DataItemHandle)
                            {
                                // Only a data item in a grid cell's first slot takes the format.
                                DADataItem ele = new DADataItem(this.designHandle, (DataItemHandle) cell.getSlot(0).get(0));
                                // skip currentDataItem
                                if (ele.equals(currentDataItem))
                                {
                                    // Skips only this grid cell; the loop goes on with the next
                                    // cell in the row.
                                    continue;
                                }

                                columnBindingType = ele.getColumnBinding().getDataType(this.getCrosstab().getCube());
                                String type = FormatConverter.toFormatType(columnBindingType);
                                if (formatType == null ? type == null : formatType.equals(type))
                                {
                                    ele.setFormat(format);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Width is stored on the owning crosstab as the column width for this cell, not on the cell
     * itself. Without a report item or crosstab nothing happens.
     */
    @Override
    public void setWidth(double width, String unit) throws DAExecutionException
    {
        CrosstabReportItemHandle crosstab = this.getReportItem() == null ? null : this.getReportItem().getCrosstab();
        if (crosstab != null)
        {
            try
            {
                crosstab.setColumnWidth(this.getReportItem(), new DimensionValue(width, unit));
            }
            catch (CrosstabException e)
            {
                throw new DAExecutionException(e);
            }
        }
    }

    public void cleanWidth() throws DAExecutionException
    {
        CrosstabReportItemHandle crosstab = this.getReportItem() == null ? null : this.getReportItem().getCrosstab();
        if (crosstab != null)
        {
            try
            {
                // Passing null clears the column width set by setWidth, under the same no-crosstab
                // guard.
                crosstab.setColumnWidth(this.getReportItem(), null);
            }
            catch (CrosstabException e)
            {
                throw new DAExecutionException(e);
            }
        }
    }

    /**
     * Height goes to the crosstab as the row height for this cell, mirroring setWidth.
     */
    @Override
    public void setHeight(double height, String unit) throws DAExecutionException
    {
        CrosstabReportItemHandle crosstab = this.getReportItem() == null ? null : this.getReportItem().getCrosstab();
        if (crosstab != null)
        {
            try
            {
                crosstab.setRowHeight(this.getReportItem(), new DimensionValue(height, unit));
            }
            catch (CrosstabException e)
            {
                throw new DAExecutionException(e);
            }
        }
    }

    /**
     * Holds at most one sorter, and only when the containing item is a level view. Cells under any
     * other container return an empty list.
     */
    public List<CrosstabSorter> getSorterList() throws DAExecutionException
    {
        List list = new ArrayList();
        DACrosstabItem container = this.getContainer();
        if (container instanceof DALevelView)
        {
            list.add(((DALevelView) container).getSorter());
        }
        return list;
    }

    /**
     * Wraps every direct content, grids and nested crosstabs included, without unwrapping grid
     * cells.
     */
    public List<DADesignElement> getAllDesignElements() throws DAExecutionException
    {
        List list = new ArrayList();
        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            if (o instanceof DesignElementHandle)
            {
                list.add(DADesignElement.createDesignElement(this.designHandle, (DesignElementHandle) o));
            }
        }
        return list;
    }

    /**
     * Appends the handle after existing contents. A semantic failure is rethrown as
     * DAExecutionException.
     */
    public void addContent(DesignElementHandle handle) throws DAExecutionException
    {
        try
        {
            this.getReportItem().addContent(handle);
        }
        catch (SemanticException e)
        {
            throw new DAExecutionException(e);
        }
    }

    /**
     * Direct data items only; data items inside grids are not included.
     */
    @Override
    public List<IDADataItem> getAllDataItems()
    {
        List<IDADataItem> list = new ArrayList<IDADataItem>();
        for (DesignElementHandle dhandle : (List<DesignElementHandle>) this.getReportItem().getContents())
        {
            if (dhandle instanceof DataItemHandle)
            {
                list.add(new DADataItem(this.designHandle, (DataItemHandle) dhandle));
            }
        }
        return list;
    }

    /**
     * Clears the empty-cell mapping on each direct data item; grid contents are not visited.
     */
    @Override
    public void clearEmptyCellValueMapRules() throws DAExecutionException
    {
        for (DesignElementHandle dhandle : (List<DesignElementHandle>) this.getReportItem().getContents())
        {
            if (dhandle instanceof DataItemHandle)
            {
                IDADataItem daDataele = new DADataItem(this.designHandle, (DataItemHandle) dhandle);
                daDataele.removeEmptyCellValueMapRule();
            }
        }
    }

    @Override
    public void applyEmptyCellValueMapRules(String rule) throws DAExecutionException
    {
        for (DesignElementHandle dhandle : (List<DesignElementHandle>) this.getReportItem().getContents())
        {
            if (dhandle instanceof DataItemHandle)
            {
                IDADataItem daDataele = new DADataItem(this.designHandle, (DataItemHandle) dhandle);
                // The old mapping is removed before the new one is applied, so each item ends with
                // a single empty-cell rule instead of an extra one.
                daDataele.removeEmptyCellValueMapRule();
                daDataele.applyEmptyCellValueMapRule(rule);
            }
        }
    }

    /**
     * Both methods delegate to the superclass, which keeps equality and hashing consistent with
     * each other.
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Iterates the data items in the cell's content property, skipping other kinds. hasNext
     * advances the underlying iterator and stores the match. Callers must call hasNext exactly
     * once before each next, or items are skipped or repeated. remove acts on the underlying
     * iterator's last returned element.
     */
    public Iterator<DADataItem> dataItemIterator()
    {
        final Iterator contentIterator = this.getElementHandle().getPropertyHandle("content").getContents().iterator();

        return new Iterator<DADataItem>()
        {

            DataItemHandle dataItemHandle;

            public boolean hasNext()
            {
                while (contentIterator.hasNext())
                {
                    Object next = contentIterator.next();
                    if (next instanceof DataItemHandle)
                    {
                        dataItemHandle = (DataItemHandle) next;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public DADataItem next()
            {
                // Wraps whatever hasNext last stored. Before any hasNext call the field is null.
                return new DADataItem(designHandle, dataItemHandle);
            }

            @Override
            public void remove()
            {
                contentIterator.remove();
            }
        };
    }

    /**
     * Returns the first direct data item whose result-set column equals columnName exactly, case
     * included. Otherwise null; grid contents are not searched.
     */
    public DADataItem findDataItem(String columnName)
    {
        for (Iterator iterator = this.getReportItem().getContents().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            if (o instanceof DataItemHandle && columnName.equals(((DataItemHandle) o).getResultSetColumn()))
            {
                return new DADataItem(this.designHandle, (DataItemHandle) o);
            }
        }

        return null;
    }

    /**
     * Fills jsonMap only when the cell has more than one direct content, and returns true then.
     * The result has the shape {"itemList":[{"cellItem": item(cellId, localized cell label,
     * children)}]}, with one child per content carrying its id and a localized kind label. With
     * zero or one content, jsonMap is left untouched and false is returned.
     */
    public boolean getItems(JSONObject jsonMap) throws DAExecutionException
    {
        if (getReportItem().getContents().size() > 1)
        {
            String type = null;
            JSONArray array = new JSONArray();
            JSONArray subArray = new JSONArray();
            JSONObject indexRow = new JSONObject();
            for (DesignElementHandle eh : (List<DesignElementHandle>) getReportItem().getContents())
            {
                Long id = eh.getID();
                if (eh instanceof DataItemHandle)
                {
                    type = DAMessages.getString("messages.data", DAThreadLocal.getContext().getLocale());
                }
                else if (eh instanceof LabelHandle)
                {
                    type = DAMessages.getString("messages.label", DAThreadLocal.getContext().getLocale());
                }
                else if (eh instanceof TextItemHandle)
                {
                    type = DAMessages.getString("messages.text", DAThreadLocal.getContext().getLocale());
                }
                else if (eh instanceof TextDataHandle)
                {
                    type = DAMessages.getString("messages.textData", DAThreadLocal.getContext().getLocale());
                }
                subArray.add(DAMetaDataHelper.makeJsonItemObject(id, type, null));
            }
            // The cell entry is built last, so it wraps the children collected above; its label
            // comes from the thread's locale like theirs.
            type = DAMessages.getString("messages.cell", DAThreadLocal.getContext().getLocale());
            indexRow.put("cellItem", DAMetaDataHelper.makeJsonItemObject(super.getId(), type, subArray));
            array.add(indexRow);
            jsonMap.put("itemList", array);
            return true;
        }

        return false;
    }

    public Font getSelfFont(List<Long> idValue) throws DAExecutionException
    {
        // Only the first id is used. The cell's own id returns the cell font. Any other id is
        // resolved through the design. A null or empty list returns null.
        if (idValue != null && !idValue.isEmpty())
        {

            if (idValue.get(0).equals(super.getId()))
            {

                // The cell font is read without inheritance and without a font helper, unlike
                // getFont, which starts from the first content.
                return super.getFont(false, null);

            }
            else
            {
                // Any other id is resolved anywhere in the design, not only among this cell's
                // contents, and is read without inheritance as well.
                DesignElementHandle deh = designHandle.getElementByID(idValue.get(0));
                DADesignElement ele = createDesignElement(this.designHandle, deh);
                return ele.getFont(false, null);
            }

        }
        return null;
    }

}
