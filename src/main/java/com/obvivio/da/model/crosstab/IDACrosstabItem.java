package com.obvivio.da.model.crosstab;

import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAReportItem;
import com.obvivio.da.model.impl.DAColumnBinding;

import java.util.Map;

import org.eclipse.birt.report.item.crosstab.core.de.AbstractCrosstabItemHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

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

	/**
	 * Adds a column binding to the crosstab; unless inForce, an existing binding with the same
	 * expression is returned instead.
	 */
	default ComputedColumnHandle addColumnBinding( ComputedColumn column, boolean inForce )
			throws DAExecutionException
	{
		try
		{
			return ( (ReportItemHandle) ( (AbstractCrosstabItemHandle) CrosstabUtil.getReportItem( getElementHandle( ) ) ).getCrosstabHandle( ) ).addColumnBinding( column,
					inForce );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}
}
