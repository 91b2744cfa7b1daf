package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.impl.DAAggregationCell;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.da.model.crosstab.impl.DACrosstabCell;

import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Builds the analysis model of crosstabs and their cells in a design.
 */
public class DACrosstabModelFactory
{

	public static IDACrosstab getCrosstab( ReportDesignHandle designHandle,
			CrosstabReportItemHandle crosstab )
	{
		return new DACrosstab( designHandle, crosstab );
	}

	/**
	 * The cell with the given element id, null if there is no crosstab cell of that id.
	 */
	public static IDACrosstabCell getCrosstabCell( ReportDesignHandle designHandle, long id )
			throws DAExecutionException
	{
		Object cell = getItem( designHandle, id );
		return cell instanceof CrosstabCellHandle ? DACrosstabCell.createCell( designHandle,
				(CrosstabCellHandle) cell ) : null;
	}

	/**
	 * The aggregation cell with the given element id, null if there is none of that id.
	 */
	public static IDAAggregationCell getAggregationCell( ReportDesignHandle designHandle,
			long id )
	{
		Object cell = getItem( designHandle, id );
		return cell instanceof AggregationCellHandle ? new DAAggregationCell( designHandle,
				(AggregationCellHandle) cell ) : null;
	}

	private static Object getItem( ReportDesignHandle designHandle, long id )
	{
		DesignElementHandle handle = designHandle.getElementByID( id );
		return handle == null ? null : CrosstabUtil.getReportItem( handle );
	}
}
