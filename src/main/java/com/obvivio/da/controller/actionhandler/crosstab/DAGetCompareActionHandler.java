/*
 * Answers a request for the comparison list by passing the comparison object inside the
 * operation's own Data to the facade's getComparisonList. That same Data object is then sent back
 * unchanged in reference to the selected-compare dialog.
 */
package com.obvivio.da.controller.actionhandler.crosstab;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.AbstractDAModelActionHandler;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.Data;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

public class DAGetCompareActionHandler extends AbstractDAModelActionHandler
{

	public DAGetCompareActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response) throws DAExecutionException
	{
		super(context, operation, response);
		// Unlike ApplyCompare, this handler turns off rendering, the regular transaction and the
		// layout refresh, and turns on the persistent transaction.
		this.needRender = false;
		this.needStartTrans = false;
		this.needRefreshCrosstabLayout = false;
		this.needStartPersistentTrans = true;
	}

	@Override
	protected IActionHandler doExecute() throws DAExecutionException
	{
		Data data = operation.getData();
		// No return value is used here; the reply is the request's own Data object.
		this.crosstabFacade.getComparisonList(data.getCrosstabComparison());
		appendUpdate(response, this.createUpdateData(
				"actuate.da.ui.dialog.DASelectedCompareDialog",
				UpdateDataAction.None, data));
		return null;
	}

	@Override
	protected String getActionName()
	{
		return "GetCompare";
	}

}
