package com.obvivio.da.controller.facade;

import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.birt.report.model.api.LinkedDataModelHandle;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAFilterConditionMemberValue;
import com.obvivio.da.datatype.DAFilterConditionValue;
import com.obvivio.da.datatype.DAFilterOperatorAndValue;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.exception.DAWarning;
import com.obvivio.da.helper.DAReportHelper;
import com.obvivio.da.helper.DAThemeHelper;
import com.obvivio.da.metadata.DAMetaDataHelper;
import com.obvivio.da.model.IDAColumnBinding;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.IDAReportItem;
import com.obvivio.da.model.crosstab.DACrosstabModelFactory;
import com.obvivio.da.model.crosstab.IDAAggregationCell;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDACrosstabCell;
import com.obvivio.da.model.crosstab.IDACrosstabChartView;
import com.obvivio.da.model.crosstab.IDACrosstabItem;
import com.obvivio.da.model.crosstab.IDAFilterOwner;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.IDAMeasureView;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADesign;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.schemas.BRDExpression;
import com.obvivio.schemas.BoundDataColumnList;
import com.obvivio.schemas.ChartProperties;
import com.obvivio.schemas.Crosstab;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.CrosstabFilter;
import com.obvivio.schemas.CrosstabFilterCondition;
import com.obvivio.schemas.CrosstabFilterConditionValue;
import com.obvivio.schemas.CrosstabFilterList;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.CrosstabSubTotalsState;
import com.obvivio.schemas.CrosstabTotal;
import com.obvivio.schemas.CrosstabTotalList;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.DimensionViewList;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.Format;
import com.obvivio.schemas.GrandTotal;
import com.obvivio.schemas.LevelAttribute;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;
import com.obvivio.schemas.MeasureGroup;
import com.obvivio.schemas.MeasureView;
import com.obvivio.schemas.MeasureViewList;
import com.obvivio.schemas.SubTotal;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.script.JavascriptEvalUtil;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabExtendedItemFactory;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ExpressionListHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.LevelAttributeHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TemplateElementHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;
import org.eclipse.birt.report.model.api.util.StringUtil;
import org.eclipse.birt.report.model.command.ContentCommand;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.Library;
import org.eclipse.birt.report.model.elements.TemplateParameterDefinition;
import org.eclipse.birt.report.model.elements.interfaces.IReportDesignModel;
import org.eclipse.birt.report.model.metadata.BooleanPropertyType;
import org.eclipse.birt.report.model.metadata.IntegerPropertyType;
import org.eclipse.birt.report.model.metadata.StringPropertyType;
import org.eclipse.birt.report.model.util.ModelUtil;

/**
 * This class is the facade for the IDA crosstab (IDACrosstab).
 * 
 */


public class DACrosstabFacade
{

	/**
	 * Default theme of the crosstab.
	 */
	private static final String DEFAULT_CROSSTAB_THEME = "modern-crosstab";
	
	/**
	 * The id for new creation, indicate the filter is not available.
	 */
	private static final String NOT_AVAILABLE_FILTER_ID = "-1";

	/**
	 * The report design handle
	 */
	private ReportDesignHandle design = null;
	
	/**
	 * The IDA crosstab model object.
	 */
	private IDACrosstab daCrosstab = null;

	/**
	 * The crosstab element handle.
	 */
	private ExtendedItemHandle crosstabElementHandle = null;
	
	/**
	 * Pattern to get data expression
	 */
	private static final Pattern DATA_EXPRESSION_PATTERN = Pattern.compile("(?i)data(?-i)\\[\"(.+)\"]"); //$NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * @param design
	 *            The report design handle.
	 * @param handle
	 *            The crosstab element handle.
	 * @throws DAExecutionException
	 */
	public DACrosstabFacade( ReportDesignHandle design,
			ExtendedItemHandle handle ) throws DAExecutionException
	{
		// design must be set before init, because the crosstab model is built from this.design.
		this.design = design;
		init( handle );
	}

	/**
	 * Initialize crosstab model objects.
	 * 
	 * @param crosstabElementHandle
	 *            The crosstab element handle.
	 * @throws DAExecutionException
	 */
	private void init( ExtendedItemHandle crosstabElementHandle )
			throws DAExecutionException
	{
		// init is also called after a cube change, so the facade can switch to a recreated
		// element.
		this.crosstabElementHandle = crosstabElementHandle;
		CrosstabReportItemHandle crosstabReportItemHandle = (CrosstabReportItemHandle) CrosstabUtil.getReportItem( crosstabElementHandle,
				"Crosstab" ); //$NON-NLS-1$
		daCrosstab = DACrosstabModelFactory.getCrosstab( this.design,
				crosstabReportItemHandle );
	}

	/**
	 * 
	 * @return Return the report design handle.
	 */
	public ReportDesignHandle getReportDesignHandle( )
	{
		return this.design;
	}

	/**
	 * 
	 * @return Return this crosstab handle.
	 */
	public ExtendedItemHandle getCrosstabHandle( )
	{
		return this.crosstabElementHandle;
	}
	
	/**
	 * 
	 * @param refresh
	 *            . If need refresh metadata of crosstab.
	 * @return The crosstab object, which is the metadata.
	 * @throws DAExecutionException
	 */
	public Crosstab getCrosstabInfo( boolean refresh )
			throws DAExecutionException
	{
		return daCrosstab.getCrosstabInfo( refresh );
	}

	
	
	/**
	 * Get the json metadata for designer 
	 * @return
	 * @throws DAExecutionException
	 */
	public Object getCrosstabMetadata( ) throws DAExecutionException
	{
		return DAMetaDataHelper.makeJsonCrosstab( this.getCrosstabInfo( false ),
				false );
	}

	/**
	 * Switch measure direction of crosstab.
	 * @throws DAExecutionException
	 */
	public void switchMeasureDirection() throws DAExecutionException
	{
		daCrosstab.switchMeasureDirection( );
	}

	/**
	 * Pivot crosstab.
	 * @throws DAExecutionException
	 */
	public void pivot( ) throws DAExecutionException
	{
		daCrosstab.pivot( );
		syncChartView( );
	}
	
	/**
	 * Drill down or drill up a level.
	 * 
	 * @param driller
	 *            . Crosstab driller.
	 * @throws DAExecutionException
	 */
	public void drillN( CrosstabDriller driller ) throws DAExecutionException
	{
		daCrosstab.drillN( driller );
		daCrosstab.verify( );
		syncChartView( );
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Set the value list for a crosstab view.
	 * 
	 * @param viewName
	 *            . The name of a view.
	 * @param values
	 *            . The list of member value.
	 * @throws DAExecutionException
	 */
	public void setCrosstabViewMemberValues( String viewName,
			CrosstabMemberValue[] values ) throws DAExecutionException
	{
		daCrosstab.setCrosstabViewMemberValues( viewName, values, false );
	}

	/**
	 * Set width for crosstab and cells.
	 * 
	 * @throws DAExecutionException
	 */
	public void setCellsWidth( ) throws DAExecutionException
	{
		// Widths are cleared first so the new widths are computed from a clean state.
		daCrosstab.clearCellsWidth( );
		daCrosstab.setCellsWidth( );
	}

	/**
	 * Clear width for crosstab and cells.
	 * 
	 * @throws DAExecutionException
	 */
	public void clearCellsWidth( ) throws DAExecutionException
	{
		daCrosstab.clearCellsWidth( );
	}

	/**
	 * Get the first level member value of crosstab for the specified axis.
	 * 
	 * @param axisType
	 *            . Specified axis type. 0: ROW. 1: COLUMN
	 * @return
	 * @throws DAExecutionException
	 */
	public List<DAMemberValue> getCrosstabViewMemberValues( int axisType )
			throws DAExecutionException
	{
		return daCrosstab.getCrosstabViewMemberValues( axisType );
	}

	/**
	 * Add a dimension to crosstab.
	 * 
	 * @param dimension
	 *            . Information about updating dimension.
	 * @throws DAExecutionException
	 */
	public void addDimension( DimensionView dimension )
			throws DAExecutionException
	{
		// The list gets two entries: the outer level view names before the change and after it.
		// Both are handed to the thread context.
		List outerLevelViewNames = new ArrayList( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.getContext( ).resetCachedMap( );
		// Comparisons are read before the change, because adding a dimension can rebuild the
		// crosstab views. They are re-applied after verify() and the chart sync.
		Map<String, String> rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
		Map<String, String> colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );

		daCrosstab.addDimension( dimension, false );

		// Order: aggregation cells, sorts, empty cell value, verify, chart sync, comparisons,
		// binding check. The comparison bindings are created only after the structure is final.
		daCrosstab.updateAllAggregationCells( );
		daCrosstab.verifySorts( );
		daCrosstab.setEmptyCellValue( daCrosstab.getEmptyCellValue( ),
				daCrosstab.getAllMeasureDataItems( ),
				true );
		daCrosstab.verify( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.setOuterLevelViewNames( outerLevelViewNames );
		syncChartView( );

		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}
		
		daCrosstab.verifyColumnBindings( );
		addHiddenTextItems( );
	}

	/**
	 * Edit a dimension of crosstab.
	 * 
	 * @param dimension
	 *            . Information about updating dimension.
	 * @throws DAExecutionException
	 */
	public void editDimension( DimensionView dimension )
			throws DAExecutionException
	{
		List outerLevelViewNames = new ArrayList( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.getContext( ).resetCachedMap( );
		// Here "row" means the edited dimension's own axis and "col" the opposite axis, not
		// literally rows and columns.
		Map<String, String> rowComparisonDetails = getComparisonDetails( dimension.getAxisType( ) );
		Map<String, String> colComparisonDetails = getComparisonDetails(
				CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ) );

		daCrosstab.addDimension( dimension, true );
		daCrosstab.updateAllAggregationCells( );
		daCrosstab.verifySorts( );
		daCrosstab.setEmptyCellValue( daCrosstab.getEmptyCellValue( ), daCrosstab.getAllMeasureDataItems( ), true );
		daCrosstab.verify( );

		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.setOuterLevelViewNames( outerLevelViewNames );
		syncChartView( );

		if ( rowComparisonDetails != null )
		{

			// The comparison on the edited axis is removed when no dimension is left on that axis
			// or its compared level is gone. Otherwise it is re-applied.
			if ( getCrosstab( ).getCrosstabHandle( )
					.getDimensionCount( dimension.getAxisType( ) ) == 0 )
			{
				getCrosstab( ).removeCompare( dimension.getAxisType( ) );
			}
			else
			{

				String levelName = rowComparisonDetails.get( "levelName" ); //$NON-NLS-1$
				if ( !daCrosstab.getAllFullLevelNames( dimension.getAxisType( ) )
						.contains( levelName ) )
				{

					getCrosstab( ).removeCompare( dimension.getAxisType( ) );
				}
				else
				{
					getCrosstab( ).addComparisonWithExpression( dimension.getAxisType( ),
							rowComparisonDetails );
				}

			}

		}
		// The opposite axis is not touched by this edit, so its comparison is re-applied
		// unchanged.
		if ( colComparisonDetails != null )
		{

			daCrosstab.addComparisonWithExpression( CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ),
					colComparisonDetails );
		}

		daCrosstab.verifyColumnBindings( );
		addHiddenTextItems( );
	}

