/*
 * Removes one measure from the crosstab, chosen by position when the MeasureView index is
 * non-negative and by name otherwise.
 */
package com.obvivio.da.controller.actionhandler.crosstab;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.AbstractDAModelActionHandler;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.MeasureView;
import com.obvivio.schemas.Operation;

/**
 * This class handles delete measure action
 * 
 * 
 */
public class DADeleteMeasureActionHandler extends AbstractDAModelActionHandler
{

	public DADeleteMeasureActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response) throws DAExecutionException
	{
		super(context, operation, response);
		this.needRerun = true;
		this.needCheckViewingException = true;
	}

	/**
	 * Delete measure by measure index or measure name
	 */
	protected IActionHandler doExecute() throws DAExecutionException
	{
		MeasureView measureView = this.operation.getData().getMeasureView();
		// A request without a MeasureView is not an error; the action returns without touching the
		// crosstab.
		if (measureView == null)
			return null;
		int index = measureView.getIndex();
		String measureName = measureView.getMeasureName();
		// The index takes priority over the name. Index 2 with name "Sales" deletes by index 2,
		// index -1 with "Sales" deletes by name, and index -1 with a null name deletes nothing.
		if (index >= 0)
		{
			crosstabFacade.deleteMeasure(index, true);
		}
		else if (measureName != null)
		{
			crosstabFacade.deleteMeasure(measureName, true);
		}
		return null;
	}

	@Override
	protected String getActionName()
	{
		return "DeleteMeasure";
	}

}
