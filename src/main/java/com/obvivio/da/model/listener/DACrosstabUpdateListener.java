/*
 * Fills cells the crosstab model creates or validates: each event first gets the default handling
 * through the inherited context, then this listener adds its own content. A new, empty measure
 * header inside a measure view gets a label holding the cube measure's name. When default
 * hyperlinks are on, each data item without an action in a new aggregation cell gets a copy of its
 * cube measure's action. Model failures are rethrown as unchecked IllegalStateException, so
 * callers see no checked exception.
 */
package com.obvivio.da.model.listener;

import com.obvivio.da.model.crosstab.impl.DACrosstab;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.AbstractCrosstabUpateListener;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * Fills the cells the crosstab model creates (measure headers, details, totals) in the default
 * way, a new measure header with the measure's name; with default hyperlinks, a new measure cell's data item also gets the hyperlink that the
 * cube measure defines.
 */
public class DACrosstabUpdateListener extends AbstractCrosstabUpateListener
{

	/**
	 * Read on each onCreated call, so a change through the setter affects only cells created
	 * afterwards.
	 */
	private boolean useDefaultHyperlink;

	public DACrosstabUpdateListener( ReportDesignHandle designHandle,
			DACrosstab crosstab, boolean useDefaultHyperlink )
	{
		this.useDefaultHyperlink = useDefaultHyperlink;
	}

	public void setUseDefaultHyperlink( boolean useDefaultHyperlink )
	{
		this.useDefaultHyperlink = useDefaultHyperlink;
	}

	public void onCreated( int type, Object model, Map<String, Object> extras )
	{
		try
		{
			// Runs first, so whatever default content it adds is already in the cell when the
			// checks below read getContents.
			context.performDefaultCreation( type, model, extras );
			// Only an empty header is filled, so a header that already has content keeps it.
			if ( type == MEASURE_HEADER && model instanceof CrosstabCellHandle
					&& ( (CrosstabCellHandle) model ).getContents( ).isEmpty( )
					&& ( (CrosstabCellHandle) model ).getContainer( ) instanceof MeasureViewHandle )
			{
				// a new measure's header shows the measure's name
				LabelHandle label = ( (CrosstabCellHandle) model ).getModuleHandle( )
						.getElementFactory( )
						.newLabel( null );
				label.setText( ( (MeasureViewHandle) ( (CrosstabCellHandle) model ).getContainer( ) ).getCubeMeasureName( ) );
				( (CrosstabCellHandle) model ).addContent( label );
			}
			// Measure headers are skipped even when they are aggregation cells. The loop below
			// stops at once when the measure or its action is null, because action is tested in
			// its condition.
			if ( useDefaultHyperlink && model instanceof AggregationCellHandle
					&& type != MEASURE_HEADER )
			{
				AggregationCellHandle cell = (AggregationCellHandle) model;
				MeasureHandle measure = cell.getContainer( ) instanceof MeasureViewHandle ? ( (MeasureViewHandle) cell.getContainer( ) ).getCubeMeasure( )
						: null;
				ActionHandle action = measure == null ? null : measure.getActionHandle( );
				for ( Iterator it = cell.getContents( ).iterator( ); action != null && it.hasNext( ); )
				{
					Object content = it.next( );
					// Only data items without an action get one, so an existing hyperlink is kept;
					// each gets its own copy of the measure's action structure.
					if ( content instanceof DataItemHandle
							&& ( (DataItemHandle) content ).getActionHandle( ) == null )
					{
						( (DataItemHandle) content ).setAction( (org.eclipse.birt.report.model.api.elements.structures.Action) action.getStructure( )
								.copy( ) );
					}
				}
			}
		}
		catch ( SemanticException e )
		{
			// Keeps onCreated free of checked exceptions; onValidate wraps failures the same way.
			throw new IllegalStateException( e );
		}
	}

	public void onValidate( int type, Object model, Map<String, Object> extras )
	{
		try
		{
			context.performDefaultValidation( type, model, extras );
		}
		catch ( SemanticException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
