/*
 * Tells the client, as a JSON payload in an update addressed to "DAViewer", whether row and column
 * comparisons exist on the crosstab and on which level each sits. It reads the comparison details
 * for the row axis and then the column axis, records availability in the shared context, and
 * returns the handler given at construction so the caller can run it next.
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

import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;

public class DACheckCompareActionHandler extends AbstractDAModelActionHandler
{
	/**
	 * The handler handed back from doExecute for chaining; it stays null when the three-argument
	 * constructor is used.
	 */
	protected IActionHandler nextAction = null;

	public DACheckCompareActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response) throws DAExecutionException
	{
		super(context, operation, response);
		this.needRender = false;
		this.needStartTrans = false;
		this.needRefreshCrosstabLayout = false;
		this.needStartPersistentTrans = true;
		this.needCheckCompare = false;
	}

	public DACheckCompareActionHandler(IDAContext context, Operation operation,
			GetUpdatedObjectsResponse response, IActionHandler nextAction)
	{
		super(context, operation, response);
		this.needRender = false;
		this.needStartTrans = false;
		this.needRefreshCrosstabLayout = false;
		this.needStartPersistentTrans = true;
		this.needCheckCompare = false;
		// Only this constructor also clears needRefreshThemesPanel; the three-argument one leaves
		// it as inherited.
		this.needRefreshThemesPanel = false;
		this.nextAction = nextAction;
	}

	@Override
	protected IActionHandler doExecute() throws DAExecutionException
	{
		// Without a facade nothing is checked and no update is appended; control passes straight
		// to the chained handler.
		if (crosstabFacade == null)
			return this.nextAction;
		Map detail = crosstabFacade.getComparisonDetails(ICrosstabConstants.ROW_AXIS_TYPE);
		String rowCompareLevel = null;
		if (detail != null)
		{
			rowCompareLevel = (String) detail.get("levelName");
			// This method only ever sets the context flags to true, so a flag set on an earlier
			// call is still reported even when this axis now has no comparison details.
			context.setRowCompareAvail(true);
		}

		detail = crosstabFacade.getComparisonDetails(ICrosstabConstants.COLUMN_AXIS_TYPE);
		String colCompareLevel = null;
		if (detail != null)
		{
			colCompareLevel = (String) detail.get("levelName");
			context.setColCompareAvail(true);
		}
		Data data = new Data();
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject();
			// The level names come from this call's details only, so a flag can be true while its
			// level name is null.
			jsonObject.put("rowCompareAvail", context.isRowCompareAvail());
			jsonObject.put("colCompareAvail", context.isColCompareAvail());
			jsonObject.put("rowCompareLevelName", rowCompareLevel);
			jsonObject.put("colCompareLevelName", colCompareLevel);
			data.setJson(jsonObject.toString());
		}
		catch (JSONException e)
		{
			// do nothing, enable crosstab anyway
		}

		// The update is appended even when building the JSON failed, in which case the Data
		// carries no JSON at all.
		appendUpdate(response, this.createUpdateData("DAViewer",
				UpdateDataAction.None, data));

		return this.nextAction;
	}

	@Override
	protected String getActionName()
	{
		return "CheckCompare";
	}

}
