package com.obvivio.da.model.chart.impl.util;

import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.impl.DAColumnBinding;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * Charts and gadgets in crosstab cells.
 */
public class DAChartUtil
{

	/**
	 * True if a chart of the crosstab uses a binding that refers to one of the levels.
	 */
	public static boolean checkLevelUsed( CrosstabReportItemHandle xtab,
			List<DAColumnBinding> bindings, List<String> levelNames )
	{
		for ( ExtendedItemHandle chart : DACrosstabUtil.findCharts( xtab ) )
		{
			Set<String> used = DACrosstabUtil.getChartBindingNames( chart );
			for ( DAColumnBinding binding : bindings )
			{
				if ( used.contains( binding.getName( ) )
						&& !Collections.disjoint( binding.getRefLevelViewNames( false ), levelNames ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True for a Flash gadget item.
	 */
	public static boolean isFlashGadget( ExtendedItemHandle handle )
	{
		return "FlashGadget".equals( handle.getExtensionName( ) ); //$NON-NLS-1$
	}

	/**
	 * Points a gadget in a crosstab cell at the crosstab's bindings.
	 */
	public static void updateFlashGadget( ReportItemHandle xtab,
			ExtendedItemHandle gadget, boolean updateChartColor )
	{
		try
		{
			if ( gadget.getDataBindingReference( ) != xtab )
			{
				gadget.setDataBindingReference( xtab );
			}
		}
		catch ( SemanticException e )
		{
			// the gadget keeps its own bindings
		}
	}

	/**
	 * Brings the axis chart of a plot chart in an aggregation cell in line with the plot chart.
	 */
	public static void updateNormalChart( AggregationCellHandle cell,
			ExtendedItemHandle chart, boolean updateChartColor,
			boolean isLinkedDataModel )
	{
		try
		{
			Object model = chart.getReportItem( ).getProperty( "chart.instance" ); //$NON-NLS-1$
			if ( model instanceof ChartWithAxes )
			{
				ChartCubeUtil.updateAxisChart( cell, (ChartWithAxes) model, chart );
			}
		}
		catch ( BirtException e )
		{
			// the axis chart stays as it is
		}
	}
}
