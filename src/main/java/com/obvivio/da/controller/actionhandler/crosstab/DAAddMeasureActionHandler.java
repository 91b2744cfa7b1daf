package com.obvivio.da.controller.actionhandler.crosstab;

import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.actionhandler.IActionHandler;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.controller.actionhandler.AbstractDAModelActionHandler;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.schemas.GetUpdatedObjectsResponse;
import com.obvivio.schemas.MeasureView;
import com.obvivio.schemas.Operation;

import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * This class handles AddMeasure action. If the data model is star schema based,
 * it gets the measure form cube's measure list this gives us a measure handle,
 * or just create computed measure
 * 
 * 
 */
public class DAAddMeasureActionHandler extends AbstractDAModelActionHandler
{

	/**
	 * Flags this action for a rerun and a viewing-exception check, because adding a measure
	 * changes the crosstab query.
	 */
	public DAAddMeasureActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response) throws DAExecutionException
	{
		super(context, operation, response);
		this.needRerun = true;
		this.needCheckViewingException = true;
	}

	/**
	 * Add measure into crosstab model
	 */
	protected IActionHandler doExecute() throws DAExecutionException
	{
		MeasureView measureView = this.operation.getData().getMeasureView();
		// A request without a measure view changes nothing and returns null.
		if (measureView == null)
			return null;
		if (crosstabFacade.isLinkedDataModel())
		{
			this.crosstabFacade.addLinkedDataModelMeasure(measureView, true);
		}
		else
		{
			String measureName = measureView.getMeasureName();
			MeasureHandle measure = crosstabFacade
					.getMeasureHandle(measureName);
			// A name found in the cube gives a measure handle. Any other name is treated as a
			// computed measure whose expression must parse.
			if (measure != null)
			{
				// A missing aggregation passes null as the function.
				crosstabFacade.addMeasure(measure, measureView.getIndex(),
						measureView.getAggregation() == null ? null
								: measureView.getAggregation().getFunction());
			}
			else
			// measure is computed measure
			{
				try
				{
					crosstabFacade.addComputedMeasure(measureView);
				}
				catch (BirtExpressionParseException e)
				{
					// Parse errors are wrapped, since doExecute declares only
					// DAExecutionException.
					throw new DAExecutionException(e);
				}
			}
		}

		return null;
	}

	@Override
	protected String getActionName()
	{
		return "AddMeasure";
	}

}
