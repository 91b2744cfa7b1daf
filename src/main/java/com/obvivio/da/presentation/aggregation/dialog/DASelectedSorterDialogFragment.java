/*
 * Dialog fragment whose element id is DAParameterAccessor.getHtmlId of
 * IDAConstants.DA_SELECTED_SORTER_DIALOG_JS; it adds no child content.
 */
package com.obvivio.da.presentation.aggregation.dialog;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.utility.DAParameterAccessor;

public class DASelectedSorterDialogFragment extends DABaseDialogFragment {

	@Override
	public String getClientId() {
		return DAParameterAccessor.getHtmlId(IDAConstants.DA_SELECTED_SORTER_DIALOG_JS);
	}
}
