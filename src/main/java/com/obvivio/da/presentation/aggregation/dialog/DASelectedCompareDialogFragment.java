/*
 * Gives the base dialog fragment its client id, which is the HTML id that
 * DAParameterAccessor.getHtmlId builds from the DA_SELECTED_COMPARE_DIALOG_JS constant.
 */
package com.obvivio.da.presentation.aggregation.dialog;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.utility.DAParameterAccessor;

public class DASelectedCompareDialogFragment extends DABaseDialogFragment {

	@Override
	public String getClientId() {
		return DAParameterAccessor.getHtmlId(IDAConstants.DA_SELECTED_COMPARE_DIALOG_JS);
	}
}
