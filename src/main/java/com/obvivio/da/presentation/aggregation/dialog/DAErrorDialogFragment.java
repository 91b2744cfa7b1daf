package com.obvivio.da.presentation.aggregation.dialog;

import com.obvivio.da.utility.DAParameterAccessor;

public class DAErrorDialogFragment extends DABaseDialogFragment {

	@Override
	public String getClientId() {
		// The HTML id is derived from the client-side name actuate.da.ui.dialog.DAErrorDialog.
		return DAParameterAccessor.getHtmlId("actuate.da.ui.dialog.DAErrorDialog");
	}
}