	/**
	 * Delete a dimension of crosstab.
	 * 
	 * @param dimension
	 *            . Information about updating dimension.
	 * @throws DAExecutionException
	 */
	public void deleteDimension( DimensionView dimension )
			throws DAExecutionException
	{
		// Comparisons are read before the dimension is deleted. The compared level may disappear
		// with it, which is checked below.
		Map<String, String> rowComparisonDetails = getComparisonDetails( dimension.getAxisType( ) );
		Map<String, String> colComparisonDetails = getComparisonDetails( CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ) );
		List outerLevelViewNames = new ArrayList( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		List<LevelView> levelsList = getLevelList( dimension.getLevels( ) );

		// A non-negative index selects the dimension by axis and position; otherwise it is found
		// by dimension name.
		if ( dimension.getIndex( ) >= 0 )
		{
			int index = dimension.getIndex( );
			int axisType = dimension.getAxisType( );
			daCrosstab.deleteDimension( axisType, index, levelsList );
		}
		else
		{
			daCrosstab.deleteDimension( dimension.getDimension( ), levelsList );
		}

		daCrosstab.updateAllAggregationCells( );
		daCrosstab.setEmptyCellValue( daCrosstab.getEmptyCellValue( ),
				daCrosstab.getAllMeasureDataItems( ),
				true );
		daCrosstab.verify( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.setOuterLevelViewNames( outerLevelViewNames );
		syncChartView( );
		daCrosstab.verifySorts( );
		if ( rowComparisonDetails != null )
		{

			if ( getCrosstab( ).getCrosstabHandle( )
					.getDimensionCount( dimension.getAxisType( ) ) == 0 )
			{
				getCrosstab( ).removeCompare( dimension.getAxisType( ) );
			}
			else
			{

				String levelName = rowComparisonDetails.get( "levelName" ); //$NON-NLS-1$
				if ( !daCrosstab.getAllFullLevelNames( dimension.getAxisType( ) )
						.contains( levelName ) )
				{

					getCrosstab( ).removeCompare( dimension.getAxisType( ) );
				}
				else
				{
					getCrosstab( ).addComparisonWithExpression( dimension.getAxisType( ),
							rowComparisonDetails );
				}

			}

		}
		if ( colComparisonDetails != null )
		{

			daCrosstab.addComparisonWithExpression( CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ),
					colComparisonDetails );
		}
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Check if this crosstab has dimensions and measures.
	 * 
	 * @return True, there is empty.
	 */
	public boolean isEmpty( )
	{
		// Empty only when there are no dimensions and no measures at all.
		return ( getCrosstab( ).getDimensionCount( ) <= 0 && getCrosstab( )
				.getMeasureCount( ) <= 0 );
	}

	/**
	 * Revert this crosstab to report template. If not template parameter
	 * reference it, return null.
	 * 
	 * @return
	 * @throws DAExecutionException
	 */
	public TemplateElementHandle revertCrosstab( )
			throws DAExecutionException
	{
		// Only a crosstab that fills a template parameter can be reverted; otherwise null is
		// returned.
		if ( !crosstabElementHandle.isTemplateParameterValue( ) )
		{
			return null;
		}

		String name = this.crosstabElementHandle.getName( );
		if ( name == null || name.length( ) == 0 )
		{
			// An unnamed crosstab is reverted under the name "Crosstab".
			name = "Crosstab"; //$NON-NLS-1$
		}
		String displayName = this.crosstabElementHandle.getDisplayName( );
		String displayNameKey = this.crosstabElementHandle.getDisplayNameKey( );

		TemplateElementHandle templateHandle = null;

		try
		{
			templateHandle = crosstabElementHandle.revertToTemplate( name );
			// Display name and key are copied, because the template element that replaces the
			// crosstab does not carry them.
			templateHandle.setDisplayName( displayName );
			templateHandle.setDisplayNameKey( displayNameKey );

			return templateHandle;
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}

	}

	/**
	 * To get the list for levels.
	 * 
	 * @param levels
	 * @return
	 */
	private List<LevelView> getLevelList( LevelViewList levels )
	{
		List<LevelView> levelView = new ArrayList<LevelView>( );
		// A null list or null array gives an empty list rather than null.
		if ( levels != null && levels.getLevelView( ) != null )
		{
			LevelView[] views = levels.getLevelView( );
			for ( LevelView v : views )
			{
				levelView.add( v );
			}
		}
		return levelView;

	}

	/**
	 * Validate a computed measure.
	 * 
	 * @param measure
	 * @param isLinkedDatasetMeasure
	 * @return the BRDExpression
	 * @throws DAExecutionException
	 */
	public BRDExpression validateComputedMeasure( MeasureView measure, boolean isLinkedDatasetMeasure )
			throws DAExecutionException
	{
		return daCrosstab.validateBRD( measure, isLinkedDatasetMeasure );
	}
	
	/**
	 * Add a measure to crosstab.
	 * 
	 * @param measure
	 * @param type
	 * @param referenceMeasureName
	 */
	public void addMeasure( MeasureHandle measure, int type, String referenceMeasureName )
			throws DAExecutionException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );
		daCrosstab.addMeasure( measure, type, referenceMeasureName );
		daCrosstab.setEmptyCellValue( daCrosstab.getEmptyCellValue( ), daCrosstab.getAllMeasureDataItems( ), true );
		daCrosstab.verify( );
		syncChartView( );
	}
	
	/**
	 * Add a measure to crosstab.
	 * 
	 * @param measure
	 */
	public void addLinkedDataModelMeasure( MeasureView measure, boolean needCompareWithCalc )
			throws DAExecutionException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );

		Map<String, String> rowComparisonDetails = null;
		Map<String, String> colComparisonDetails = null;
		try
		{
			// Comparisons are read and re-applied only on request. The edit path passes false and
			// handles them itself.
			if ( needCompareWithCalc )
			{
				rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
				colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
			}
			daCrosstab.addComputedMeasureN( measure, true );
			if ( needCompareWithCalc )
			{
				if ( rowComparisonDetails != null )
				{
					daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
							rowComparisonDetails );
				}
				if ( colComparisonDetails != null )
				{
					daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
							colComparisonDetails );
				}
			}
			daCrosstab.verifyColumnBindings( );
		}
		catch ( BirtExpressionParseException e )
		{
			throw new DAExecutionException( e );
		}
		daCrosstab.setEmptyCellValue( daCrosstab.getEmptyCellValue( ),
				daCrosstab.getAllMeasureDataItems( ),
				true );
		daCrosstab.verify( );
		syncChartView( );
	}
	
	/**
	 * Edit the measure of the linked data set.
	 * 
	 * @param measure
	 */
	public void editLinkedDataModelMeasure( MeasureView measure )
			throws DAExecutionException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );
		
		IDAMeasureView oldDAMeasureView = daCrosstab.getMeasureView( measure.getIndex( ) );
		// Only computed measures of a linked data model are edited here; any other measure view,
		// or a bad index, is ignored.
		if ( oldDAMeasureView == null
				|| !oldDAMeasureView.isComputedMeasure( )
				|| !oldDAMeasureView.isLinkedDataModelMeasureView( ) )
		{
			return;
		}

		Map<String, String> rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
		Map<String, String> colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
		
		IDAAggregationCell oldCell = oldDAMeasureView.getCell( );
		DAColumnBinding oldDAColumnBinding = oldCell.getColumnBinding( );
		String oldDataType = ( oldDAColumnBinding != null ) ? oldDAColumnBinding.getDataType( getCube( ) ) : null;
		String oldMeasureName = oldDAMeasureView.getMeasureName( );
		String oldColumnName = ( oldDAColumnBinding != null ) ? oldDAColumnBinding.getName( ) : null;
		String measureName = measure.getMeasureName( );
		// If the name is the same, don't need to sync chart view
		if ( oldMeasureName != null && oldMeasureName.equals( measureName ) )
		{
			// When the measure keeps its name, chart sync is turned off in this thread so the
			// delete and re-add below do not rebuild the chart. The end of the method turns it
			// back on for later operations.
			DAThreadLocal.setSyncChartView( false );
		}
		// Font, format, data type and column name are read before deleteMeasure, because that call
		// removes the old cell. After it, they can no longer be read.
		Font font = ( oldCell != null ) ? oldCell.getFont( ) : null;
		Format format = ( oldCell != null ) ? oldCell.getFormat( ) : null;
		
		deleteMeasure( measure.getIndex( ), false );
		// false stops the nested call from re-applying comparisons; this method re-applies them
		// itself, once, after the style copy.
		addLinkedDataModelMeasure( measure, false );
		boolean updateNotMatched = false;
		IDAMeasureView daMeasureView = daCrosstab.getMeasureView( measure.getMeasureName( ) );
		if ( daMeasureView != null )
		{
			if ( daMeasureView.isLinkedDataModelMeasureView( ) )
			{
				IDAAggregationCell newCell = daMeasureView.getCell( );
				if ( newCell != null )
				{
					DAColumnBinding newDAColumnBinding = newCell.getColumnBinding( );
					String newColumnName = ( newDAColumnBinding != null ) ? newDAColumnBinding.getName( ) : null;

					// Set only while sync is off and the recreated measure's binding has a
					// different column name than before. In that case the chart may still point at
					// the old column.
					if ( !DAThreadLocal.isSyncChartView( )
							&& oldColumnName != null
							&& newColumnName != null
							&& ( !oldColumnName.equals( newColumnName ) ) )
					{
						updateNotMatched = true;
					}
					// Copy oldCell's style properties to the new created cell
					if ( font != null )
					{
						newCell.setFont( font, null );
					}
					if ( format != null )
					{
						String newDataType = ( newDAColumnBinding != null ) ? newDAColumnBinding.getDataType( getCube( ) ) : null;
						// The format is copied only when the old and new binding data types match,
						// ignoring case. A null old type never matches, so the format is then
						// dropped.
						if ( newDataType != null
								&& newDataType.equalsIgnoreCase( oldDataType ) )
						{
							newCell.setFormat( format );
						}
					}
				}
			}
		}
		if ( updateNotMatched )
		{
			syncChartView( );
		}
		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}
		daCrosstab.verifyColumnBindings( );
		DAThreadLocal.setSyncChartView( true );
	}

	/**
	 * Add a computed measure to crosstab.
	 * @param measure
	 * @throws DAExecutionException
	 * @throws BirtExpressionParseException 
	 */
	public void addComputedMeasure( MeasureView measure )
			throws DAExecutionException, BirtExpressionParseException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );

		Map<String, String> rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
		Map<String, String> colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );

		daCrosstab.addComputedMeasureN( measure, false );

		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Edit a computed measure to crosstab.
	 * 
	 * @param measure
	 * @throws DAExecutionException
	 * @throws BirtExpressionParseException
	 */
	public void editComputedMeasure( MeasureView measure )
			throws DAExecutionException, BirtExpressionParseException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );

		Map<String, String> rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
		Map<String, String> colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
		
		daCrosstab.editComputedMeasureN( measure );

		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}
		
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Check this name if is a cube measure.
	 * 
	 * @param name
	 *            . Name of a measure.
	 * @return Cube measure, return true, otherwise, false.
	 * @throws DAExecutionException
	 */
	public boolean isCubeMeasure( String name ) throws DAExecutionException
	{
		return daCrosstab.isCubeMeasure( name );
	}

	/**
	 * Get measure handle from report design.
	 * 
	 * @param measureName
	 *            . The measure name.
	 * @return The measure handle.
	 * @throws DAExecutionException
	 */
	public MeasureHandle getMeasureHandle( String measureName )
			throws DAExecutionException
	{
		return daCrosstab.getMeasureHandle( measureName );
	}

	/**
	 * Get dimension handle from report design.
	 * 
	 * @param viewName
	 * @return
	 */
	public DimensionViewHandle getDimensionViewHandle( String viewName )
	{
		return daCrosstab.getDimensionViewHandle( viewName );
	}

	/**
	 * Add a new measure group.
	 * 
	 * @param axisType
	 * @param mgv
	 */
	public void addMeasureGroup( int axisType, MeasureGroup mgv )
			throws DAExecutionException
	{
		DAThreadLocal.getContext( ).resetCachedMap( );
		daCrosstab.addMeasureGroup( axisType, mgv );

		syncChartView( );
	}
	
	/**
	 * 
	 * @param measure
	 * @return
	 * @throws DAExecutionException
	 */
	public DAMeasureView getComputedMeasure( MeasureView measure )
			throws DAExecutionException
	{
		return daCrosstab.getComputedMeasure( measure );
	}

	/**
	 * Delete a measure from crosstab.
	 * 
	 * @param measureIndex
	 *            . Index of the measure.
	 * @param hasCubeMeasure
	 */
	public void deleteMeasure( int measureIndex, boolean hasCubeMeasure )
			throws DAExecutionException
	{
		Map<String, String> rowComparisonDetails = null;
		Map<String, String> colComparisonDetails = null;
		// Comparisons are kept only when cube measures remain after this delete. Deleting the last
		// one removes the comparisons on both axes below.
		if ( hasCubeMeasure && daCrosstab.getMeasureCount( ) > 1 )
		{
			rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
			colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
		}
		daCrosstab.deleteMeasure( measureIndex );
		daCrosstab.updateAllAggregationCells( );

		syncChartView( );

		daCrosstab.verifySorts( );
		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}

		// With no measures left, a comparison has nothing to compare, so both axes are cleared.
		if ( hasCubeMeasure && daCrosstab.getMeasureCount( ) == 0 )
		{
			daCrosstab.removeCompare( ICrosstabConstants.ROW_AXIS_TYPE );
			daCrosstab.removeCompare( ICrosstabConstants.COLUMN_AXIS_TYPE );
		}
		
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Delete a measure from crosstab.
	 * 
	 * @param measureName
	 *            . Name of the measure.
	 * @param hasCubeMeasure
	 */
	public void deleteMeasure( String measureName, boolean hasCubeMeasure )
			throws DAExecutionException
	{
		Map<String, String> rowComparisonDetails = null;
		Map<String, String> colComparisonDetails = null;
		if ( hasCubeMeasure && daCrosstab.getMeasureCount( ) > 1 )
		{
			rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
			colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
		}
		daCrosstab.deleteMeasure( measureName );
		daCrosstab.updateAllAggregationCells( );

		syncChartView( );

		daCrosstab.verifySorts( );

		if ( rowComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
					rowComparisonDetails );
		}
		if ( colComparisonDetails != null )
		{
			daCrosstab.addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
					colComparisonDetails );
		}

		if ( hasCubeMeasure && daCrosstab.getMeasureCount( ) == 0 )
		{
			daCrosstab.removeCompare( ICrosstabConstants.ROW_AXIS_TYPE );
			daCrosstab.removeCompare( ICrosstabConstants.COLUMN_AXIS_TYPE );
		}
		
		daCrosstab.verifyColumnBindings( );
	}

	private void syncChartView() throws DAExecutionException
	{
		// Skipped whenever sync is turned off for the current thread, for example while a linked
		// measure is being edited.
		if ( !DAThreadLocal.isSyncChartView() )
		{
			return;
		}

		IDACrosstabChartView crosstabChart = daCrosstab.getChartView( false );
		if ( crosstabChart != null )
		{
			crosstabChart.syncWithCrosstab( );
		}
	}

	/**
	 * Hide or show measure header.
	 * 
	 * @param isHide
	 *            . Hide or show.
	 * @throws DAExecutionException
	 */
	public void hideMeasureHeader( boolean isHide )
			throws DAExecutionException
	{
		daCrosstab.hideMeasureHeader( isHide );
	}

	/**
	 * Hide or show level header on an axis.
	 * 
	 * @param isHide
	 *            . boolean type, hide or show.
	 * @throws DAExecutionException
	 */
	public void hideLevelHeader( boolean isHide, int axisType )
			throws DAExecutionException
	{
		daCrosstab.hideLevelHeader( isHide, axisType );
	}

	/**
	 * Add or update a sort.
	 * 
	 * @param sort
	 *            . The sort.
	 * @throws DAExecutionException
	 */
	public void applySort( CrosstabSorter sort ) throws DAExecutionException
	{
		String levelName = sort.getLevelName( );
		daCrosstab.getRequiredLevelView( levelName ).applySorter( sort );
	}

	/**
	 * Show detail on a level.
	 * 
	 * @param level
	 * @throws DAExecutionException
	 */
	public void showDetail( LevelView level ) throws DAExecutionException
	{
		// Show detail adds hidden text items but does not sync the chart; hide detail does the
		// reverse.
		DAThreadLocal.getContext( ).resetCachedMap( );
		daCrosstab.showDetail( level.getLevelName( ) );
		daCrosstab.updateAllAggregationCells( );
		daCrosstab.verifySorts( );
		daCrosstab.verify( );
		addHiddenTextItems( );
	}

	/**
	 * Hide detail on a level.
	 * 
	 * @param levelName
	 * @throws DAExecutionException
	 */
	public void hideDetail( LevelView levelName ) throws DAExecutionException
	{
		daCrosstab.hideDetail( levelName.getLevelName( ) );
		daCrosstab.updateAllAggregationCells( );

		daCrosstab.verify( );
		syncChartView( );
		daCrosstab.verifySorts( );
		daCrosstab.verifyColumnBindings( );
	}
	
	/**
	 * Reorder a dimension in crosstab.
	 * 
	 * @param dimension
	 *            . The information about dimension.
	 * 
	 * @throws DAExecutionException
	 */
	public void reorderDimension( DimensionView dimension )
			throws DAExecutionException
	{
		Map<String, String> rowComparisonDetails = getComparisonDetails( dimension.getAxisType( ) );
		Map<String, String> colComparisonDetails = getComparisonDetails(
				CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ) );
		List outerLevelViewNames = new ArrayList( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		int newIndex = -1;
		// -1 is passed when the client leaves the new position or new axis unset.
		if ( dimension.getNewIndex( ) != null )
		{
			newIndex = dimension.getNewIndex( );
		}

		int newAxisType = -1;
		if ( dimension.getNewAxisType( ) != null )
		{
			newAxisType = dimension.getNewAxisType( ); 
		}

		if ( dimension.getIndex( ) >= 0 )
		{
			int index = dimension.getIndex( );
			int axisType = dimension.getAxisType( );
			daCrosstab.reorderDimension( axisType, index, newAxisType, newIndex );
		}
		else
		{
			daCrosstab.reorderDimension( dimension.getDimension( ),
					newAxisType,
					newIndex );
		}

		daCrosstab.verifySorts( );
		daCrosstab.verify( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.setOuterLevelViewNames( outerLevelViewNames );
		syncChartView( );

		if ( rowComparisonDetails != null )
		{

			if ( getCrosstab( ).getCrosstabHandle( )
					.getDimensionCount( dimension.getAxisType( ) ) == 0 )
			{
				getCrosstab( ).removeCompare( dimension.getAxisType( ) );
			}
			else
			{

				String levelName = rowComparisonDetails.get( "levelName" ); //$NON-NLS-1$
				if ( !daCrosstab.getAllFullLevelNames( dimension.getAxisType( ) )
						.contains( levelName ) )
				{

					getCrosstab( ).removeCompare( dimension.getAxisType( ) );
				}
				else
				{

					getCrosstab( ).addComparisonWithExpression( dimension.getAxisType( ),
							rowComparisonDetails );
				}

			}

		}
		if ( colComparisonDetails != null )
		{

			daCrosstab.addComparisonWithExpression( CrosstabModelUtil.getOppositeAxisType( dimension.getAxisType( ) ),
					colComparisonDetails );

		}
		daCrosstab.verifyColumnBindings( );
	}
	
	/**
	 * Reorder a measure in crosstab.
	 * 
	 * @param measure
	 * @throws DAExecutionException
	 */
	public void reorderMeasure( MeasureView measure ) throws DAExecutionException
	{
		int measureIndex = measure.getIndex( );
		int newIndex = -1;
		if ( measure.getNewIndex( ) != null )
		{
			newIndex = measure.getNewIndex( );
		}

		String measureName = measure.getMeasureName( );

		// The index is used before the name. With neither, nothing moves and only the chart is
		// synced.
		if ( measureIndex >= 0 )
		{
			daCrosstab.reorderMeasure( measureIndex, newIndex );
		}
		else if ( measureName != null )
		{
			daCrosstab.reorderMeasure( measureName, newIndex );
		}

		syncChartView( );
	}
	
	/**
	 * Set totals for crosstab.
	 * 
	 * @param totals
	 * @throws DAExecutionException
	 */
	public void setTotals( CrosstabTotalList totals )
			throws DAExecutionException
	{
		boolean updateAggregation = false;
		// Two passes: every axis's grand totals are added before any are removed. The removals use
		// the per-axis lists collected in this loop.
		GrandTotal[] grandTotals = totals.getGrandTotal( );
		if ( grandTotals != null )
		{
			List<Integer> axisTypes = new ArrayList<Integer>( );
			List<Boolean> clearAll = new ArrayList<Boolean>( );
			List<List<Integer>> removeOnMeasures = new ArrayList<List<Integer>>( );

			// Add grand totals on each axis type and collect the disabled ones
			for ( GrandTotal grandTotal : grandTotals )
			{
				CrosstabTotal[] crosstabTotals = grandTotal.getTotal( );
				List<?>[] result = resolveTotals( crosstabTotals );

				int axisType = grandTotal.getAxisType( );
				@SuppressWarnings( "unchecked" )
				List<Integer> measureIndexes = (List<Integer>) result[0];
				@SuppressWarnings( "unchecked" )
				List<String> aggregateFunctions = (List<String>) result[1];
				@SuppressWarnings( "unchecked" )
				List<Integer> removeOnMeasureList = (List<Integer>) result[2];
				@SuppressWarnings( "unchecked" )
				List<Boolean> onDetailRowList = (List<Boolean>) result[3];
				if ( !measureIndexes.isEmpty( ) )
				{
					daCrosstab.addGrandTotal( axisType,
							measureIndexes,
							aggregateFunctions,
							onDetailRowList );
				}

				axisTypes.add( axisType );
				removeOnMeasures.add( removeOnMeasureList );
				// clearAll is true only when every total sent for this axis is disabled. Example:
				// 3 totals with all 3 disabled gives 3 == 3; with 1 of 3 disabled it is false and
				// only that measure is removed.
				clearAll.add( removeOnMeasureList.size( ) == crosstabTotals.length );
			}

			// Remove grand totals on the disabled measures.
			int index = 0;
			for ( int n = axisTypes.size( ); index < n; index++ )
			{
				List<Integer> removeOnMeasureList = removeOnMeasures.get( index );
				if ( !removeOnMeasureList.isEmpty( ) )
				{
					daCrosstab.removeGrandTotal( axisTypes.get( index ),
							removeOnMeasureList,
							clearAll.get( index ) );
					updateAggregation = true;
				}
			}
		}

		SubTotal[] subTotals = totals.getSubTotal( );
		if ( subTotals != null )
		{
			for ( SubTotal subTotal : subTotals )
			{
				String levelName = subTotal.getLevelName( );
				IDALevelView levelView = daCrosstab.getRequiredLevelView( levelName );

				String location = subTotal.getLocation( );
				if ( location != null )
				{
					levelView.setAggregationHeaderLocation( location );
				}

				CrosstabTotal[] crosstabTotals = subTotal.getTotal( );
				List<?>[] result = resolveTotals( crosstabTotals );

				@SuppressWarnings( "unchecked" )
				List<Integer> measureIndexes = (List<Integer>) result[0];
				@SuppressWarnings( "unchecked" )
				List<String> aggregateFunctions = (List<String>) result[1];
				if ( !measureIndexes.isEmpty( ) )
				{
					daCrosstab.addSubTotal( levelView,
							measureIndexes,
							aggregateFunctions,
							(List<Boolean>) result[3] );
				}

				@SuppressWarnings( "unchecked" )
				List<Integer> removeOnMeasureList = (List<Integer>) result[2];
				if ( !removeOnMeasureList.isEmpty( ) )
				{
					daCrosstab.removeSubTotal( levelView, removeOnMeasureList );
					updateAggregation = true;
				}
			}
		}

		daCrosstab.verify( );
		// Bindings and aggregation cells are refreshed only when something was removed; additions
		// alone rely on verify().
		if ( updateAggregation )
		{
			daCrosstab.verifyColumnBindings( );
			daCrosstab.updateAllAggregationCells( false );
		}
	}

	/**
	 * With the xml structure of totals from client, resolve it into specific
	 * input info.
	 * 
	 * @param totals
	 * @return
	 * @throws DAExecutionException
	 */
	private List<?>[] resolveTotals( CrosstabTotal[] totals ) throws DAExecutionException
	{
		// Returns four lists in fixed order: [0] enabled measure indexes, [1] aggregate functions,
		// [2] disabled measure indexes, [3] onDetailRow flags. Lists 0, 1 and 3 line up by
		// position. Example: totals for measures 0, 1, 2 with 1 disabled give [0,2], [f0,f2], [1],
		// [true,true].
		List<Integer> addOnMeasureList = new ArrayList<Integer>( );
		List<Integer> removeOnMeasureList = new ArrayList<Integer>( );
		List<String> aggregateFunctions = new ArrayList<String>( );
		List<Boolean> onDetailRowList = new ArrayList<Boolean>( );

		for ( CrosstabTotal total : totals )
		{
			int measureIndex = total.getMeasureIndex( );
			// A negative measure index is rejected with error 51 before anything is added or
			// removed.
			if ( measureIndex < 0 )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_MEASURE_INDEX_INVALID,
						new Object[]{
							Integer.valueOf( measureIndex )
						} );
			}
			if ( total.isEnabled( ) )
			{
				addOnMeasureList.add( measureIndex );

				String fun = total.getAggregationFunction( );
				if ( fun != null )
				{
					// The client name must map to a built-in aggregate function, or error 75 is
					// raised. A missing name falls back to the cube measure's own function.
					String af = DAExpressionUtil.getBuildInAggregateFunction( fun );
					if ( af != null )
					{
						fun = af;
					}
					else
					{
						throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_AGGREGATE_FUNCTION,
								new Object[]{
									fun
								} );
					}
				}
				else
				{
					fun = daCrosstab.getCrosstabHandle( )
							.getMeasure( measureIndex )
							.getCubeMeasure( )
							.getFunction( );
				}
				aggregateFunctions.add( fun );

				if ( total.getOnDetailRow( ) != null )
				{
					onDetailRowList.add( total.getOnDetailRow( ) );
				}
				else
				{
					// onDetailRow defaults to true when the client leaves it unset.
					onDetailRowList.add( true );
				}
			}
			else
			{
				removeOnMeasureList.add( measureIndex );
			}
		}
		return new List<?>[]{
				addOnMeasureList, aggregateFunctions, removeOnMeasureList, onDetailRowList
		};
	}

		
	/**
	 * This method fill the necessary values for the specified filter. Before
	 * calling this method, properties 'levelName', 'cellId' and 'operator' of
	 * the filter must have been set to proper values.
	 * 
	 * @param filter
	 *            . Filter to be filled.
	 */
	@SuppressWarnings( "unchecked" )
	public void fillFilter( final CrosstabFilter filter, Boolean search ) throws DAExecutionException
	{
		CrosstabFilterCondition condition = filter.getCondition( );
		CrosstabFilterConditionValue conditionValue = condition.getKey( );

		// A missing cell id, an unparsable instance id or an unknown component id leaves the
		// filter unchanged.
		String cellId = conditionValue.getCellId( );
		if ( cellId == null )
		{
			return;
		}

		InstanceID iid = InstanceID.parse( cellId );
		if ( iid == null )
		{
			return;
		}
		IDACrosstabCell cell = getCrosstabCell( iid.getComponentID( ) );
		if ( cell == null )
		{
			return;
		}
		IDACrosstabItem filterOwner = cell.getContainer( );

		boolean hasExistingMeasureFilterCondition = false;
		Integer axisType = null;

		CrosstabMemberValue crosstabMemberValue = conditionValue.getLevelValue( );
		if ( crosstabMemberValue != null )
		{
			// First we check if there is an 'Advanced' filter with complex value
			// is defined on the cell.
			IDAAggregationCell aggrCell = (IDAAggregationCell) cell;
			IDAMeasureView measureView = (IDAMeasureView) filterOwner;
			String measureName = measureView.getMeasureName( );

			axisType = conditionValue.getAxisType( );
			String aggregateOn = aggrCell.getLevelName( CrosstabModelUtil.getOppositeAxisType( axisType.intValue( ) ) );
			// The key for the lookup is the measure name, the level the cell aggregates on
			// (opposite axis), and the clicked member. Only a complex-valued filter whose stored
			// key equals it matches.
			FilterConditionElementHandle measureCondition = DAFilterHelper.getFilterConditionElementHandle( measureView,
					new AdvancedWithComplexValueFilterSelector( new DAFilterConditionValue( measureName,
							aggregateOn,
							axisType.intValue( ),
							new DAFilterConditionMemberValue( crosstabMemberValue ) ) ) );

			if ( measureCondition != null )
			{
				hasExistingMeasureFilterCondition = true;

				// Get operator of existing filter
				condition.setOperator( measureCondition.getOperator( ) );

				// Get value of existing filter
				List<CrosstabFilterConditionValue> values = new ArrayList<CrosstabFilterConditionValue>( );
				ExpressionListHandle value1Handle = measureCondition.getValue1ExpressionList( );
				// Each complex operand is rebuilt from the JSON binding info saved on the filter
				// when it was applied. value2 is added only for two-operand operators.
				List<Expression> value1 = value1Handle.getListValue( );
				for ( Expression expValue : value1 )
				{
					// Get complex value for this filter
					CrosstabFilterConditionValue complexValue = DAFilterHelper.getFilterConditionValue( expValue.getStringExpression( ),
							measureCondition ).toCrosstabFilterConditionValue( );
					values.add( complexValue );
				}
				String value2 = measureCondition.getValue2( );
				if ( value2 != null )
				{
					// Get complex value for this filter
					CrosstabFilterConditionValue complexValue = DAFilterHelper.getFilterConditionValue( value2,
							measureCondition ).toCrosstabFilterConditionValue( );
					values.add( complexValue );
				}
				condition.setComplexValue( values.toArray( new CrosstabFilterConditionValue[values.size( )] ) );
				condition.setUpdateAggregation( measureCondition.updateAggregation( ) );
				filter.setId( DAFilterHelper.getFilterId( measureCondition ) );
				filter.setMeasureName( measureName );
			}
		}

		if ( !hasExistingMeasureFilterCondition )
		{
			IDAFilterOwner daFilterOwner;
			if ( crosstabMemberValue != null )
			{
				// Indicate to find the condition on cell level not on measure
				// level.
				daFilterOwner = ( (IDAAggregationCell) cell ).getLevelView( CrosstabModelUtil.getOppositeAxisType( conditionValue.getAxisType( ) ) );
			}
			else
			{
				daFilterOwner = (IDAFilterOwner) filterOwner;
			}

			DAFilter daFilter = null;
			if ( ( daFilterOwner instanceof IDALevelView )
					&& crosstabMemberValue == null )
			{
				final IDALevelView levelView = (IDALevelView) daFilterOwner;
				final String levelName = levelView.getFullLevelName( );

				FilterConditionElementHandle advancedFilter = DAFilterHelper.getFilterConditionElementHandle( daFilterOwner,
						new DAFilterHelper.FilterSelector( ) {
							
							public boolean match( FilterConditionElementHandle filterHandle )
									throws DAExecutionException
							{
								// A filter with a to-date operator and a reference date is always
								// taken as this level's advanced filter.
								if ( DAFilterHelper.getFilterToDateOper( filterHandle ) != null
										&& DAFilterHelper.getFilterRefDateValue( filterHandle ) != null )
								{
									return true;
								}

								// Filters bound to a member belong to a cell, not to a plain level
								// filter.
								if ( filterHandle.getMember( ) != null )
								{
									return false;
								}

								ExpressionHandle expressionHandle = filterHandle.getExpressionProperty( "expr" ); //$NON-NLS-1$
								String expr = DAExpressionUtil.getJsExpression( expressionHandle,
										IBirtExpressionParser.BindingType.CUBE );
								String[] levelNames = CubeUtil.splitLevelName( levelName );
								IDAColumnBinding columnBinding = null;
								// Resolve data["..."] references to their binding expressions
								while ( true )
								{
									Matcher matcher = DATA_EXPRESSION_PATTERN.matcher( expr );
									if ( matcher.matches( ) )
									{
										String bindingName = matcher.group( 1 );
										columnBinding = levelView.getColumnBinding( bindingName );
										if ( columnBinding == null )
										{
											return false;
										}
										expr = columnBinding.getJsExpression( IBirtExpressionParser.BindingType.CUBE );
									}
									else
									{
										break;
									}
								}

								String[] names = DAExpressionUtil.resolveDimensionExpression( expr );
								// The resolved expression must name this level's dimension and
								// level; a third part is an attribute. The attribute name is
								// written into the request's key as a side effect of matching.
								if ( names != null && names.length > 2
										&& levelNames[0] != null
										&& levelNames[0].equals( names[0] )
										&& levelNames[1] != null
										&& levelNames[1].equals( names[1] ) )
								{
									if ( names[2] != null )
									{
										conditionValue.setLevelAttributeName( names[2] );
									}
									return true;
								}

								return false;
							}
						} );
				if ( advancedFilter != null )
				{
					daFilter = DAFilterHelper.toDAFilter( daFilterOwner,
							advancedFilter,
							DAExpressionUtil.getJsExpression( advancedFilter.getExpressionProperty( "expr" ),
									IBirtExpressionParser.BindingType.CUBE ),
							null );
				}
				// The key changes from a cell to a level, so the client sees a level filter from
				// here on.
				conditionValue.setCellId( null );
				conditionValue.setLevelName( levelName );
			}
			else
			{
				daFilter = DAFilterHelper.getFilter( daFilterOwner,
						cell.getDataItem( ).getJSDataExpression( ),
						crosstabMemberValue == null ? null
								: new DAMemberValue( crosstabMemberValue,
										daCrosstab.getCube( ) ),
						axisType,
						search );
			}

			if ( daFilter != null )
			{
				// Get operator of existing filter
				DAFilterOperatorAndValue operatorAndValue = daFilter.getCondition( )
						.getOperatorAndValue( );
				condition.setOperator( operatorAndValue.getOperator( ) );

				// Get value of existing filter
				List<String> values = new ArrayList<String>( );
				List<Expression> value1 = operatorAndValue.getValue1( );
				if ( value1 != null )
				{
					for ( Expression expValue : value1 )
					{
						values.add( expValue.getStringExpression( ) );
					}
				}
				Expression value2 = operatorAndValue.getValue2( );
				if ( value2 != null )
				{
					values.add( value2.getStringExpression( ) );
				}
				condition.setValue( values.toArray( new String[values.size( )] ) );
				condition.setUpdateAggregation( daFilter.getCondition( )
						.getUpdateAggregation( ) );

				filter.setLevelName( daFilter.getLevelName( ) );
				filter.setMeasureName( daFilter.getMeasureName( ) );
				filter.setId( daFilter.getId( ) );
			}
		}

		// Runs even when no stored filter was found, so values already on the request are
		// converted to display form too.
		DAFilterHelper.convertDisplayValues( filter, daCrosstab );
	}
	
	/**
	 * Apply a time filter from the interactive viewer.
	 * @param filter
	 * @throws DAExecutionException
	 */
	public void applyIVViewTimeFilter( CrosstabFilter filter ) throws DAExecutionException
	{
		String levelPathName = filter.getLevelName( );
		if ( levelPathName == null )
		{
			return;
		}

		// Check the levels to see if the level name is given without the
		// full path.
		boolean levelFound = false;
		// The client may send a full level name or just the level part. A bare name is matched
		// against the second part of each full name, and the first match wins.
		List<String> levels = daCrosstab.getAllFullLevelNames( );
		if ( levels.contains( levelPathName ) )
		{
			levelFound = true;
		}
		else
		{
			for ( String level : levels )
			{
				String[] levelPaths = CubeUtil.splitLevelName( level );
				if ( levelPaths.length > 1
						&& levelPathName.equals( levelPaths[1] ) )
				{
					levelFound = true;
					filter.setLevelName( level );

					// If the level name is also defined on the filter
					// condition, make sure the level names in the filter and
					// the filter condition are the same.
					CrosstabFilterCondition filterCondition = filter.getCondition( );
					// The condition key is renamed only if it used the same short name, so filter
					// and key keep naming the same level.
					if ( filterCondition != null
							&& filterCondition.getKey( ) != null
							&& levelPathName.equals( filterCondition.getKey( )
									.getLevelName( ) ) )
					{
						filterCondition.getKey( ).setLevelName( level );
					}

					break;
				}
			}
		}

		if ( levelFound )
		{
			String[] paths = CubeUtil.splitLevelName( filter.getLevelName( ) );
			String dimensionName = paths[0];
			String levelName = paths[1];
			LevelHandle levelHandle = getCube( ).findLevel( dimensionName, levelName );
			if ( levelHandle == null )
			{
				return;
			}
			String dateTimeLevelType = levelHandle.getDateTimeLevelType( );

			// Parse the date values according to the date time level type
			if ( dateTimeLevelType != null
					&& dateTimeLevelType.trim( ).length( ) > 0
					&& filter.getCondition( ) != null )
			{
				DAFilterHelper.parseDateTimeLevelTypeValues( filter.getCondition( ).getValue( ),
						dateTimeLevelType );
			}

			applyFilter( filter, null, false );
		}
	}

	/**
	 * Apply a filter.
	 * 
	 * @param filter
	 * @throws DAExecutionException
	 */
	public void applyFilter( CrosstabFilter filter ) throws DAExecutionException
	{
		applyFilter( filter, false );
	}
	
	/**
	 * Apply a filter.
	 * 
	 * @param filter
	 * @param dropOldCompatibleFilters
	 *            Control whether drop the old complex values compatible with the
	 *            new value. only take effect when it's necessary
	 * @throws DAExecutionException
	 */
	public void applyFilter( CrosstabFilter filter, boolean dropOldCompatibleFilters )
			throws DAExecutionException
	{
		if ( filter.getCondition( ) != null
				&& filter.getCondition( ).getKey( ) != null )
		{
			String levelName = filter.getCondition( ).getKey( ).getLevelName( );
			// A level that is not shown in the crosstab cannot carry a level filter. The request's
			// type is changed to slicer, and the filter goes on the crosstab.
			if ( levelName != null && getLevelView( levelName ) == null )
			{
				// Will be handled as a slicer filter
				filter.setType( "slicer" ); //$NON-NLS-1$
			}
		}

		if ( "slicer".equalsIgnoreCase( filter.getType( ) ) ) //$NON-NLS-1$
		{
			// Apply slicer filter
			applySlicerFilter( filter, null );
		}
		else
		{
			// Apply simple filter
			applyFilter( filter, null, true, dropOldCompatibleFilters );
		}
	}
	
	/**
	 * Apply the compare condition
	 * 
	 * @param compare
	 * @throws DAExecutionException
	 */
	public void applyCompare( CrosstabComparison compare )
			throws DAExecutionException
	{
		if ( compare.getLevelName( ) == null )
			throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_ISNULL,
					new Object[]{
						compare.getLevelName( )
					} );
		IDALevelView lv = daCrosstab.getRequiredLevelView( compare.getLevelName( ) );
		if ( lv == null )
			throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_INVALID,
					new Object[]{
						compare.getLevelName( )
					} );
		daCrosstab.addComparison( lv, compare );
		daCrosstab.verifyColumnBindings( );
	}
	
	/**
	 * Remove the compare condition
	 * 
	 * @param compare
	 * @throws DAExecutionException
	 */
	public void removeCompare( CrosstabComparison compare )
			throws DAExecutionException
	{
		if ( compare.getLevelName( ) == null )
			throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_ISNULL,
					new Object[]{
						compare.getLevelName( )
					} );
		IDALevelView lv = daCrosstab.getRequiredLevelView( compare.getLevelName( ) );
		if ( lv == null )
			throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_INVALID,
					new Object[]{
						compare.getLevelName( )
					} );
		// The comparison is removed for the whole axis of the given level.
		daCrosstab.removeCompare( lv.getAxisType( ) );
		daCrosstab.verifyColumnBindings( );
	}
	
	/**
	 * Add or update a slicer filter on the crosstab.
	 * 
	 * @param filter
	 *            . The slicer filter.
	 * @param filterExpressionProperty
	 * @throws DAExecutionException
	 */
	public void applySlicerFilter( CrosstabFilter filter,
			String filterExpressionProperty ) throws DAExecutionException
	{
		// The context locale, when there is one, replaces the JVM default. Values from the client
		// are then converted from it to the default locale.
		Locale locale = ULocale.getDefault( ).toLocale( );
		String dataType = "string"; //$NON-NLS-1$
		IDAContext daContext = DAThreadLocal.getContext( );
		if ( daContext != null )
		{
			locale = daContext.getLocale( );
		}

		CrosstabFilterCondition condition = filter.getCondition( );
		CrosstabFilterConditionValue cfcv = condition.getKey( );

		// Convert default locale value in crosstab
		CrosstabMemberValue cmv = cfcv.getLevelValue( );
		DAFilterHelper.convertDefaultLocaleValues( cmv, daCrosstab, locale );

		Expression value0 = null;

		String measureName = cfcv.getMeasureName( );
		if ( measureName != null )
		{
			// Check measure name
			MeasureHandle measureHandle = daCrosstab.getCube( )
					.findMeasure( measureName );
			if ( measureHandle == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_MEASURE_NAME_INVALID,
						new Object[]{
							measureName
						} );
			}

			String jsMeasureExp = ExpressionUtil.createJSMeasureExpression( measureName );
			dataType = DAFilterHelper.getMeasureDataType( daCrosstab,
					measureName );
			value0 = new Expression( jsMeasureExp, "javascript" ); //$NON-NLS-1$
		}
		else
		{
			String levelName = cfcv.getLevelName( );
			String[] paths = CubeUtil.splitLevelName( levelName );
			String attributeName = cfcv.getLevelAttributeName( );

			LevelHandle levelHandle = daCrosstab.getCube( )
					.findLevel( paths[0], paths[1] );
			// Not found the level
			if ( levelHandle == null )
			{
				throw new DAExecutionException( IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_INVALID,
						new Object[]{
							levelName
						} );
			}

			String jsDimExp = null;
			// A linked data model filters on the dimension name as a data set column. The
			// attribute name is not used in that case.
			if ( daCrosstab.isLinkedDataModel( ) )
			{
				jsDimExp = ExpressionUtil.createDataSetRowExpression( paths[0] );
				dataType = levelHandle.getDataType( );

			}
			else if ( attributeName != null )
			{
				// Not a display expression, check the attribute name;
				if ( !"DisplayName".equals( attributeName ) ) //$NON-NLS-1$
				{
					// Check its a valid level attribute
					boolean found = false;
					for ( Iterator<LevelAttributeHandle> itr = levelHandle.attributesIterator( ); itr.hasNext( ); )
					{
						LevelAttributeHandle attrHandle = itr.next( );
						if ( attributeName.equals( attrHandle.getName( ) ) )
						{
							found = true;
							// Latter use
							dataType = attrHandle.getDataType( );
							break;
						}
					}
					if ( !found )
					{
						throw new DAExecutionException( IDAConstants.EXCEPTION_LEVEL_ATTRIBUTE_NAME_INVALID,
								new Object[]{
									attributeName
								} );
					}
				}

				jsDimExp = ExpressionUtil.createJSDimensionExpression( paths[0],
						paths[1],
						attributeName );
			}
			else
			{
				jsDimExp = ExpressionUtil.createJSDimensionExpression( paths[0],
						paths[1] );
				dataType = levelHandle.getDataType( );
			}

			value0 = new Expression( jsDimExp, "javascript" ); //$NON-NLS-1$
		}

		String operator = condition.getOperator( );
		// Convert dateTime to dateTime(TO_DATE) operator.
		if ( DAFilterHelper.isDateTimeToDateOperator( operator ) )
		{
			dataType = "date"; //$NON-NLS-1$
		}

		// Convert the value into default locale.
		String[] values = condition.getValue( );
		String[] defaultLocaleValues = DAFilterHelper.getDefaultLocaleValues( values,
				dataType,
				null,
				locale );

		Expression[] value1 = null;

		if ( defaultLocaleValues != null )
		{
			value1 = new Expression[defaultLocaleValues.length];
			int i = 0;
			for ( String value : defaultLocaleValues )
			{
				Expression exp = null;
				// Null entries stay null in value1, so operands keep their positions.
				if ( value != null )
				{
					exp = new Expression( value, "constant" ); //$NON-NLS-1$
				}
				value1[i++] = exp;
			}
		}

		DAFilterCondition daCondition = new DAFilterCondition( value0,
				condition.getOperator( ),
				value1,
				null,
				condition.getUpdateAggregation( ) );
		daCondition.setFilterTarget( filterExpressionProperty );
		daCondition.setDAFilter( true );
		daCondition.setType( "slicer" ); //$NON-NLS-1$

		String filterId = filter.getId( );
		FilterConditionElementHandle filterHandle = null;

		if ( filterId != null )
		{
			filterHandle = DAFilterHelper.getFilterConditionElementHandle( daCrosstab,
					filterId );
		}

		// A filter id that resolves updates that slicer; a missing or unknown id creates a new
		// one.
		if ( filterHandle != null )
		{
			// Update the existing filter.
			DAFilterHelper.applyFilterOperatorAndValue( filterHandle,
					daCondition,
					daCrosstab );
		}
		else
		{
			// Create a new filter.
			DAFilterHelper.createFilter( daCrosstab, daCondition );
		}
	}
	
	/**
	 * Applies a filter on a cell or a level.
	 * 
	 * @param filter
	 *            . Filter to be applied. A filter contains attributes for
	 *            indicating an cell or a level, attributes for indicating what
	 *            data cell target of this filter, and the filter condition.
	 * @param filterExpressionProperty
	 *            . The filter target set on the filter condition; null for a
	 *            crosstab filter.
	 * @param isDAFilter
	 *            indicates whether it is a filter created by DA
	 * @throws DAExecutionException
	 */
	public void applyFilter( CrosstabFilter filter,
			String filterExpressionProperty, boolean isDAFilter )
			throws DAExecutionException
	{
		applyFilter( filter, filterExpressionProperty, isDAFilter, false );
	}
	
	/**
	 * Applies a filter on a cell or a level.
	 * 
	 * If the values of an advanced filter refer to other cells (complex
	 * values), the filter handle is flagged with the user property
	 * __DA_IS_FILTER_WITH_COMPLEX_VALUE, and the level binding info of each
	 * value is saved as JSON in a user property of the filter handle.
	 * 
	 * Every filter value is represented in a JS statement:
	 *  [levelName] == [levelValue]
	 *  e.g. [o/o_date/month] == 1
	 * 
	 * @param filter
	 *            . Filter to be applied. A filter contains attributes for
	 *            indicating an cell or a level, attributes for indicating what
	 *            data cell target of this filter, and the filter condition.
	 * @param filterExpressionProperty
	 *            . The filter target set on the filter condition; null for a
	 *            crosstab filter.
	 * @param isDAFilter
	 *            indicates whether it is a filter created by DA
	 * @param dropOldCompatibleFilters
	 *            Control whether drop the old complex values compatible with
	 *            the new value
	 * @throws DAExecutionException
	 */
	private void applyFilter( CrosstabFilter filter,
			String filterExpressionProperty, boolean isDAFilter,
			boolean dropOldCompatibleFilters ) throws DAExecutionException
	{
		String filterId = filter.getId( );
		FilterConditionElementHandle filterHandle = null;
		boolean isNoneOperator = false;

		IDACube cube = daCrosstab.getCube( );
		Locale locale = ULocale.getDefault( ).toLocale( );
		String dataType = "string"; //$NON-NLS-1$
		IDAContext daContext = DAThreadLocal.getContext( );
		if ( daContext != null )
		{
			locale = daContext.getLocale( );
		}

		if ( filterId != null )
		{
			// "-1" means there is no stored filter to edit, so no handle is looked up.
			if ( filterId.equals( NOT_AVAILABLE_FILTER_ID ) )
			{
				isNoneOperator = true;
			}
			else
			{
				String levelName = filter.getLevelName( );
				IDAFilterOwner filterOwner = null;
				if ( levelName != null )
				{
					// The owner is looked up by level name first. The measure name is used only
					// when no level name is given; with neither, filterHandle stays null and a new
					// filter is created.
					filterOwner = daCrosstab.getRequiredLevelView( levelName );
				}
				else
				{
					String measureName = filter.getMeasureName( );
					if ( measureName != null )
					{
						filterOwner = daCrosstab.getRequiredMeasureView( measureName );
					}
				}

				if ( filterOwner != null )
				{
					filterHandle = DAFilterHelper.getFilterConditionElementHandle( filterOwner,
							filterId );
				}
			}
		}
		CrosstabFilterCondition condition = filter.getCondition( );
		CrosstabFilterConditionValue cfcv = condition.getKey( );
		CrosstabMemberValue cmv = cfcv.getLevelValue( );

		// Drop all nested condition
		if ( cmv != null && dropOldCompatibleFilters )
		{
			// With dropOldCompatibleFilters set, a missing, unparsable or unknown cell id makes
			// the whole call return here, so no filter is applied at all.
			String cellId = cfcv.getCellId( );
			if ( cellId == null )
			{
				return;
			}

			InstanceID iid = InstanceID.parse( cellId );
			if ( iid == null )
			{
				return;
			}
			IDACrosstabCell cell = getCrosstabCell( iid.getComponentID( ) );
			if ( cell == null )
			{
				return;
			}

			IDAMeasureView measureView = (IDAMeasureView) cell.getContainer( );
			String dataItemColumnName = null;
			if ( measureView.getCell( ) != null
					&& measureView.getCell( ).getDataItem( ) != null )
			{
				dataItemColumnName = DAExpressionUtil.quoteString( measureView.getCell( )
						.getDataItem( )
						.getResultSetColumn( ) );
			}

			// Old complex filters count as compatible when their deepest member level is the
			// innermost level of the axis opposite to the clicked member's axis.
			final String innerLevelName = daCrosstab.getInnerMostLevelName( CrosstabUtil.getOppositeAxisType( cfcv.getAxisType( ) ) );
			@SuppressWarnings( "unchecked" )
			List<FilterConditionElementHandle> filterConditionHandles = DAFilterHelper.getFilterConditionElementHandleList( measureView,
					new GetComplexValueFilterSelector( innerLevelName ) );

			if ( filterConditionHandles.size( ) > 0 )
			{
				for ( FilterConditionElementHandle fc : filterConditionHandles )
				{
					String existingDataItemColumnName = DAExpressionUtil.expression2BindingName( fc.getExpr( ) );
					try
					{
						// Only filters whose expression refers to this cell's own data item
						// binding are dropped; complex filters on other columns of the same
						// measure stay.
						if ( dataItemColumnName != null
								&& dataItemColumnName.equals( existingDataItemColumnName ) )
						{
							fc.drop( );
						}

					}
					catch ( SemanticException ex )
					{
						throw new DAExecutionException( ex );
					}
				}

			}
			else
			{
				final IDALevelView filterOwner = ( (IDAAggregationCell) cell ).getLevelView( cfcv.getAxisType( ) );
				// If the measure has no such filter, the level view on the member's axis is
				// searched. This subclass replaces match entirely, so here the complex-value flag
				// is not checked. A filter matches when any binding in its expression aggregates
				// on the innermost level.
				filterConditionHandles = DAFilterHelper.getFilterConditionElementHandleList( filterOwner,
						new GetComplexValueFilterSelector( innerLevelName ) {

							public boolean match(
									FilterConditionElementHandle filterHandle )
									throws DAExecutionException
							{
								ExpressionHandle expression = filterHandle.getExpressionProperty( "expr" ); //$NON-NLS-1$
								Set<String> bindingNames = DAExpressionUtil.getColumnBindingNames( expression );
								for ( String bindingName : bindingNames )
								{

									IDAColumnBinding column = filterOwner.getColumnBinding( bindingName );
									if ( column != null )
									{

										String aggregateOn = column.getAggregateOn( );
										if ( innerLevelName.equals( aggregateOn ) )
										{
											return true;
										}
									}
								}
								return false;
							}

						} );
				for ( FilterConditionElementHandle fc : filterConditionHandles )
				{
					String existingDataItemColumnName = DAExpressionUtil.expression2BindingName( fc.getExpr( ) );
					try
					{
						if ( dataItemColumnName != null
								&& dataItemColumnName.equals( existingDataItemColumnName ) )
						{
							fc.drop( );
						}

					}
					catch ( SemanticException ex )
					{
						throw new DAExecutionException( ex );
					}
				}
			}

		}

		// Convert default locale values in crosstab
		DAFilterHelper.convertDefaultLocaleValues( cmv, daCrosstab, locale );

		// LevelMemberValue is null, the filter is on a cell or a level
		// without member value.
		if ( cmv == null )
		{
			Expression value0 = null;
			IDACrosstabItem target = null;

			String cellId = cfcv.getCellId( );
			if ( cellId != null )
			{
				IDACrosstabCell cell = getCrosstabCell( InstanceID.parse( cellId )
						.getComponentID( ) );
				// A cell-based filter goes on the cell's container, and the operand is the cell's
				// own data expression.
				target = cell.getContainer( );

				IDADataItem dataItem = cell.getDataItem( );
				IDAColumnBinding dataItemBinding = dataItem.getColumnBinding( );
				dataType = dataItemBinding.getDataType( cube );
				String jsExpression = dataItem.getJSDataExpression( );
				value0 = new Expression( jsExpression,
						"javascript" ); //$NON-NLS-1$
			}
			else
			{
				// Apply filter to targets.
				String levelName = cfcv.getLevelName( );

				IDALevelView levelView = daCrosstab.getLevelView( levelName );
				String name = levelName;
				String jsCubeLevelExpr = null;

				// The level is not shown in the crosstab, so the filter goes on the first measure
				// view. Its operand is built straight from the cube level.
				if ( levelView == null )
				{
					target = daCrosstab.getMeasureView( 0 );

					String[] paths = CubeUtil.splitLevelName( levelName );

					jsCubeLevelExpr = DAFilterHelper.createCubeLevelExpression( daCrosstab.getCube( ),
							paths[0],
							paths[1] );
					dataType = DAFilterHelper.getLevelDataType( daCrosstab,
							paths[0],
							paths[1] );
				}
				else
				{
					String[] paths = CubeUtil.splitLevelName( levelName );
					String attributeName = cfcv.getLevelAttributeName( );

					LevelHandle levelHandle = daCrosstab.getCube( )
							.findLevel( paths[0], paths[1] );
					if ( attributeName != null )
					{
						jsCubeLevelExpr = ExpressionUtil.createJSDimensionExpression( paths[0],
								paths[1],
								attributeName );
						for ( Iterator<LevelAttributeHandle> iterator = levelHandle.attributesIterator( ); iterator.hasNext( ); )
						{
							LevelAttributeHandle attributeHandle = iterator.next( );
							if ( attributeName.equals( attributeHandle.getName( ) ) )
							{
								dataType = attributeHandle.getDataType( );
								break;
							}
						}
						// The binding name gets "/attribute" appended, so an attribute filter gets
						// a binding of its own rather than reusing the level's. dataType stays
						// "string" if the attribute is not found.
						name = name + "/" + attributeName; //$NON-NLS-1$
					}
					else
					{
						jsCubeLevelExpr = DAFilterHelper.createCubeLevelExpression( daCrosstab.getCube( ),
								paths[0],
								paths[1] );
						dataType = levelHandle.getDataType( );
					}

					target = levelView;
				}

				ComputedColumn computedColumn = StructureFactory.createComputedColumn( );
				computedColumn.setName( name );
				computedColumn.setExpression( jsCubeLevelExpr );
				computedColumn.setDataType( dataType );

				// The data[...] reference is built from the returned handle's name, not from name.
				ComputedColumnHandle columnHandle = daCrosstab.addColumnBinding( computedColumn,
						false );

				String jsExpression = ExpressionUtil.createJSDataExpression( columnHandle.getName( ) );
				value0 = new Expression( jsExpression,
						"javascript" ); //$NON-NLS-1$
			}

			String operator = condition.getOperator( );
			// Convert dateTime to dateTime(TO_DATE) operator.
			if ( DAFilterHelper.isDateTimeToDateOperator( operator ) )
			{
				dataType = "date"; //$NON-NLS-1$
			}
			// Topn operators dataType
			if ( DAFilterHelper.isTopBottomOperator( operator ) )
			{
				dataType = "integer"; //$NON-NLS-1$
			}

			// Convert the value into default locale.
			String[] values = condition.getValue( );
			String[] defaultLocaleValues = DAFilterHelper.getDefaultLocaleValues( values,
					dataType,
					null,
					locale );

			Expression[] value1 = null;

			if ( defaultLocaleValues != null )
			{
				value1 = new Expression[defaultLocaleValues.length];
				int i = 0;
				for ( String value : defaultLocaleValues )
				{
					Expression exp = null;
					if ( value != null )
					{
						exp = new Expression( value, "constant" ); //$NON-NLS-1$
					}
					value1[i++] = exp;
				}
			}

			DAFilterCondition daCondition = new DAFilterCondition( value0,
					condition.getOperator( ),
					value1,
					null,
					condition.getUpdateAggregation( ) );
			daCondition.setFilterTarget( filterExpressionProperty );
			daCondition.setDAFilter( isDAFilter );
			// Three outcomes: a known filter id edits that filter, id "-1" goes through
			// DAFilterHelper.applyFilter on the target, and anything else creates a new filter.
			if ( filterHandle != null )
			{
				// Edit existed operator
				DAFilterHelper.applyFilterOperatorAndValue( filterHandle,
						daCondition,
						(IDAFilterOwner) target );
			}
			else if ( isNoneOperator )
			{
				DAFilterHelper.applyFilter( (IDAFilterOwner) target,
						daCondition );
			}
			else
			{
				DAFilterHelper.createFilter( (IDAFilterOwner) target,
						daCondition );
			}
		}
		else
		{
			CrosstabFilterConditionValue[] nestedConditions = condition.getComplexValue( );
			boolean complexValue = nestedConditions != null
					&& nestedConditions.length > 0;

			// Case 1: Filter field pointing to a cell is not compatibile
			if ( filterHandle != null )
			{
				// A stored filter is reused only if its complex-value flag matches the request. A
				// simple filter cannot be edited into a complex one, or the reverse; a mismatched
				// filter is dropped, and filterHandle is set to null so a new one is created
				// below.
				boolean compatible = ( complexValue == filterHandle.getBooleanProperty( "__DA_IS_FILTER_WITH_COMPLEX_VALUE" ) ); //$NON-NLS-1$

				if ( !compatible )
				{
					try
					{
						// Drop filter
						filterHandle.drop( );
						filterHandle = null;
					}
					catch ( SemanticException e )
					{
						throw new DAExecutionException( e );
					}
				}
			}

			// Case 2: a simple filter on the level
			if ( !complexValue )
			{
				// Case 2 assumes the cell id parses and names an aggregation cell. The filter is
				// attached to that cell's level on the axis opposite to the member value.
				IDAAggregationCell aggrCell = getCrosstabAggregationCell( InstanceID.parse( cfcv.getCellId( ) )
						.getComponentID( ) );

				IDALevelView cellLevel = aggrCell.getLevelView( CrosstabModelUtil.getOppositeAxisType( cfcv.getAxisType( ) ) );

				// Apply on level advanced filter.
				IDADataItem dataItem = aggrCell.getDataItem( );
				IDAColumnBinding dataItemBinding = dataItem.getColumnBinding( );
				dataType = dataItemBinding.getDataType( cube );

				// Convert dateTime to dateTime(TO_DATE) operator.
				if ( DAFilterHelper.isDateTimeToDateOperator( condition.getOperator( ) ) )
				{
					dataType = "date"; //$NON-NLS-1$
				}

				// Topn operators dataType
				else if ( DAFilterHelper.isTopBottomOperator( condition.getOperator( ) ) )
				{
					dataType = "integer"; //$NON-NLS-1$
				}
				String dataExpression = dataItem.getJSDataExpression( );

				// Convert the value into default locale.
				String[] values = condition.getValue( );
				String[] defaultLocaleValues = DAFilterHelper.getDefaultLocaleValues( values,
						dataType,
						null,
						locale );

				Expression[] value1 = null;

				if ( defaultLocaleValues != null )
				{
					value1 = new Expression[defaultLocaleValues.length];
					int i = 0;
					for ( String value : defaultLocaleValues )
					{
						Expression exp = null;
						if ( value != null )
						{
							exp = new Expression( value,
									"constant" ); //$NON-NLS-1$
						}
						value1[i++] = exp;
					}
				}

				DAFilterCondition newCondition = new DAFilterCondition( new Expression( dataExpression,
						"javascript" ), //$NON-NLS-1$
						condition.getOperator( ),
						value1,
						new DAMemberValue( cmv, daCrosstab.getCube( ) ),
						condition.getUpdateAggregation( ) );
				newCondition.setFilterTarget( filterExpressionProperty );
				newCondition.setDAFilter( isDAFilter );

				// Create New Simple Level Advanced Filter
				if ( filterHandle == null )
				{
					DAFilterHelper.createFilter( cellLevel, newCondition );
				}
				// Update existing Simple Level Advanced Filter.
				else
				{
					DAFilterHelper.applyFilterOperatorAndValue( filterHandle,
							newCondition,
							null );
				}

			}
			// Case 3: advanced filter on Cell (value could be other fields)
			else
			{
				String cellId = cfcv.getCellId( );

				IDAAggregationCell aggrCell = getCrosstabAggregationCell( InstanceID.parse( cellId )
						.getComponentID( ) );
				IDAMeasureView measure = (IDAMeasureView) aggrCell.getContainer( );
				String measureName = measure.getMeasureName( );

				Map<String, DAFilterConditionValue> vmap = new HashMap<String, DAFilterConditionValue>( );
				Expression[] value1 = new Expression[nestedConditions.length];

				Map<String, IDAAggregationCell> cells = new HashMap<String, IDAAggregationCell>( );
				cells.put( measureName, aggrCell );

				String rowLevelName = aggrCell.getLevelName( 0 );
				String columnLevelName = aggrCell.getLevelName( 1 );

				int index = 0;
				for ( CrosstabFilterConditionValue nested : nestedConditions )
				{
					IDAAggregationCell nestedCell = null;

					// Convert default locale of level values in crosstab.
					CrosstabMemberValue nestcmv = nested.getLevelValue( );
					DAFilterHelper.convertDefaultLocaleValues( nestcmv,
							daCrosstab,
							locale );

					String mn = nested.getMeasureName( );
					// cells caches one aggregation cell per measure name and starts with the
					// filtered cell itself. Each nested measure is resolved at most once per call.
					nestedCell = cells.get( mn );
					if ( nestedCell == null )
					{
						IDAMeasureView nestedMeasure = daCrosstab.getRequiredMeasureView( mn );
						nestedCell = nestedMeasure.getCell( );
						String nestedRowLevelName = nestedCell.getLevelName( 0 );
						String nestedColumnLevelName = nestedCell.getLevelName( 1 );
						// When the nested measure's default cell sits on other row or column
						// levels than the filtered cell, the aggregation cell at the filtered
						// cell's levels is used. Otherwise the compared values would aggregate at
						// a different grain.
						if ( ( rowLevelName == null && nestedRowLevelName != null )
								|| ( rowLevelName != null && !rowLevelName.equals( nestedRowLevelName ) )
								|| ( columnLevelName == null && nestedColumnLevelName != null )
								|| ( columnLevelName != null && !columnLevelName.equals( nestedColumnLevelName ) ) )

						{
							nestedCell = nestedMeasure.getAggregationCell( rowLevelName, columnLevelName );
						}
						cells.put( mn, nestedCell );
					}

					// Each nested value becomes its own new column binding. vmap collects binding
					// name to condition value, so the level context of every operand can be stored
					// on the filter below.
					value1[index++] = getFilterColumnBindingExpression( mn,
							nestedCell,
							nested.getAxisType( ),
							nested.getLevelValue( ),
							vmap,
							cube );
				}

				if ( filterHandle != null )
				{
					// Clear the binding info of the existing values before
					// updating the filter condition.
					for ( Expression value1Exp : filterHandle.getValue1ExpressionList( )
							.getListValue( ) )
					{
						clearFilterComplexValueBindingInfo( filterHandle,
								value1Exp.getStringExpression( ) );
					}

					String value2Expr = filterHandle.getValue2( );

					if ( value2Expr != null )
					{
						clearFilterComplexValueBindingInfo( filterHandle,
								value2Expr );
					}

					// An existing complex filter keeps its original left-hand expression; only the
					// operator, the values and the update-aggregation flag are replaced.
					ExpressionHandle exprHandle = filterHandle.getExpressionProperty( "expr" ); //$NON-NLS-1$
					DAFilterCondition daCondition = new DAFilterCondition( new Expression( exprHandle.getStringExpression( ),
							exprHandle.getType( ) ),
							condition.getOperator( ),
							value1,
							null,
							condition.getUpdateAggregation( ) );
					daCondition.setFilterTarget( filterExpressionProperty );
					daCondition.setDAFilter( isDAFilter );

					DAFilterHelper.applyFilterOperatorAndValue( filterHandle,
							daCondition,
							null );
				}
				else
				{
					Expression value0 = getFilterColumnBindingExpression( measureName,
							aggrCell,
							cfcv.getAxisType( ),
							cmv,
							vmap,
							cube );
					DAFilterCondition daCondition = new DAFilterCondition( value0,
							condition.getOperator( ),
							value1,
							null,
							condition.getUpdateAggregation( ) );
					daCondition.setFilterTarget( filterExpressionProperty );
					daCondition.setDAFilter( isDAFilter );
					filterHandle = DAFilterHelper.createFilter( measure,
							daCondition );

					// The boolean user property marks the filter as complex-valued. Both selectors
					// below and the compatibility check above depend on it.
					UserPropertyDefn flagDefn = new UserPropertyDefn( );
					flagDefn.setName( "__DA_IS_FILTER_WITH_COMPLEX_VALUE" ); //$NON-NLS-1$
					flagDefn.setType( new BooleanPropertyType( ) );

					try
					{
						filterHandle.addUserPropertyDefn( flagDefn );
						filterHandle.setProperty( "__DA_IS_FILTER_WITH_COMPLEX_VALUE", //$NON-NLS-1$
								true );
					}
					catch ( SemanticException e )
					{
						throw new DAExecutionException( e );
					}
				}

				// Save Filter Expression-Level Binding Info into User Property
				// of the new created or updated Filter
				for ( Map.Entry<String, DAFilterConditionValue> entry : vmap.entrySet( ) )
				{
					UserPropertyDefn defn = new UserPropertyDefn( );
					String propName = DAFilterHelper.getBindingInfoPropName( entry.getKey( ) );
					defn.setName( propName );

					try
					{
						filterHandle.addUserPropertyDefn( defn );
						filterHandle.setProperty( propName,
								JSONObject.fromObject( entry.getValue( ) ).toString( ) );
					}
					catch ( SemanticException e )
					{
						throw new DAExecutionException( e );
					}
				}

			}

		}
	}

	private void clearFilterComplexValueBindingInfo(
			FilterConditionElementHandle filterHandle, String expr )
			throws DAExecutionException
	{
		String propName = DAFilterHelper.getFilterConditionValuePropName( expr );
		if ( propName != null )
		{
			try
			{
				filterHandle.clearProperty( propName );
				filterHandle.dropUserPropertyDefn( propName );
			}
			catch ( SemanticException e )
			{
				throw new DAExecutionException( e );
			}
		}
	}
	
	private static class GetComplexValueFilterSelector implements
			DAFilterHelper.FilterSelector
	{

		/**
		 * Full name of the innermost level.
		 */
		private String innerLevelName;

		public GetComplexValueFilterSelector( String innerLevelName )
		{
			this.innerLevelName = innerLevelName;

		}

		public boolean match( FilterConditionElementHandle filterHandle )
				throws DAExecutionException
		{

			if ( !filterHandle.getBooleanProperty( "__DA_IS_FILTER_WITH_COMPLEX_VALUE" ) ) //$NON-NLS-1$
			{
				return false;
			}

			// Walks the member chain to its deepest level. Only a flagged filter whose innermost
			// member level equals innerLevelName matches.
			String expr = filterHandle.getExpr( );
			DAFilterConditionValue cfc = DAFilterHelper.getFilterConditionValue( expr,
					filterHandle );

			String curLevelName = null;
			// find nearest level uri
			for ( DAFilterConditionMemberValue md = cfc.getLevelValue( ); md != null; )
			{
				curLevelName = md.getLevelName( );

				md = md.getMember( );
			}

			if ( innerLevelName.equals( curLevelName ) )
			{
				return true;
			}

			return false;
		}
	}
	
	private static class AdvancedWithComplexValueFilterSelector implements
			DAFilterHelper.FilterSelector
	{

		private DAFilterConditionValue keyConditionValue;

		public AdvancedWithComplexValueFilterSelector(
				DAFilterConditionValue keyConditionValue )
		{
			this.keyConditionValue = keyConditionValue;
		}

		/**
		 * Check if the filterHandle is for complex value
		 * 
		 * @param filterHandle
		 * @throws DAExecutionException
		 */
		public boolean match( FilterConditionElementHandle filterHandle )
				throws DAExecutionException
		{

			// Matches only flagged complex-value filters whose stored key equals
			// keyConditionValue, using DAFilterConditionValue.equals.
			if ( !filterHandle.getBooleanProperty( "__DA_IS_FILTER_WITH_COMPLEX_VALUE" ) ) //$NON-NLS-1$
			{
				return false;
			}
			return DAFilterHelper.getFilterConditionValue( filterHandle.getExpr( ),
					filterHandle ).equals( keyConditionValue );
		}
	}
	
	private Expression getFilterColumnBindingExpression(
			String measureName, IDAAggregationCell aggrCell, int axisType,
			CrosstabMemberValue cmv,
			Map<String, DAFilterConditionValue> expressionLevelMap, IDACube cube ) throws DAExecutionException
	{
		StringBuilder expr = new StringBuilder( );

		CrosstabMemberValue mcmv = cmv;
		CrosstabMemberValue pmcmv = null;

		for ( ; mcmv != null; )
		{
			String dimName, levelName;
			String[] updimLevel = CubeUtil.splitLevelName( mcmv.getLevelName( ) );

			dimName = updimLevel[0];
			levelName = updimLevel[1];

			expr.append( DAFilterHelper.createCubeLevelExpression( cube,
					dimName,
					levelName ) );
			expr.append( " == " ) //$NON-NLS-1$
					.append( JavascriptEvalUtil.transformToJsExpression( mcmv.getValue( ) ) )
					.append( " && " ); //$NON-NLS-1$

			pmcmv = mcmv;
			if ( pmcmv.getMembers( ) == null
					|| pmcmv.getMembers( ).getMember( ).length <= 0 )
			{
				mcmv = null;
			}
			else
			{
				mcmv = pmcmv.getMembers( ).getMember( )[0];
			}
		}

		// Create a binding aggregated on the level of the opposite axis
		IDAColumnBinding columnBinding = aggrCell.getColumnBinding( );
		// A measure cell with no binding cannot be turned into a filter operand, so this raises
		// DAWarning 110 instead of creating an empty binding.
		if ( columnBinding == null )
		{
			throw new DAWarning( IDAConstants.EXCEPTION_INVALID_FILTER_DATA_BINDING,
					null );
		}
		ExpressionHandle expression = columnBinding.getExpression( );
		String aggregateOn = aggrCell.getLevelName( CrosstabModelUtil.getOppositeAxisType( axisType ) );
		// The new binding copies the cell binding's expression, data type and aggregate function,
		// but aggregates only on the opposite axis level and carries the member clauses as its
		// filter. Its returned name becomes the key in expressionLevelMap and the data[...]
		// reference returned to the caller.
		String bindingName = daCrosstab.addColumnBinding( columnBinding.getName( ),
				columnBinding.getDisplayName( ),
				columnBinding.getDataType( cube ),
				expression.getStringExpression( ),
				expression.getType( ),
				columnBinding.getAggregateFunction( ),
				new String[]{
					aggregateOn},
				expr.substring( 0, expr.length( ) - 4 ),
				false ).getName( );

		expressionLevelMap.put( bindingName,
				new DAFilterConditionValue( measureName,
						aggregateOn,
						axisType,
						new DAFilterConditionMemberValue( cmv ) ) );

		return new Expression(
				ExpressionUtil.createJSDataExpression( bindingName ),
				"javascript" ); //$NON-NLS-1$
	}

	/**
	 * Returns crosstab BoundDataColumn list.
	 * 
	 * @return result . A List object.
	 * @throws DAExecutionException
	 */
	public BoundDataColumnList getBoundDataColumns( )
			throws DAExecutionException
	{
		return daCrosstab.getBoundDataColumns( );
	}

	/**
	 * Get grand total cell for the specified axis type.
	 * 
	 * @param axisType
	 *            The type of axis. 0: ROW. 1: COLUMN.
	 * @return The grand total cell on the specified axis.
	 * @throws DAExecutionException
	 */
	public List<? extends IDAAggregationCell> getGrandTotalAggregationCells(
			int axisType ) throws DAExecutionException
	{
		return daCrosstab.getGrandTotalCells( axisType );
	}
	
	/**
	 * Return the IDALevelView according to the given
	 * axisType and index.
	 * @param axisType
	 * axisType
	 * @param index
	 * The member index on the given axisType.
	 * @return
	 * @throws DAExecutionException
	 */
	public IDALevelView getLevelView( int axisType,
			int index )  throws DAExecutionException
	{
		return daCrosstab.getLevelView( axisType, index );
	}

	/**
	 * Get IDALevelView with the specified level name.
	 * 
	 * @param name
	 *            The level name.
	 * @return The IDALevelView.
	 * @throws DAExecutionException
	 */
	public IDALevelView getLevelView( String name ) throws DAExecutionException
	{
		return daCrosstab.getLevelView( name );
	}

	/**
	 * Get the axis type, i.e. the row axis or column axis, according to the
	 * given level name.
	 * 
	 * @param name
	 *            Level name.
	 * @return row axis or column axis.
	 */
	public int getAxisType( String name )
	{
		return daCrosstab.getAxisType( name );
	}

	/**
	 * 
	 * @param id
	 * @return Get the CrosstabCell according to the given component's id.
	 * @throws DAExecutionException 
	 */
	public IDACrosstabCell getCrosstabCell( long id ) throws DAExecutionException
	{
		return DACrosstabModelFactory.getCrosstabCell( this.design, id );
	}
	
	/**
	 * @param axisType
	 * @return grand total header cell.
	 */
	public IDACrosstabCell getGrandTotalHeaderCell( int axisType )
	{
		return daCrosstab.getGrandTotalHeaderCell( axisType );
	}

	/**
	 * Modify current crosstab. If current cube name is not equal the new one,
	 * recreate an crosstab.
	 * 
	 * @param crosstab
	 *            . The crosstab information.
	 * @param useDefaultMetadata
	 * 					Indicate whether to use default actions from the specified cube. 
	 * @return
	 * @throws DAExecutionException
	 */
	public ExtendedItemHandle modifyCrosstab(	Crosstab crosstab,
			boolean useDefaultMetadata ) throws DAExecutionException
	{
		// Without a crosstab or cube name nothing is changed. The return value is non-null only
		// when the crosstab is recreated for a different cube.
		if ( crosstab == null || crosstab.getCubeName( ) == null )
		{
			return null;
		}

		ExtendedItemHandle handle = null;

		String currentCubeName = null;
		String newCubeName = crosstab.getCubeName( );
		if ( this.daCrosstab.getCube( ) != null )
		{
			currentCubeName = daCrosstab.getCube( ).getName( );
		}

		Map<String, String> rowComparisonDetails = getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE );
		Map<String, String> colComparisonDetails = getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE );
		// Cube changed, recreate the crosstab
		if ( !newCubeName.equals( currentCubeName ) )
		{
			DesignElementHandle parent = crosstabElementHandle.getContainer( );
			int slotID = parent.findContentSlot( crosstabElementHandle );
			int index = crosstabElementHandle.getIndex( );

			try
			{
				Module module = design.getModule( );
				
				long oldId = crosstabElementHandle.getID( );
				String name = crosstabElementHandle.getName( );
				
				// Whether refer to template parameter definition.
				DesignElement elementCopy = null;
				// The template parameter definition is copied before dropAndClear. It is added
				// back and referenced from the new element further down.
				String refName = crosstabElementHandle.getStringProperty( "refTemplateParameter" ); //$NON-NLS-1$
				if ( refName != null )
				{
					TemplateParameterDefinition definition = module.findTemplateParameterDefinition( refName );

					if ( definition != null )
					{
						elementCopy = ModelUtil.getCopy( definition );
					}
				}

				crosstabElementHandle.dropAndClear( );

				// Live data model implemention.
				CubeHandle cube = this.design.findCube( newCubeName );
				// A name that is not a cube may be a linked data model. That model is wrapped in a
				// linked cube handle and the crosstab is bound to the model rather than to a cube.
				if ( cube == null )
				{
					LinkedDataModelHandle linkedDataModel = this.design.findDataSet( newCubeName ) == null ? null : new LinkedDataModelHandle( this.design.findDataSet( newCubeName ) );
					if ( linkedDataModel != null )
					{
						try
						{
							cube = LinkedDataModelCubeHandle.newLinkedDataModelCubeHandle( this.design.getElementFactory( ),
									linkedDataModel );
						}
						catch ( SemanticException e )
						{
							throw new DAExecutionException( e );
						}
					}
				}

				if ( cube != null )
				{
					// For Live data model.
					if ( cube instanceof LinkedDataModelCubeHandle )
					{
						handle = CrosstabExtendedItemFactory.createCrosstabReportItem( this.design.getModuleHandle( ),
								null,
								"" ); //$NON-NLS-1$
						LinkedDataModelHandle.setLinkedDataModel( (ReportItemHandle) handle, ( (LinkedDataModelCubeHandle) cube ).getLinkedDataModel( ) );
					}
					// For cube.
					else
					{
						handle = CrosstabExtendedItemFactory.createCrosstabReportItem( this.design.getModuleHandle( ),
								cube,
								"" ); //$NON-NLS-1$
					}
					
					handle.getElement( ).setID( oldId );
					handle.getElement( ).setName( name );
					
					parent.addElement( handle, slotID, index );
					
					// recreate new ContentCommand and TemplateParameter
					if ( elementCopy != null )
					{
						// Slot 8 holds the template parameter definitions
						ContentCommand templateCommand = new ContentCommand( module,
								new ContainerContext( module,
										IReportDesignModel.TEMPLATE_PARAMETER_DEFINITION_SLOT ) );
						
						templateCommand.add( elementCopy );
						
						handle.setStringProperty( "refTemplateParameter", refName ); //$NON-NLS-1$
					}
				}
				else
				{
					// Returns null when neither a cube nor a linked data model has the new name.
					return null;
				}
				
				// init rebuilds the crosstab model around the new element handle, so daCrosstab
				// below refers to the new crosstab.
				init( handle );
			}
			catch ( SemanticException e )
			{
				throw new DAExecutionException( e );
			}
		}
		else
		{
			DAReportHelper.removeCrosstabHiddenTexts( this );
			// Default hyperlinks are copied or cleared only when the setting actually changes.
			if( daCrosstab.isUseDefaultHyperlink() != useDefaultMetadata )
			{
				verifyDefaultHyperlink( useDefaultMetadata );
			}

		}

		// A crosstab with no theme gets the default crosstab theme.
		if( !daCrosstab.hasTheme() )
		{
			daCrosstab.applyDefaultTheme( DEFAULT_CROSSTAB_THEME );
		}
		daCrosstab.setUseDefaultHyperlink( useDefaultMetadata );

		// "none" removes every grand total on that axis before the dimensions are rebuilt.
		if ( "none".equals( crosstab.getRowGrandTotalCellIid( ) ) ) //$NON-NLS-1$
		{
			daCrosstab.removeAllGrandTotals( ICrosstabConstants.ROW_AXIS_TYPE );
		}
		if ( "none".equals( crosstab.getColumnGrandTotalCellIid( ) ) ) //$NON-NLS-1$
		{
			daCrosstab.removeAllGrandTotals( ICrosstabConstants.COLUMN_AXIS_TYPE );
		}

		List<String> dimensionNames = new ArrayList<String>( );
		CrosstabViewHandle rowViewHandle = daCrosstab.getOrAddCrosstabView( ICrosstabConstants.ROW_AXIS_TYPE );
		CrosstabViewHandle colViewHandle = daCrosstab.getOrAddCrosstabView( ICrosstabConstants.COLUMN_AXIS_TYPE );

		// Level view checks are off while dimensions and measures are rebuilt in a batch. The
		// end of the method turns them on again.
		daCrosstab.setNeedCheckLevelView( false );

		List outerLevelViewNames = new ArrayList( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		modifyDimensions( rowViewHandle, crosstab.getRows( ), dimensionNames );
		modifyDimensions( colViewHandle, crosstab.getColumns( ), dimensionNames );
		// Dimensions and measures the client did not send are removed. The two name lists collect
		// everything that was kept or added.
		daCrosstab.removeExcludedDimensions( dimensionNames );

		// Set measures
		List<String> measureNames = new ArrayList<String>( );
		modifyMeasures( crosstab.getMeasures( ), measureNames );
		daCrosstab.removeExcludedMeasures( measureNames, false );
		int measureCount = daCrosstab.getMeasureCount( );

		// Set grand totals
		if ( measureCount > 0 && rowComparisonDetails == null && colComparisonDetails == null)
		{
			List<Integer> measureIndexes = new ArrayList<Integer>( );
			List<String> aggregateFunctions = new ArrayList<String>( );
			for ( int i = 0; i < measureCount; i++ )
			{
				measureIndexes.add( i );
				aggregateFunctions.add( daCrosstab.getMeasureView( i )
						.getCell( )
						.getColumnBinding( )
						.getAggregateFunction( ) );
			}
			if ( "all".equals( crosstab.getRowGrandTotalCellIid( ) ) && daCrosstab.getComparisonDetails( ICrosstabConstants.ROW_AXIS_TYPE ) == null) //$NON-NLS-1$
			{
				daCrosstab.addGrandTotal( ICrosstabConstants.ROW_AXIS_TYPE,
						measureIndexes,
						aggregateFunctions );
			}
			if ( "all".equals( crosstab.getColumnGrandTotalCellIid( ) ) && daCrosstab.getComparisonDetails( ICrosstabConstants.COLUMN_AXIS_TYPE ) == null ) //$NON-NLS-1$
			{
				daCrosstab.addGrandTotal( ICrosstabConstants.COLUMN_AXIS_TYPE,
						measureIndexes,
						aggregateFunctions );
			}
		}

		// Set sub totals
		CrosstabSubTotalsState rowSubTotalsState = crosstab.getRowSubTotals( );
		if ( rowSubTotalsState != null && rowComparisonDetails == null && colComparisonDetails == null)
		{
			if ( rowSubTotalsState.equals( CrosstabSubTotalsState.all ) )
			{
				daCrosstab.addAllSubTotals( ICrosstabConstants.ROW_AXIS_TYPE );
			}
			else if ( rowSubTotalsState.equals( CrosstabSubTotalsState.none ) )
			{
				daCrosstab.removeAllSubTotals( ICrosstabConstants.ROW_AXIS_TYPE );
			}
		}
		CrosstabSubTotalsState colsubTotalsState = crosstab.getColumnSubTotals( );
		if ( colsubTotalsState != null && rowComparisonDetails == null && colComparisonDetails == null )
		{
			if ( colsubTotalsState.equals( CrosstabSubTotalsState.all ) )
			{
				daCrosstab.addAllSubTotals( ICrosstabConstants.COLUMN_AXIS_TYPE );
			}
			else if ( colsubTotalsState.equals( CrosstabSubTotalsState.none ) )
			{
				daCrosstab.removeAllSubTotals( ICrosstabConstants.COLUMN_AXIS_TYPE );
			}
		}
		if ( rowComparisonDetails != null )
		{

			// A comparison is dropped when there are no measures, no dimensions on its axis, or
			// its compared level is no longer on that axis.
			if ( measureCount == 0
					|| crosstab.getRows( ).getDimensionView( ) == null )
			{
				daCrosstab.removeCompare( ICrosstabConstants.ROW_AXIS_TYPE );
			}
			else
			{

				String levelName = rowComparisonDetails.get( "levelName" ); //$NON-NLS-1$
				if ( !daCrosstab.getAllFullLevelNames( ICrosstabConstants.ROW_AXIS_TYPE )
						.contains( levelName ) )
				{

					getCrosstab( ).removeCompare( ICrosstabConstants.ROW_AXIS_TYPE );
				}
				else
				{

					getCrosstab( ).addComparisonWithExpression( ICrosstabConstants.ROW_AXIS_TYPE,
							rowComparisonDetails );
				}
			}

		}
		if ( colComparisonDetails != null )
		{

			if ( measureCount == 0
					|| crosstab.getColumns( ).getDimensionView( ) == null )
			{
				daCrosstab.removeCompare( ICrosstabConstants.COLUMN_AXIS_TYPE );
			}
			else
			{

				String levelName = colComparisonDetails.get( "levelName" ); //$NON-NLS-1$
				if ( !daCrosstab.getAllFullLevelNames( ICrosstabConstants.COLUMN_AXIS_TYPE )
						.contains( levelName ) )
				{

					daCrosstab.removeCompare( ICrosstabConstants.COLUMN_AXIS_TYPE );
				}
				else
				{

					getCrosstab( ).addComparisonWithExpression( ICrosstabConstants.COLUMN_AXIS_TYPE,
							colComparisonDetails );
				}
			}
		}
		
		applyPageBreak( crosstab );

		daCrosstab.verify( );
		outerLevelViewNames.add( DACrosstabUtil.getOuterLevelViewNames( daCrosstab ) );
		DAThreadLocal.setOuterLevelViewNames( outerLevelViewNames );
		syncChartView( );
		daCrosstab.verifySorts( );
		daCrosstab.verifyColumnBindings( );
		daCrosstab.setNeedCheckLevelView( true );

		return handle;
	}

	private void verifyDefaultHyperlink( boolean useDefaultMetadata )
			throws DAExecutionException
	{
		IDACube cube = daCrosstab.getCube( );

		for ( LevelHandle levelHandle : cube.getLevelHandles( ) )
		{
			if ( levelHandle.getActionHandle( ) == null )
			{
				continue;
			}

			IDALevelView levelView = daCrosstab.getLevelView( levelHandle.getFullName( ) );

			if ( levelView == null )
			{
				continue;
			}

			IDADataItem dataItem = levelView.getCell( ).getDataItem( );
			if ( dataItem == null )
			{
				continue;
			}

			if ( useDefaultMetadata )
			{
				dataItem.copyAction( levelHandle.getActionHandle( ) );
			}
			else
			{
				dataItem.clearDefaultAction( );
			}
		}

		for ( MeasureHandle measureHandle : cube.getMeasureHandles( ) )
		{
			if ( measureHandle.getActionHandle( ) == null )
			{
				continue;
			}

			IDAMeasureView measureView = daCrosstab.getMeasureView( measureHandle.getName( ) );

			if ( measureView == null )
			{
				continue;
			}

			IDADataItem dataItem = measureView.getCell( ).getDataItem( );
			if ( dataItem == null )
			{
				continue;
			}

			if ( useDefaultMetadata )
			{
				dataItem.copyAction( measureHandle.getActionHandle( ) );
			}
			else
			{
				dataItem.clearDefaultAction( );
			}
		}
	}

	private void modifyDimensions( CrosstabViewHandle viewHandle,
			DimensionViewList dimensions, List<String> dimensionNames ) throws DAExecutionException
	{
		if ( dimensions == null || dimensions.getDimensionView( ) == null )
		{
			return;
		}

		DimensionView[] dimensionViewList = dimensions.getDimensionView( );
		for ( int index = 0; index < dimensionViewList.length; index++ )
		{
			DimensionViewHandle dimensionViewHandle = daCrosstab.addDimension( dimensionViewList[index],
					true );

			if ( dimensionViewHandle != null )
			{
				dimensionNames.add( dimensionViewList[index].getDimension( ) );
			}
		}
	}

	private void modifyMeasures( MeasureViewList measures,
			List<String> measureNames ) throws DAExecutionException
	{
		if ( measures == null || measures.getMeasureView( ) == null )
		{
			return;
		}

		if ( isLinkedDataModel( ) )
		{
			modifyLinkedDatasetMeasures( measures, measureNames );
		}
		else
		{
			modifyCubeMeasures( measures, measureNames );
		}
	}

	private void modifyCubeMeasures( MeasureViewList measures,
			List<String> measureNames ) throws DAExecutionException
	{
		// Cube
		MeasureView[] measureViewList = measures.getMeasureView( );
		for ( int index = 0; index < measureViewList.length; index++ )
		{
			int position = measureViewList[index].getIndex( );
			MeasureViewHandle measureViewHandle = daCrosstab.addMeasure( measureViewList[index] );

			if ( measureViewHandle != null )
			{
				measureNames.add( measureViewList[index].getMeasureName( ) );
				int realIndex = measureViewHandle.getIndex( );
				// The measure is moved to the requested position only when both positions are
				// valid and differ.
				if ( position != realIndex && position >= 0 && realIndex >= 0 )
				{
					daCrosstab.reorderMeasure( realIndex, position );
				}
			}
		}
	}

	private void modifyLinkedDatasetMeasures( MeasureViewList measures,
			List<String> measureNames ) throws DAExecutionException
	{
		MeasureView[] measureViewList = measures.getMeasureView( );
		for ( int index = 0; index < measureViewList.length; index++ )
		{
			int position = measureViewList[index].getIndex( );
			MeasureViewHandle measureViewHandle = daCrosstab.getMeasureViewHandle( measureViewList[index].getMeasureName( ) );

			// A measure not yet in the crosstab is added as a computed measure. An existing one
			// only has its aggregation function updated.
			if ( measureViewHandle == null )
			{
				try
				{
					measureViewHandle = daCrosstab.addComputedMeasureN( measureViewList[index],
							true );
				}
				catch ( BirtExpressionParseException e )
				{
					throw new DAExecutionException( e );
				}
			}
			else
			{
				// Update aggregation
				CrosstabAggregation aggregation = measureViewList[index].getAggregation( );
				if ( aggregation != null )
				{
					String aggregateFunction = aggregation.getFunction( );
					if ( aggregateFunction != null )
					{
						DAMeasureView daMeasure = new DAMeasureView( getReportDesignHandle( ),
								measureViewHandle );
						DAColumnBinding dcb = daMeasure.getCell( )
								.getColumnBinding( );
						dcb.setAggregateFunction( aggregateFunction );

						// The data type follows the referenced field in the linked data model. It
						// is then overridden below for counting functions.
						String refField = daMeasure.getRefMeasureName( );
						if ( refField != null )
						{
							IDACube cube = daCrosstab.getCube( );
							if ( cube != null && cube.isLinkedDataModel( ) )
							{
								String datatype = cube.getLinkedDataModel( )
										.getDataType( refField );
								dcb.setDataType( datatype );
							}
						}
						
						// COUNT and COUNTDISTINCT always give integers, whatever the counted
						// field's type.
						if ( "COUNT".equalsIgnoreCase( aggregateFunction ) //$NON-NLS-1$
								|| "COUNTDISTINCT".equalsIgnoreCase( aggregateFunction )) //$NON-NLS-1$
						{
							dcb.setDataType( "integer" ); //$NON-NLS-1$
						}
					}
				}
			}

			if ( measureViewHandle != null )
			{
				// Set sequence
				measureNames.add( measureViewList[index].getMeasureName( ) );
				int realIndex = measureViewHandle.getIndex( );
				if ( position != realIndex && position >= 0 && realIndex >= 0 )
				{
					daCrosstab.reorderMeasure( realIndex, position );
				}
			}
		}
	}

	/**
	 * Get a list of level views according to the given levelName.
	 * 
	 * @param levelName
	 *            levelName
	 * @return
	 * @throws DAExecutionException
	 */
	public List<? extends IDALevelView> getLevelViews( String levelName )
			throws DAExecutionException
	{
		return daCrosstab.getLevelViews( levelName );
	}
	
	/**
	 * Get a list of level views according to the given axisType.
	 * 
	 * @param axisType
	 * @return
	 * @throws DAExecutionException
	 */
	public List<? extends IDALevelView> getLevelViews( int axisType ) throws DAExecutionException
	{
		return daCrosstab.getLevelViews( axisType );
	}
	
	/**
	 * Apply some options that belong to the crosstab element. The options
	 * include measure direction, empty cell value, mirror starting levels,
	 * page break, totals display and the metadata properties of the crosstab.
	 * 
	 * @param crosstab
	 *            The crosstab information from client.
	 * @throws DAExecutionException
	 */
	@SuppressWarnings( "unchecked" )
	public void applyOptions( Crosstab crosstab ) throws DAExecutionException
	{
		if ( crosstab == null )
		{
			return;
		}

		Map levelCellHeaderMap = null;
		// Measure direction
		String direction = crosstab.getMeasureDirection( );
		if ( direction != null )
		{
			// Level header cells are recorded only when the direction really changes
			// (case-insensitive), and before it is set. Otherwise null goes to
			// synchronizeLevelHeader.
			if ( !direction.equalsIgnoreCase( daCrosstab.getMeasureDirection( ) ) )
			{
				levelCellHeaderMap = DACrosstabUtil.getLevelHeaderCells( daCrosstab.getCrosstabHandle( ), true );
			}
			daCrosstab.setMeasureDirection( direction );
		}
		// Empty cell value
		daCrosstab.setEmptyCellValue( crosstab.getEmptyCellValue( ), null, false );

		// Mirrored starting level
		daCrosstab.setMirrorStartingLevel( ICrosstabConstants.ROW_AXIS_TYPE, crosstab.getRowMirrorStartingLevel( ) );
		daCrosstab.setMirrorStartingLevel( ICrosstabConstants.COLUMN_AXIS_TYPE, crosstab.getColumnMirrorStartingLevel( ) );
		
		// PageBreak option
		applyPageBreak( crosstab );

		// GrandTotalsDisplay and subtotalsDisplay
		daCrosstab.setTotalsDisplayOptions( crosstab.getGrandTotalsDisplay( ),
				crosstab.getSubtotalsDisplay( ) );

		//Set properties on the crosstab report item
		String metadata = crosstab.getMetadata( );
		if (metadata != null)
		{
			JSONObject metadataJSONObject = JSONObject.fromObject(metadata);
			if (metadataJSONObject != null)
			{
				if ( metadataJSONObject.has( "maxDrillSize" ) ) //$NON-NLS-1$
				{
					// Update Max Drill Size.
					int maxDrillSize = metadataJSONObject.getInt( "maxDrillSize" ); //$NON-NLS-1$
					try
					{
						// Each user property is defined on first use, then set; later calls only
						// overwrite the value.
						if ( getCrosstabHandle( ).getUserPropertyDefnHandle( "__DA_MAX_DRILL_SIZE" ) == null ) //$NON-NLS-1$
						{
							DACrosstabUtil.createUserPropertyDefn( getCrosstabHandle( ),
									"__DA_MAX_DRILL_SIZE", //$NON-NLS-1$
									new IntegerPropertyType( ) );
						}

						getCrosstabHandle( ).setProperty( "__DA_MAX_DRILL_SIZE", //$NON-NLS-1$
								maxDrillSize );
					}
					catch ( SemanticException e )
					{
						throw new DAExecutionException( e );
					}
				}

				if (metadataJSONObject.has( "cellSize" )) //$NON-NLS-1$
				{
					// Update cell size.
					int cellSize = metadataJSONObject.getInt("cellSize"); //$NON-NLS-1$
					try
					{
						if (getCrosstabHandle().getUserPropertyDefnHandle(
								"__DA_CELL_SIZE") == null) //$NON-NLS-1$
						{
							DACrosstabUtil.createUserPropertyDefn(
									getCrosstabHandle(),
									"__DA_CELL_SIZE", //$NON-NLS-1$
									new IntegerPropertyType());
						}

						getCrosstabHandle().setProperty(
								"__DA_CELL_SIZE", cellSize); //$NON-NLS-1$
					} catch (SemanticException e)
					{
						throw new DAExecutionException(e);
					}
				}

				if (metadataJSONObject.has("cellSizeUnit")) //$NON-NLS-1$
				{
					// Update cell size unit.
					String cellSizeUnit = metadataJSONObject
							.getString("cellSizeUnit"); //$NON-NLS-1$
					try
					{
						if (getCrosstabHandle().getUserPropertyDefnHandle(
								"__DA_CELL_SIZE_UNIT") == null) //$NON-NLS-1$
						{
							DACrosstabUtil.createUserPropertyDefn(
									getCrosstabHandle(),
									"__DA_CELL_SIZE_UNIT", //$NON-NLS-1$
									new StringPropertyType());
						}

						getCrosstabHandle().setProperty(
								"__DA_CELL_SIZE_UNIT", //$NON-NLS-1$
								cellSizeUnit);
					} catch (SemanticException e)
					{
						throw new DAExecutionException(e);
					}
				}
			}
		}

		// Adjust header
		DACrosstabUtil.synchronizeLevelHeader( daCrosstab.getCrosstabHandle( ), levelCellHeaderMap );
	}

	/**
	 * Apply page break options.
	 * 
	 * @param crosstab
	 * @throws DAExecutionException
	 */
	public void applyPageBreak( Crosstab crosstab ) throws DAExecutionException
	{
		if( crosstab == null )
		{
			return;
		}
		
		Boolean enablePageBreak = crosstab.getEnablePageBreak( );
		if ( enablePageBreak != null && enablePageBreak )
		{
			// -1 is passed for an interval the client did not send. A null or false enable flag
			// clears all page break options.
			int rowInterval = -1, columnInterval = -1;
			Integer intervalProperty = crosstab.getRowInterval( );
			if ( intervalProperty != null )
			{
				rowInterval = intervalProperty;
			}
			intervalProperty = crosstab.getColumnInterval( );
			if ( intervalProperty != null )
			{
				columnInterval = intervalProperty;
			}
			
			daCrosstab.setPageBreakOptions( rowInterval, columnInterval );
		}
		else
		{
			daCrosstab.clearPageBreakOptions( );
		}
	}
	
	/**
	 * 
	 * @return crosstab filter list.
	 * @throws DAExecutionException
	 */
	public CrosstabFilterList getCrosstabFilterList() throws DAExecutionException
	{
		return createCrosstabFilterList(daCrosstab.getCrosstabFilterList());
	}
	
	
	/**
	 * Convert the daFilterList to crosstabFilterList.
	 * @param daFilterList
	 * @return
	 */
	private CrosstabFilterList createCrosstabFilterList( List<DAFilter> daFilterList ) throws DAExecutionException
	{
		CrosstabFilterList crosstabFilterList = new CrosstabFilterList();

		// A null filter list gives an empty CrosstabFilterList with no filter array set.
		if ( daFilterList != null )
		{
			int size = daFilterList.size( );
			List<CrosstabFilter> crosstabFilters = new ArrayList<CrosstabFilter>( size );
			for ( DAFilter filter : daFilterList )
			{
				CrosstabFilter ctf = new CrosstabFilter( );
				ctf.setLevelName( filter.getLevelName( ) );
				ctf.setMeasureName( filter.getMeasureName( ) );
				ctf.setId( filter.getId( ) );

				CrosstabFilterCondition cfc = filter.getCondition( )
						.toCrosstabFilterCondition( );
				ctf.setCondition( cfc );

				// For TO_DATE filters the key gets the filter's level name, which the client needs
				// to show the date level.
				if ( DAFilterHelper.isDateTimeToDateOperator( cfc.getOperator( ) ) )
				{

					CrosstabFilterConditionValue cfcv = cfc.getKey( );
					cfcv.setLevelName( ctf.getLevelName( ) );
				}
				ctf.setType( filter.getCondition( ).getType( ) );
				DAFilterHelper.convertDisplayValues( ctf, daCrosstab );
				
				crosstabFilters.add( ctf );
			}
			
			crosstabFilterList.setCrosstabFilter( crosstabFilters.toArray( new CrosstabFilter[size] ) );
		}
		
		return crosstabFilterList;
	}

	/**
	 * Delete filters for crosstab items.
	 * 
	 * @param filters
	 * @throws DAExecutionException
	 */
	public void deleteFilters( CrosstabFilter[] filters )
			throws DAExecutionException
	{
		Map<String, Set<String>> pathLevelViewFilter = new HashMap<String, Set<String>>( );
		Map<String, Set<String>> pathMeasureViewFilter = new HashMap<String, Set<String>>( );
		Map<String, Set<String>> pathSlicerViewFilter = new HashMap<String, Set<String>>( );
		// Filter ids are grouped per owner in sets, so a duplicate id is deleted once. Filters
		// with no level and no measure that are not slicers are ignored.
		for ( CrosstabFilter fdv : filters )
		{
			String levelName = fdv.getLevelName( );
			Set<String> idSet = null;
			// Type is checked first, so a slicer that also has a level name is deleted from the
			// crosstab, not from the level.
			if ( "slicer".equalsIgnoreCase( fdv.getType( ) ) ) //$NON-NLS-1$
			{
				idSet = pathSlicerViewFilter.get( "crosstab" ); //$NON-NLS-1$
				if ( idSet == null )
				{
					idSet = new HashSet<String>( );
					pathSlicerViewFilter.put( "crosstab", idSet ); //$NON-NLS-1$
				}
			}
			else if ( levelName != null )
			{
				// Level filter
				idSet = pathLevelViewFilter.get( levelName );
				if ( idSet == null )
				{
					idSet = new HashSet<String>( );
					pathLevelViewFilter.put( levelName, idSet );
				}
			}
			else
			{
				// Measure filter
				String measureName = fdv.getMeasureName( );

				if ( measureName != null )
				{
					idSet = pathMeasureViewFilter.get( measureName );
					if ( idSet == null )
					{
						idSet = new HashSet<String>( );
						pathMeasureViewFilter.put( measureName, idSet );
					}
				}
			}
			if ( idSet != null )
				idSet.add( fdv.getId( ) );
		}

		// The is for level filter
		for ( Map.Entry<String, Set<String>> entry : pathLevelViewFilter.entrySet( ) )
		{
			String levelPath = entry.getKey( );
			IDALevelView levelView = daCrosstab.getRequiredLevelView( levelPath );

			Set<String> filterIDs = entry.getValue( );
			for ( String filterID : filterIDs )
			{
				DAFilterHelper.deleteFilter( levelView, filterID );
			}
		}
		// The for is for measure filter
		for ( Map.Entry<String, Set<String>> entry : pathMeasureViewFilter.entrySet( ) )
		{
			String measurePath = entry.getKey( );
			IDAMeasureView measureView = daCrosstab.getRequiredMeasureView( measurePath );

			Set<String> filterIDs = entry.getValue( );
			for ( String filterID : filterIDs )
			{
				DAFilterHelper.deleteFilter( measureView, filterID );
			}
		}
		// The is for slicer filter
		for ( Map.Entry<String, Set<String>> entry : pathSlicerViewFilter.entrySet( ) )
		{
			Set<String> filterIDs = entry.getValue( );
			for ( String filterID : filterIDs )
			{
				DAFilterHelper.deleteFilter( daCrosstab, filterID );
			}
		}
		daCrosstab.verifyColumnBindings( );
	}

	/**
	 * Clear filter on an item.
	 * 
	 * @param filter
	 *            . Information about level.
	 * @throws DAExecutionException
	 */
	public void clearFilters( CrosstabFilter filter )
			throws DAExecutionException
	{
		// Check level name if specified
		String type = (filter == null) ? null : filter.getType( );
		String levelFullName = null;
		if ( filter != null && filter.getCondition( ) != null
				&& filter.getCondition( ).getKey( ) != null )
		{
			levelFullName = filter.getCondition( ).getKey( ).getLevelName( );
			// A blank level name means all filters. A named level must exist in the cube, or error
			// 36 is raised.
			if ( levelFullName != null && levelFullName.trim( ).length( ) > 0 )
			{
				// Check if level name is valid
				String levels[] = CubeUtil.splitLevelName( levelFullName );
				LevelHandle levelHandle = daCrosstab.getCube( )
						.findLevel( levels[0], levels[1] );
				if ( levelHandle == null )
				{
					throw new DAExecutionException( IDAConstants.EXCEPTION_LEVEL_NAME_INVALID,
							new Object[]{
									levelFullName
							} );
				}
			}
		}

		if ( "slicer".equalsIgnoreCase( type ) ) //$NON-NLS-1$
		{
			clearSlicerFilters( levelFullName );
		}
		else
		{
			clearSimpleFilters( levelFullName );
		}
	}

	/**
	 * Clear slicer filters.
	 * 
	 * @param levelFullName
	 *            null if it is for whole crosstab or not null if it is for a
	 *            specific level
	 * @throws DAExecutionException
	 */
	private void clearSlicerFilters( final String levelFullName )
			throws DAExecutionException
	{
		DAFilterHelper.deleteFiltersBySelector( daCrosstab, new DAFilterHelper.FilterSelector( ) {

			public boolean match( FilterConditionElementHandle filterHandle )
			{
				// Only slicer filters match. With a level given, the filter's expression must
				// equal the expression built for that level: a dimension column for linked data
				// models, otherwise a dimension expression.
				if ( !"slicer".equalsIgnoreCase( filterHandle.getType( ) ) ) //$NON-NLS-1$
				{
					// This is not slicer filter
					return false;
				}

				if ( levelFullName == null || levelFullName.trim( ).length( ) <= 0 )
				{
					// Remove all slicer filters
					return true;
				}

				boolean bFound = false;
				String expression = null;
				ExpressionHandle filterExpr = filterHandle.getExpressionProperty( "expr" ); //$NON-NLS-1$
				try
				{
					expression = DAExpressionUtil.getJsExpression( filterExpr,
							IBirtExpressionParser.BindingType.CUBE );
					String[] paths = CubeUtil.splitLevelName( levelFullName );
					String cubeExpr = null;
					if (daCrosstab.isLinkedDataModel()) {
						cubeExpr = ExpressionUtil.createDataSetRowExpression( paths[0]  );
					}else{
						cubeExpr = ExpressionUtil.createJSDimensionExpression( paths[0],
								paths[1] );
					}
					if ( expression != null && expression.equals( cubeExpr ) )
					{
						bFound = true;
					}
				}
				catch ( DAExecutionException e )
				{

				}

				return bFound;
			}

		}, false, true );
	}

	/**
	 * Clear simple filters.
	 * 
	 * @param levelFullName
	 *            null if it is for whole crosstab or not null if it is for a
	 *            specific level
	 * @throws DAExecutionException
	 */
	private void clearSimpleFilters( final String levelFullName )
			throws DAExecutionException
	{
		// Level, measure and crosstab are instances of
		// IDAFilterOwner
		List<IDAFilterOwner> filterOwners = new ArrayList<IDAFilterOwner>( );
		// With a level, only that level view is cleared. Otherwise the crosstab, every measure and
		// every level on both axes are cleared.
		if ( levelFullName != null && levelFullName.trim( ).length( ) > 0 )
		{
			filterOwners.add( daCrosstab.getLevelView( levelFullName ) );
		}
		else
		{
			// Remove filters on crosstab
			filterOwners.add( daCrosstab );
			// Remove filters on measures
			int measureCount = daCrosstab.getMeasureCount( );
			for ( int i = 0; i < measureCount; i++ )
			{
				filterOwners.add( daCrosstab.getMeasureView( i ) );
			}
			// Remove filters on levels
			filterOwners.addAll( daCrosstab.getLevelViews( ICrosstabConstants.ROW_AXIS_TYPE ) );
			filterOwners.addAll( daCrosstab.getLevelViews( ICrosstabConstants.COLUMN_AXIS_TYPE ) );
		}

		for ( IDAFilterOwner filterOwner : filterOwners )
		{
			// getLevelView returns null for a level not shown in the crosstab; that owner is
			// skipped.
			if ( filterOwner == null )
			{
				continue;
			}

			DAFilterHelper.deleteFiltersBySelector( filterOwner,
					new DAFilterHelper.FilterSelector( ) {

						public boolean match(
								FilterConditionElementHandle filterHandle )
						{
							// Everything except slicer filters is removed; slicers are cleared by
							// clearSlicerFilters.
							return !"slicer".equalsIgnoreCase( filterHandle.getType( ) ); //$NON-NLS-1$
						}
					},
					false,
					true );
		}

	}

	/**
	 * Modify filters target name at design time to "DataSet" just before saving
	 * the report
	 * 
	 * @throws DAExecutionException
	 * 
	 */
	public void modifyFiltersOnSave( ) throws DAExecutionException
	{
		daCrosstab.modifyFiltersTarget( "DataSet", false); //$NON-NLS-1$
	}
	
	/**
	 * Modify filters target name at design time to "DataSet" just before saving
	 * the report
	 * @param onlyReplaceRefName
	 * @throws DAExecutionException
	 * 
	 */
	public void modifyFiltersOnSave( boolean onlyReplaceRefName ) throws DAExecutionException
	{
		daCrosstab.modifyFiltersTarget( "DataSet", onlyReplaceRefName); //$NON-NLS-1$
	}
	
	public void modifyFiltersTarget( String target ) throws DAExecutionException
	{
		daCrosstab.modifyFiltersTarget( target, false );
	}
	
	/**
	 * 
	 * @param cubeName
	 * @throws DAExecutionException
	 */
	public void setCube( String cubeName ) throws DAExecutionException
	{
		// A null name is ignored; a name that matches no cube raises error 70.
		if ( cubeName == null)
		{
			return;
		}
		
		DADesign daDesign = new DADesign( design );
		CubeHandle cube = daDesign.findCubeHandle( cubeName );
		if ( cube == null )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_INVALID_CUBENAME,
					null );
		}
		
		daCrosstab.setCube( cube );
	}
	
	/**
	 * 
	 * @param cube
	 * @throws DAExecutionException
	 */
	public void setCube( CubeHandle cube ) throws DAExecutionException
	{
		if ( cube != null )
		{
			daCrosstab.setCube( cube );
		}
	}

	/**
	 * Get IDACrosstabAggregationCell object which associated with aggregation
	 * cell, from report handles.
	 * 
	 * @param id
	 *            Id of the aggregation cell.
	 * @return IDA crosstab aggregation cell.
	 * @throws DAExecutionException
	 */
	public IDAAggregationCell getCrosstabAggregationCell( long id )
			throws DAExecutionException
	{
		return DACrosstabModelFactory.getAggregationCell( design, id );
	}
	
	/**
	 * Get the cube structures for adding a dimension view.
	 * 
	 * @param dimen
	 * @return
	 * @throws DAExecutionException
	 */
	public List<List<?>> getAddingDimensionStructures( DimensionView dimen )
			throws DAExecutionException
	{
		return daCrosstab.getAddingDimensionStructures( dimen );
	}
	
	/**
	 * Get dimension structure list for a dimensionview of the crosstab
	 * 
	 * @param dimen
	 * @return
	 * @throws DAExecutionException
	 */
	public List<List<?>> getDimensionStructure( DimensionView dimen )
			throws DAExecutionException
	{
		return daCrosstab.getDimensionStructure( dimen );
	}
	
	/**
	 * Get a list of all full level name from cube members.
	 * 
	 * @param members
	 * @return
	 */
	public List<String> getAllFullLevelNames( List<List<?>> members ) throws DAExecutionException
	{
		return daCrosstab.getAllFullLevelNames( members );
	}
	
	/**
	 * Extract cube members with filters applied.
	 * 
	 * @param daContext
	 * @param cubeMembers
	 * @return
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCubeDataWithFilters( IDAContext daContext, List<List<?>> cubeMembers )
			throws DAExecutionException
	{
		return daCrosstab.extractCubeDataWithFilters( daContext, cubeMembers );
	}
	
	/**
	 * 
	 * @param daContext
	 * @param levelMembers
	 * @param sortCriterias
	 * @param limit
	 * @param formatters
	 * @param hasDisplayAttributes
	 * @return
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCubeData( IDAContext daContext,
			List<List<?>> levelMembers, Set<SortCriteria> sortCriterias,
			int limit, Map<Object, String> formatters, boolean hasDisplayAttributes ) throws DAExecutionException
	{
		return daCrosstab.extractCubeData( daContext, levelMembers, sortCriterias, limit, formatters, hasDisplayAttributes );
	}
	
	public List<String[]> extract( IDAContext daContext,
			List<? extends IDALevelView> levelViews,
			Set<FilterCondition> filterConditions,
			Set<SortCriteria> sortCriterias ) throws DAExecutionException
	{
		return daCrosstab.extractCrosstabLevelsData( daContext,
				levelViews,
				filterConditions,
				sortCriterias );
	}
	
	/**
	 * To prepare a map of formatter type (key) and formatter reference (value)
	 * for a list of level value.
	 * 
	 * @param usedLocales
	 *            List of locale in String
	 * 
	 * @param levelValues
	 *            List of String of level value of each level.
	 * 
	 * @return A map of formatter type and object reference.
	 * @throws DAExecutionException 
	 */
	public Map<Object, String> prepareFormatter(List<String> usedLocales,
			List<List<String>> levelValues) throws DAExecutionException
	{
		return daCrosstab.prepareFormatter(usedLocales, levelValues);

	}
	
	/**
	 * Extract cube data.
	 * 
	 * @param daContext
	 * @param dataExpression
	 * @return
	 * @throws DAExecutionException
	 */
	public List<String[]> extractCubeData( IDAContext daContext,
			String dataExpression ) throws DAExecutionException
	{
		return daCrosstab.extractCubeData( daContext, dataExpression);
	}

	public IDACube getCube() throws DAExecutionException
	{
		// Null-safe so callers can ask for the cube before a model exists.
		if( daCrosstab != null )
		{
			return daCrosstab.getCube();
		}
		return null;
	}
	
	/**
	 * Returns the IDACrosstab object.
	 * 
	 * @return The IDACrosstab object.
	 */
	public IDACrosstab getCrosstab( )
	{
		return this.daCrosstab;
	}
	
	public void applyTheme( String themeName ) throws DAExecutionException
	{
		// The theme goes to the chart view when one exists, otherwise to the crosstab.
		IDAReportItem daHolder = daCrosstab;
		IDAReportItem daChartView = daCrosstab.getChartView( true );
		if( daChartView != null )
		{
			daHolder = daChartView;
		}

		daHolder.applyTheme( themeName );
	}

	public JSONObject loadThemes( ) throws DAExecutionException
	{
		IDAReportItem daHolder = daCrosstab;
		// A chart view, when present, takes priority, and its themes are listed instead of the
		// crosstab's.
		IDAReportItem daChartView = daCrosstab.getChartView( true );
        boolean isChartView = false;
		if( daChartView != null )
		{
			daHolder = daChartView;
            isChartView = true;
		}

		JSONArray themeArray = new JSONArray( );
		for ( ReportItemThemeHandle theme : daHolder.getAvailableThemes( ) )
		{
			JSONObject jsonTheme = new JSONObject( );
			jsonTheme.put( "name", theme.getQualifiedName( ) );//$NON-NLS-1$

			// theme display name
			String themeDisplayName = theme.getDisplayLabel( );
			if (theme.getModule( ) instanceof Library)
			{
				jsonTheme.put( "fullDisplayName", themeDisplayName );//$NON-NLS-1$
				themeDisplayName = StringUtil.extractName( themeDisplayName );
			}
			jsonTheme.put( "displayName", themeDisplayName );//$NON-NLS-1$
			themeArray.add( jsonTheme );
		}

		// Use the full display name if the short one is duplicated.
		for (Iterator<JSONObject> iterator = themeArray.iterator(); iterator.hasNext();)
		{
			JSONObject jsonTheme = iterator.next();
			// Library themes show the short name unless another entry has the same short name;
			// then the full name is shown.
			if (jsonTheme.containsKey("fullDisplayName"))//$NON-NLS-1$
			{
				String displayName = jsonTheme.getString("displayName");//$NON-NLS-1$
				for (Iterator<JSONObject> iterator2 = themeArray.iterator(); iterator2
						.hasNext();)
				{
					JSONObject jsonTheme2 = iterator2.next();
					if (jsonTheme2 == jsonTheme)
					{
						continue;
					}
					if (displayName.equals(jsonTheme2.getString("displayName")))//$NON-NLS-1$
					{
						// found a duplicated label, use longer version.
						jsonTheme.put("displayName",//$NON-NLS-1$
								jsonTheme.getString("fullDisplayName"));//$NON-NLS-1$
						break;
					}
				}
			}
		}

		// add "<no theme>"
		{
			JSONObject noThemeTheme = new JSONObject( );
			noThemeTheme.put( "displayName", DAThemeHelper.getNoneThemeText( ) );//$NON-NLS-1$
			noThemeTheme.put( "name", JSONNull.getInstance() );//$NON-NLS-1$
			// The "no theme" entry always comes first and has a JSON null name.
			themeArray.add( 0, noThemeTheme );
		}

		JSONObject result = new JSONObject( );
		result.put( "themes", themeArray );//$NON-NLS-1$
		ReportItemThemeHandle currentTheme = daHolder.getElementHandle( ).getTheme( );

		result.put( "themeName", ( currentTheme == null ? (Object)JSONNull.getInstance() : currentTheme.getQualifiedName( ) ) );//$NON-NLS-1$
        result.put( "isChartView", isChartView );//$NON-NLS-1$
		return result;
	}

	/**
	 * To get a list of drill value for level hierarchical information
	 * 
	 * @param levelName
	 *            Level for drill
	 * @return List of DAMemberValue at the same hierarchical level
	 * @throws DAExecutionException
	 */
	public List<DAMemberValue> getDrillMemberValues( String levelName )
			throws DAExecutionException
	{
		return daCrosstab.getDrillMemberValues( levelName );
	}

	/**
	 * To get a list of drill value for axis hierarchical information
	 * 
	 * @param axisType
	 *            Axis type for drill.
	 * @return List of DAMemberValue at the same hierarchical level.
	 * @throws DAExecutionException
	 */
	public List<DAMemberValue> getDrillMemberValues( int axisType )
			throws DAExecutionException
	{
		// Same result as getCrosstabViewMemberValues for the axis.
		return daCrosstab.getCrosstabViewMemberValues( axisType );
	}
	
	/**
	 * To generate or retrieve an associated filter given a level name.
	 * 
	 * @param levelName
	 *            Target level full name
	 * @return
	 * @throws DAExecutionException
	 */
	public DAMemberValue getFilterMemberValue( String levelName )
			throws DAExecutionException
	{
		return daCrosstab.getFilterMemberValue( levelName );
	}
	
	/**
	 * To generate or retrieve an associated filter given a crosstab axis type
	 * 
	 * @param axisType
	 *            Target axis type
	 * @return
	 * @throws DAExecutionException
	 */
	public DAMemberValue getFilterMemberValue( int axisType )
			throws DAExecutionException
	{
		return daCrosstab.getFilterMemberValue( axisType );
	}
	
	/**
	 * Switch current crosstab to a chart.
	 */
	public void switchToChartView( DimensionValue rowDimension, DimensionValue columnDimension )
			throws DAExecutionException
	{
		daCrosstab.switchToChartView( rowDimension, columnDimension );
	}

	/**
	 * Switch current LinkedCrosstab or ChartView to a Crosstab.
	 */
	public void switchToGridView( ) throws DAExecutionException
	{
		daCrosstab.switchToGridView();
	}
	
	public void dropChartView( ) throws DAExecutionException
	{
		// Without a chart view this raises error 76 rather than doing nothing.
		IDACrosstabChartView chartView = daCrosstab.getChartView( true );
		if ( chartView != null )
		{
			chartView.drop( );
		}
		else
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_NO_CHART_VIEW,
					null );
		}
	}

	/**
	 * Get necessary menu metadata for chart of Crosstab
	 * 
	 * @return
	 * @throws JSONException
	 * @throws DAExecutionException
	 */
	public Object getChartViewMetaData( ) throws JSONException, DAExecutionException
	{
		IDACrosstabChartView chartView = daCrosstab.getChartView( true );
		if ( chartView != null )
		{
			return chartView.getBasicMetadata( );
		}
		else
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_NO_CHART_VIEW,
					null );
		}
	}
	
	/**
	 * 
	 * @param xsrChartProperties
	 *            ChartProperties received from client
	 * @throws DAExecutionException
	 */
	public void updateChartView( ChartProperties xsrChartProperties,
			JSONObject daMetaData ) throws DAExecutionException
	{
		IDACrosstabChartView chartView = getRequiredCurrentChartView( );
		chartView.update( xsrChartProperties, daMetaData );
		daCrosstab.verifyColumnBindings( );
	}
	
	/**
	 * Fill chart view menu data to an jason object
	 * 
	 * @param menuData
	 * @throws DAExecutionException
	 */
	public void fillChartViewMenuData( JSONObject menuData ) throws DAExecutionException
	{
		IDACrosstabChartView chartView = getRequiredCurrentChartView( );
		chartView.fillChartViewMenuData( menuData );
	}
	
	private IDACrosstabChartView getRequiredCurrentChartView( )
			throws DAExecutionException
	{
		IDACrosstabChartView chartView = daCrosstab.getChartView( true );
		// Shared by the chart operations: error 76 when the crosstab has no chart view.
		if ( chartView == null )
		{
			throw new DAExecutionException( IDAConstants.EXCEPTION_NO_CHART_VIEW,
					null );
		}
		return chartView;
	}

	public void changeChartViewMeasure( int seriesIndex, String measureName )
			throws DAExecutionException
	{
		IDACrosstabChartView chart = getRequiredCurrentChartView( );
		chart.addOrUpdateValueSeries( seriesIndex, measureName );
	}

	public void removeChartViewValueSeries( int seriesIndex )
			throws DAExecutionException
	{
		getRequiredCurrentChartView( ).removeValueSeries( seriesIndex );
		daCrosstab.verifyColumnBindings( );
	}
	
	public void setLevelViewAttributes( String fullName,
			LevelAttribute[] attributes ) throws DAExecutionException
	{
		if ( daCrosstab.getRequiredLevelView( fullName ).setLevelAttributes( attributes ) )
		{
			daCrosstab.updateAllAggregationCells( );

			daCrosstab.verify( );
			syncChartView( );
			daCrosstab.verifySorts( );
			
			daCrosstab.verifyColumnBindings( );
		}
	}
	
	/**
	 * Get bad level view list
	 * @return
	 */
	public List<DALevelView> getBadLevelViewList()
	{
		return daCrosstab.getBadLevelViewList();
	}
	
	/**
	 * Get Hidden Text Items.
	 * 
	 * @return
	 */
	public Map<String, TextItemHandle> getHiddenTextItems()
	{
		return daCrosstab.getHiddenTextItems();
	}
	
	/**
	 * add Hidden Text Items
	 * @throws DAExecutionException 
	 */
	public void addHiddenTextItems() throws DAExecutionException
	{
		daCrosstab.addHiddenTextItems();		
	}
	/**
	 * remove hidden text items
	 * @throws DAExecutionException 
	 */
	public void removeHiddenTextItems(Map<String, TextItemHandle> hiddenTextItems) throws DAExecutionException
	{
		if(hiddenTextItems == null)
		{
			// A null map means all hidden text items currently on the crosstab.
			hiddenTextItems = this.getHiddenTextItems();
		}
		Map columnBindingMap = daCrosstab.getAvailableBindingMap();
		for (Map.Entry<String, TextItemHandle> textItem : hiddenTextItems.entrySet())
		{
			TextItemHandle textItemHandle = textItem.getValue();
			DAColumnBinding binding = (DAColumnBinding) columnBindingMap.get(textItem.getKey());
			try
			{
				DesignElementHandle handle = textItemHandle.getContainer();
				textItemHandle.drop();
				// The container is kept before drop, because the hidden-text property is cleared
				// on it afterwards.
				DACrosstabUtil.clearHiddenTextProperty(handle);
				if(binding != null)
				{
					// The binding with the same key as the text item is dropped too; text items
					// with no such binding keep nothing else.
					binding.getColumnBindingHandle().drop();
				}
			} catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
	}
	
	/**
	 * Get the CrosstabComparison List
	 * 
	 * @param compare
	 * @throws DAExecutionException
	 */
	public void getComparisonList( CrosstabComparison compare )
    		throws DAExecutionException
    {
    	if(compare.getLevelName() == null)
    	throw new DAExecutionException(IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_ISNULL,new Object[]{compare.getLevelName()});
    	IDALevelView lv = daCrosstab.getRequiredLevelView(compare.getLevelName());
    	if(lv == null)
    		throw new DAExecutionException(IDAConstants.EXCEPTION_CUBE_LEVEL_NAME_INVALID,new Object[]{compare.getLevelName()});
    	daCrosstab.getComparisonList(lv,compare);
    }
	
	/**
	 * Get the Crosstab Comparison details
	 * @param axisType
	 * @return
	 * @throws DAExecutionException
	 */
	public Map<String, String> getComparisonDetails( int axisType )
			throws DAExecutionException
	{
		 return daCrosstab.getComparisonDetails(axisType);
	}
    
    /**
	 * Get all measure data items.
	 * 
	 * @return The list of all measure data items.
	 */
	public List<IDADataItem> getAllMeasureDataItems( )
	{
		return daCrosstab.getAllMeasureDataItems( );
	}
	
    /**
	 * Get empty cell value from crosstab object. If return null, it means that
	 * there is no empty cell value in crosstab object.
	 * 
	 * @return The empty cell value.
	 */
	public String getEmptyCellValue( )
	{
		return daCrosstab.getEmptyCellValue( );
	}

	/**
	 * Set the empty cell value of this crosstab.
	 * 
	 * @param emptyCellValue
	 *            The empty cell value.
	 * @param dataItems
	 *            The list of measure data items.
	 * @param allowClearEmptyValue
	 *            Whether to clear empty cell value when set empty cell
	 *            value to default value.
	 * @throws DAExecutionException 
	 */
	public void setEmptyCellValue( String emptyCellValue,
			List<IDADataItem> dataItems, boolean allowClearEmptyValue )
			throws DAExecutionException
	{
		daCrosstab.setEmptyCellValue( emptyCellValue,
				dataItems,
				allowClearEmptyValue );
	}

	public boolean isChartView()
	{
		return daCrosstab.isChartView();
	}

	public boolean canSwitchToChartView()
	{
		return daCrosstab.canSwitchToChartView();
	}

	public boolean isLinkedDataModel()
	{
		return daCrosstab.isLinkedDataModel();
	}
}
