/*
 * Applies the comparison carried in the operation's data to the crosstab through the facade. It
 * then appends an update that closes the client object named by the operation's "target" operand,
 * and returns null so no further handler is chained.
 */
package com.obvivio.da.controller.actionhandler.crosstab;

import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.AbstractDAModelActionHandler;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.utility.DAParameterAccessor;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.Operation;
import com.obvivio.schemas.UpdateDataAction;

public class DAApplyCompareActionHandler extends AbstractDAModelActionHandler
{

	public DAApplyCompareActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response) throws DAExecutionException
	{
		super(context, operation, response);
		this.needRerun = true;
		this.needCheckViewingException = true;
	}

	@Override
	protected IActionHandler doExecute() throws DAExecutionException
	{
		this.crosstabFacade.applyCompare(operation.getData()
				.getCrosstabComparison());
		// The Close update is built only after applyCompare has returned, so if applyCompare
		// throws, no close instruction reaches the client.
		appendUpdate(response, this.createUpdateData(
				DAParameterAccessor.getSoapOperand(operation.getOprand(),
						"target"), UpdateDataAction.Close, null));
		return null;
	}

	@Override
	protected String getActionName()
	{
		return "ApplyCompare";
	}

}
