package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAReportItem;
import com.obvivio.da.model.impl.DAColumnBinding;

import java.util.Map;

import org.eclipse.birt.report.model.api.ComputedColumnHandle;

/**
 * An item of a crosstab: the crosstab itself, its views and cells.
 */
public interface IDACrosstabItem extends IDAReportItem
{

	ComputedColumnHandle addColumnBinding( String name, String displayName,
			String dataType, String expression, String expressionType,
			String aggregateFunction, String[] aggregateOns, String filter,
			boolean replace ) throws DAExecutionException;

	Map<String, DAColumnBinding> getAvailableBindingMap( );

	void verify( ) throws DAExecutionException;
}
