package com.obvivio.da.model.crosstab;

import com.obvivio.da.model.IDAReportItem;

/**
 * The chart view of a crosstab.
 */
public interface IDACrosstabChartView extends IDAReportItem
{
}
