/*
 * Collects the dialog fragments that are shared across the layout into one fragment. Its build
 * step wraps each dialog in its own DADialogContainerFragment and adds that container as a child.
 * Each dialog's client id, such as the error and compare ones above, comes from the dialog
 * fragment itself, so the container only wraps it. Children are added in the listed order, which
 * is the order the base fragment receives them.
 */
package com.obvivio.da.presentation.aggregation.layout;

import com.obvivio.da.presentation.aggregation.DABaseFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAAdvancedTotalsDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAComputedMeasureDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAConditionFormatDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAConfirmationDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DADialogContainerFragment;
import com.obvivio.da.presentation.aggregation.dialog.DADrillDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAErrorDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAExceptionDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAExportReportDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAPromptDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DASaveFileDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DASelectedCompareDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DASelectedFilterDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DASelectedSorterDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DATopBottomNFilterDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAWarningDialogFragment;

public class DASharedResourceFragment extends DABaseFragment{
	
	/**
	 * Fifteen containers are added, one per dialog; a new dialog needs one more line here with its
	 * own wrapper.
	 */
	@Override
	protected void build() {
		// Each line creates a new container and a new dialog instance, so no dialog object is
		// shared between two containers or between two calls to build.
		addChild(new DADialogContainerFragment(new DAExceptionDialogFragment()));
		addChild(new DADialogContainerFragment(new DAErrorDialogFragment()));
		addChild(new DADialogContainerFragment(new DAWarningDialogFragment()));
		addChild(new DADialogContainerFragment(new DAPromptDialogFragment()));
		addChild(new DADialogContainerFragment(new DAAdvancedTotalsDialogFragment()));
		addChild(new DADialogContainerFragment(new DASelectedSorterDialogFragment()));
		addChild(new DADialogContainerFragment(new DAComputedMeasureDialogFragment()));
		addChild(new DADialogContainerFragment(new DADrillDialogFragment()));
        addChild(new DADialogContainerFragment(new DASelectedFilterDialogFragment()));
        addChild(new DADialogContainerFragment(new DASelectedCompareDialogFragment()));
        addChild(new DADialogContainerFragment(new DATopBottomNFilterDialogFragment()));
        addChild(new DADialogContainerFragment(new DAConditionFormatDialogFragment()));
        addChild(new DADialogContainerFragment(new DASaveFileDialogFragment()));
        addChild(new DADialogContainerFragment(new DAExportReportDialogFragment()));
        addChild(new DADialogContainerFragment(new DAConfirmationDialogFragment()));
	}
}
