package com.obvivio.da.model.crosstab.impl;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.datatype.DABoundDataColumn;
import com.obvivio.da.datatype.DACalculationInfo;
import com.obvivio.da.datatype.FormatConverter;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.data.IDALinkedDataModel;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADataItem;
import com.obvivio.da.model.impl.DADesignElement;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.Format;
import com.obvivio.schemas.MeasureView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.PropertyValueException;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * Description: crosstab report entity
 */
public final class DACrosstab extends DACrosstabItem implements
		IDACrosstab, IDAConstants
{

	/**
	 * The crosstab handle <em>cache</em>, to avoid re-locating crosstab handle,
	 * which is the root of any data access.
	 */
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;

	/**
	 * The cube handle cache
	 */
	private DACube cube = null;
	
	private void updateMeasureBinding( DADataItem item, String defaultAggregation, String newMeasureName )
			throws DAExecutionException
	{
		if ( item == null )
		{
			return;
		}
		// If the function does not map to a built-in aggregate, the binding's existing function is
		// kept.
		defaultAggregation = DAExpressionUtil.getBuildInAggregateFunction( defaultAggregation );
		
		DAColumnBinding cBinding = item.getColumnBinding( );
		if ( cBinding != null )
		{
			cBinding.setDisplayName( newMeasureName );
			if ( defaultAggregation == null )
			{
				defaultAggregation = cBinding.getAggregateFunction( );
			}
			
			cBinding.setAggregateFunction( defaultAggregation );
			
			// Counts always yield integers, whatever the source column type.
			if ( "COUNT".equalsIgnoreCase( defaultAggregation )
					|| "COUNTDISTINCT".equalsIgnoreCase( defaultAggregation ))
			{
				cBinding.setDataType( "integer" );
			}
		}	
	}
	
	private void applyStyle( List<DAAggregationCell> measureCell, DAMeasureView fromMeasureView) throws DAExecutionException
	{
		for (DAAggregationCell rowMeasureCell : measureCell )
		{
			if (fromMeasureView != null)
			{
				// Cells are matched by their row and column level names. A cell with no
				// counterpart in the source view keeps its own style.
				DAAggregationCell fromAggCell = fromMeasureView.getAggregationCell(
						rowMeasureCell.getLevelName( 0 ),
						rowMeasureCell.getLevelName( 1 ) );
				if (fromAggCell != null )
				{
					rowMeasureCell.copyStylesFrom(fromAggCell);
				}
			}
		}
	}

	/**
	 * Adds a computed measure.
	 * 
	 * @param mv
	 *            measure view
	 * @return computed measure handle
	 * @throws DAExecutionException
	 */
	@Override
	public MeasureViewHandle addComputedMeasureN(MeasureView mv, boolean newAggregation )
			throws DAExecutionException, BirtExpressionParseException
	{
		String baseDataField = mv.getDataField( );
		if ( baseDataField != null )
		{
			MeasureHandle mh = this.getMeasureHandle( baseDataField );
			if ( mh == null )
			{
				throw new DAExecutionException( 38,
						new Object[]{
							baseDataField
						} );
			}
			// A data type set by the caller is kept. Otherwise a linked cube's data model takes
			// precedence over the cube measure's own type.
			if ( mv.getDataType( ) == null )
			{
				if ( this.cube != null && this.cube.isLinkedDataModel( ) )
				{
					mv.setDataType( this.cube.getLinkedDataModel( )
							.getDataType( baseDataField ) );
				}
				else
				{
					mv.setDataType( mh.getDataType( ) );
				}
			}
		}
		// A negative index is clamped to 0, which inserts the measure first.
		int measureIndex = mv.getIndex( );
		if ( measureIndex < 0 )
		{
			measureIndex = 0;
		}
		String newName = mv.getMeasureName( );
		if ( newName == null )
		{
			throw new DAExecutionException( 37,
					null );
		}
		
		// validate aggregation function
		CrosstabAggregation aggr = mv.getAggregation( );
		// A missing aggregation and a missing function both end in error 75, with the null
		// function as its argument.
		String function = aggr == null ? null : aggr.getFunction( );
		if ( function == null )
		{
			throw new DAExecutionException( 75,
					new Object[]{
						function
					} );
		}
		// Measure names must be unique within the report item. A duplicate name fails with error
		// 78.
		if ( getReportItem( ).getMeasure( newName ) != null )
		{
			throw new DAExecutionException( 78,
					null );
		}
		ComputedMeasureViewHandle computedMeasureHandle = null;

		DACalculationInfo calInfo = null;
		// When newAggregation is true, no calculation info is prepared. The measure is then bound
		// through the linked data model path below.
		if ( !newAggregation )
		{
			calInfo = DACalculationHelper.prepareCalculationInfo( mv, getReportItem( ) );
			// Validation runs before the measure is inserted, so a parse failure throws before the
			// crosstab gains the new measure.
			validateComputedMeasure( calInfo,
					true );
		}
		try
		{
			computedMeasureHandle = getReportItem( ).insertComputedMeasure( newName,
					measureIndex,
					true );
		}
		catch ( SemanticException e1 )
		{
			throw new DAExecutionException( e1 );
		}
		
		DAMeasureView measureView = new DAMeasureView( super.designHandle,
				computedMeasureHandle );

		DesignElementHandle refBindingHandle = null;
		ComputedColumnHandle columnHandle = null;
		// calInfo is non-null exactly when newAggregation is false.
		if (calInfo != null)
		{
			 refBindingHandle = computedMeasureHandle.getModelHandle( );
			 columnHandle = addCalculationInfo( mv,
					true,
					refBindingHandle,
					calInfo );
		}
		else
		{
			measureView.validateLinkedDataModelMeasureView( );
			columnHandle = addLinkedDataModelMeasureBinding( mv );
		}
		DAAggregationCell cell = measureView.getCell( );
		cell.addNewDataItem( columnHandle.getName( ) );
		// mv.getAggregation() is non-null here, because the function check above already required
		// it.
		updateComputedMeasureFormat( measureView, columnHandle.getDataType( ), 
				mv.getAggregation().getFunction(), baseDataField );

		return computedMeasureHandle;
	}
	
	private ComputedColumnHandle addLinkedDataModelMeasureBinding (MeasureView mv) throws DAExecutionException
	{
		// Arguments are the innermost level of the row axis (0) and of the column axis (1). An
		// axis with no level contributes no argument.
		DALevelView rowLevel = getInnerMostLevelView( 0 );
		DALevelView columnLevel = getInnerMostLevelView( 1 );
		List<String> argments = new ArrayList<String>( );

		String rowLevelName = rowLevel == null ? null : rowLevel.getFullLevelName( );
		String columnLevelName =  columnLevel == null ? null : columnLevel.getFullLevelName( );
		
		if ( rowLevelName != null )
		{
			argments.add( rowLevelName );
		}

		if ( columnLevelName != null )
		{
			argments.add( columnLevelName );
		}

		// prepare measure binding
		String name = DACrosstabUtil.generateMeasureBindingName(
				mv.getMeasureName( ), rowLevelName, columnLevelName );

		// With no declared type and no count function, the binding stays typed as string.
		String dataType = "string";
		String function = mv.getAggregation( ).getFunction( );
		// Apply data type for measure
		if ( "COUNT".equalsIgnoreCase( function )
				|| "COUNTDISTINCT".equalsIgnoreCase( function ) )
		{
			dataType = "integer";
		}
		else if ( mv.getDataType() != null )
		{
			dataType = mv.getDataType( );
			// Averages and spreads of integers are not integers. For example, the average of 1 and
			// 2 is 1.5, so the type is widened to float.
			if ( dataType.equals( "integer" )
					&& ( "AVE".equalsIgnoreCase( function )
							|| "MEDIAN".equalsIgnoreCase( function )
							|| "STDDEV".equalsIgnoreCase( function )
							|| "VARIANCE".equalsIgnoreCase( function ) || "MODE".equalsIgnoreCase( function ) ) )
			{
				dataType = "float";
			}
		}
		String expression = mv.getAggregation( ).getExpression( );
		String expressionType = null;

		// A missing or empty expression falls back to a JavaScript data set row reference on the
		// data field. A supplied expression keeps a null expression type.
		if ( expression == null || expression.isEmpty( ) )
		{
			expression = ExpressionUtil.createJSDataSetRowExpression( mv.getDataField( ) );
			expressionType = "javascript";
		}
		
		ComputedColumnHandle handle = addColumnBinding( name,
				mv.getMeasureName( ),
				dataType,
				expression,
				expressionType, 
				mv.getAggregation().getFunction(),
				argments.toArray(new String[argments.size()]),
				null, 
				true );
		return handle;
	}
	
	/**
	 * The default format is applied first and styles are then copied from the adjacent measure.
	 * Alignment and value format come from the column hint only if one exists.
	 */
	private void updateComputedMeasureFormat( DAMeasureView measureView, String dataType,  
			String function, String baseDataField ) throws DAExecutionException
	{
		String formatType = null;
		DAAggregationCell cell = measureView.getCell( );
		DAMeasureView fromMeasureView = measureView.getAdjacentMeasureView( null );
		
		Format format = DACalculationHelper.getDefaultFormat(
				function, dataType);
		if (format != null)
		{
			formatType = FormatConverter.toFormatType( format );
			cell.setFormat( format );
		}
			
		if ( fromMeasureView != null )
		{
			DAAggregationCell fromAggCell = fromMeasureView.getCell( );
			if (fromAggCell != null)
			{
				cell.copyStylesFrom(fromAggCell);
			}
		}
		applyStyle( measureView.getAggregationCells( ),
				fromMeasureView );
		
		// A null baseDataField, or any failure while looking up hints, yields no hint, and the
		// method returns early.
		ColumnHintHandle columnHintHandle = getColumnHintHandle( cube.getLinkedDataModel( ),
				this.getDesignHandle( ),
				baseDataField );
		
		if (columnHintHandle == null)
		{
			return;
		}
		String defaultAlignment = columnHintHandle.getHorizontalAlign( );
		if ( defaultAlignment != null )
		{
			cell.setAlignment( defaultAlignment );
		}
		
		// don't apply format on aggregation count
		if ( formatType != null 
				&& !function.equalsIgnoreCase( "count" ) 
				&& !function.equalsIgnoreCase( "countdistinct" ))
		{
			DADataItem dataItem = cell.getDataItem( );
			dataItem.setFormat( formatType, columnHintHandle.getValueFormat( ) );
		}
	}
	
	/**
	 * Any exception while building the data set handle or iterating its hints is treated as "no
	 * hint" and returns null.
	 */
	private ColumnHintHandle getColumnHintHandle(IDALinkedDataModel linkedDataModel, ReportDesignHandle reportDesignHandle, String dataSetColumn)
	{
		try
		{
			Iterator itr = reportDesignHandle.getElementFactory( )
					.newLinkedDataModelDataSetHandle( linkedDataModel.getLinkedDataModelHandle( ) )
					.columnHintsIterator( );
			while(itr != null && itr.hasNext( ))
			{
				ColumnHintHandle columnHint = (ColumnHintHandle)itr.next( );
				if ( dataSetColumn.equals( columnHint.getColumnName( ))) 
				{
					return columnHint;
				}
			}
		}
		catch (Exception e)
		{
			// no column hint available
		}
		return null;	
	}

	/**
	 * Edit computed measure.
	 * 
	 * @param mv
	 */
	@Override
	public MeasureViewHandle editComputedMeasureN( MeasureView mv )
			throws DAExecutionException, BirtExpressionParseException
	{
		DAMeasureView measureView = getComputedMeasure( mv );
		if ( measureView != null )
		{
			MeasureViewHandle measureViewHandle = measureView.getMeasureViewHandle( );
			DesignElementHandle refBindingHandle = 
					measureViewHandle.getModelHandle( );
			DACalculationInfo newCalInfo = DACalculationHelper.prepareCalculationInfo( mv,
					getReportItem( ) );
			
			// False marks this as an edit for expression validation.
			validateComputedMeasure(newCalInfo, false);
			
			ComputedColumnHandle columnHandle = addCalculationInfo( mv,
					false,
					refBindingHandle,
					newCalInfo );
			updateComputedMeasureFormat( measureView, columnHandle.getDataType( ), 
					mv.getAggregation().getFunction( ), 
					mv.getDataField() );
			return measureViewHandle;
		}
		return null;
	}
	
	private void addCubeMeasureBinding(List<DABoundDataColumn>refBindings) throws DAExecutionException
	{
		if (refBindings != null)
		{
			//collect referenced bindings not yet available
			List<DABoundDataColumn>temBindings = new ArrayList<DABoundDataColumn>( );
			// Missing bindings are collected before any is added, so each lookup sees only the
			// bindings that existed on entry. A name listed twice is queued twice, but
			// addCalculationBinding reuses an existing binding.
			for ( DABoundDataColumn b : refBindings )
			{
				String name = b.getName( );
				if ( name != null )
				{
					boolean found = false;
					for ( DAColumnBinding column : getAvailableBindings( ) )
					{
						if ( name.equals( column.getName( ) ) )
						{
							found = true;
							break;
						}
					}
					if ( !found )
					{
						temBindings.add(b);
					}
				}
			}
			
			for (DABoundDataColumn b : temBindings)
			{
				addCalculationBinding( b, "bre" );
			}	
		}
	}

	private ComputedColumnHandle addCalculationInfo( MeasureView mv,
			boolean newAggregation, DesignElementHandle refBindingHandle,
			DACalculationInfo calInfo )
			throws DAExecutionException, BirtExpressionParseException
	{
		// False means an edit. The old user properties and the bindings the measure referred to
		// are removed before the parameter bindings are re-added. True skips that cleanup.
		if ( !newAggregation )
		{
			// remove user property
			DACalculationHelper.cleanUserProperties( refBindingHandle );

			// remove bindings referred by the measure
			for ( String s : DACalculationHelper.getRefBindingNames( mv.getMeasureName( ) ) )
			{
				DAColumnBinding columnBinding = getColumnBinding( s );
				if ( columnBinding != null )
				{
					columnBinding.delete( );
				}
			}
			//add parameter bindings
			for (DABoundDataColumn b : calInfo.getParamBindings( ))
			{
				addCalculationBinding( b, null );
			}	
		}

		//add calculation binding and user properties
		return addCalculationBindingAndProps( calInfo, refBindingHandle );
	}
	
	private void validateComputedMeasure(DACalculationInfo calInfo, boolean isNewAggregation) throws BirtExpressionParseException, DAExecutionException
	{
		//validate reference cube measure binding
		addCubeMeasureBinding( calInfo.getRefCubeMeasureBindings( ));

		DABoundDataColumn BRE = calInfo.getDirectRefBinding( );

		// add reference bindings
		for ( DABoundDataColumn b : calInfo.getParamBindings( ) )
		{
			addCalculationBinding( b, null );
		}
		boolean isWithTimeDimension = false;
		// A time dimension counts only when it is a non-empty string.
		if (calInfo.getDirectRefBinding( ) != null 
				&& calInfo.getDirectRefBinding( ).getTimeDimension( ) != null 
				&& calInfo.getDirectRefBinding( ).getTimeDimension( ).length() >0)
		{
			isWithTimeDimension = true;
		}
		// getDirectRefBinding() must be non-null here. It is dereferenced without a check.
		validateBRDExpression( BRE.getName( ),
				BRE.getExpression( ),
				BRE.getAggregateFunction( ),
				isNewAggregation,
				isWithTimeDimension );	
	}

	private ComputedColumnHandle addCalculationBindingAndProps( DACalculationInfo calInfo,
			DesignElementHandle refBindingHandle ) throws DAExecutionException
	{
		ComputedColumnHandle columnHandle = null;
		columnHandle = addCalculationBinding( calInfo.getDirectRefBinding( ),
				null );
		DACalculationHelper.addUserProperties( refBindingHandle,
				calInfo.getUserProperties( ) );
		return columnHandle;
	}

	/**
	 * Adds a new calculation binding.
	 */
	private ComputedColumnHandle addCalculationBinding( DABoundDataColumn b,
			String bindingType ) throws DAExecutionException
	{
		// A null binding type defaults to "bre".
		if (bindingType == null)
		{
			bindingType = "bre";
		}
		ComputedColumnHandle bindingHandle = null;
		
		String dataType = "string";
		// COUNT and RANK always produce integers. Other functions use the declared type, or else a
		// type inferred by parsing the expression against the available bindings. A blank
		// expression keeps string.
		if (!"COUNT".equalsIgnoreCase( b.getAggregateFunction( ) ) && 
				!"RANK".equalsIgnoreCase( b.getAggregateFunction( ) ) 
				)
		{
			if (b.getDataType( ) != null )
			{
				dataType = b.getDataType( );
			}
			else
			{
				String expression = b.getExpression( );
				if ( expression != null && expression.trim( ).length( ) > 0 )
				{

					try
					{
						dataType = computeExpressionType( getBirtExpressionParser( getAvailableBindings( ) ),
								expression );
					}
					catch ( BirtExpressionParseException e )
					{
						throw new DAExecutionException( e );
					}
				}	
			}	
		}
		else
		{
			dataType = "integer";
		}
		
		// A binding with the same name is reused as it is. The type computed above does not update
		// it.
		DAColumnBinding columnBinding = getColumnBinding( b.getName( ) );
		if ( columnBinding == null )
		{
			bindingHandle = addColumnBinding( b.getName( ),
					null,
					dataType,
					b.getExpression( ),
					bindingType,
					b.getAggregateFunction( ),
					b.getAggregationOns( ),
					b.getArgments( ),
					null,
					b.getCalculationType( ),
					b.getCalculationArgments( ),
					b.getTimeDimension( ),
					b.getRefDateType( ), 
					b.getRefDateValue( ), 
					true );
		}
		else
		{
			bindingHandle = columnBinding.getColumnBindingHandle( );
		}

		return bindingHandle;
	}

	/**
	 * Returns the computed measure view by its name.
	 * 
	 * @param mv
	 */
	@Override
	public DAMeasureView getComputedMeasure( MeasureView mv )
			throws DAExecutionException
	{
		// namespace
		if ( mv.getMeasureName( ) == null )
		{
			throw new DAExecutionException( 37,
					null );
		}

		// get its view handle
		DAMeasureView measureView = findComputedMeasureViewByName( mv.getMeasureName( ) );

		// existence of measure handle
		if ( measureView == null )
		{
			throw new DAExecutionException( 41,
					new Object[]{
						mv.getMeasureName( ),
					} );	
		}

		return measureView;
	}

	/**
	 * Adds a calculated measure.
	 * 
	 * @param name
	 * @param aggregation
	 * @param index
	 * 
	 * @return calculated measure handle
	 */
	private MeasureViewHandle addComputedMeasure( String name,
			CrosstabAggregation aggregation, int index )
			throws DAExecutionException
	{
		// validate query expression
		String expression = null;
		// The expression is required. A null aggregation or a null expression fails with error 39.
		if ( aggregation == null
				|| ( expression = aggregation.getExpression( ) ) == null )
		{
			throw new DAExecutionException( 39,
					null );
		}

		List<DAColumnBinding> availableBindings = getAvailableBindings( );
		String dataType = null;
		try
		{
			// validate to find data type
			dataType = computeExpressionType( getBirtExpressionParser( availableBindings ),
					expression );
		}
		catch ( BirtExpressionParseException e )
		{
			throw new DAExecutionException( e );
		}

		// add measure
		ComputedMeasureViewHandle addedMeasureHandle = null;

		try
		{
			addedMeasureHandle = this.crosstabHandle.insertComputedMeasure( name,
					index );
		}
		catch ( SemanticException e1 )
		{
			throw new DAExecutionException( e1 );
		}

		// add resulting binding and apply to aggregation cell
		ComputedColumnHandle columnHandle = addColumnBinding( name,
				null,
				dataType,
				expression,
				"bre",
				null,
				null,
				null,
				true );
		DAMeasureView measureView = new DAMeasureView( super.designHandle,
				addedMeasureHandle );
		DAAggregationCell cell = measureView.getCell( );
		cell.addNewDataItem( columnHandle.getName( ) );

		DAMeasureView fromMeasureView = measureView.getAdjacentMeasureView( null );
		if ( fromMeasureView != null )
		{
			DAAggregationCell fromAggCell = fromMeasureView.getCell( );
			if (fromAggCell != null)
			{
				cell.copyStylesFrom(fromAggCell);
			}
		}
		
		applyStyle( measureView.getAggregationCells( ),
				fromMeasureView );

		return addedMeasureHandle;
	}

	/**
	 * Edits a calculated measure.
	 * 
	 * @param mv
	 */
	@Override
	public MeasureViewHandle editComputedMeasure( MeasureView mv )
			throws DAExecutionException
	{
		// namespace
		String newName = mv.getMeasureName( );
		if ( newName == null )
		{
			throw new DAExecutionException( 37,
					null );
		}

		// get its view handle
		DAMeasureView measureView = findComputedMeasureViewByName( newName );

		// existence of measure handle
		if ( measureView == null )
		{
			throw new DAExecutionException( 41,
					new Object[]{
						newName,
					} );
		}

		// edit aggregation
		CrosstabAggregation aggr = mv.getAggregation( );
		String expression = aggr.getExpression( );
		String type = aggr.getDataType( );

		// edit resulting binding
		DAColumnBinding columnBinding = getColumnBinding( newName );
		if ( columnBinding != null )
		{
			columnBinding.setExpression( expression, "bre", type );
		}

		return measureView.getMeasureViewHandle( );
	}

	/**
	 * Finds the calculated measure by its name.
	 * 
	 * @param name
	 */
	private DAMeasureView findComputedMeasureViewByName( String name )
	{
		// A non-computed measure with this name also yields null.
		MeasureViewHandle handle = this.crosstabHandle.getMeasure( name );

		// It is safe to return <code>null</code> if no measure is found.
		if ( handle == null
				|| handle instanceof ComputedMeasureViewHandle == false )
		{
			return null;
		}

		return new DAMeasureView( super.designHandle, handle );
	}

	/**
	 * Delete measure by index
	 */
	@Override
	public void deleteMeasure( int index ) throws DAExecutionException
	{
		DAMeasureView mv = getMeasureView( index );
		if ( mv != null )
		{
			deleteMeasureView( mv );
		}
		else
		{
			throw new DAExecutionException( 51,
					new Object[]{
						index
					} );
		}
	}

	/**
	 * Gets all used binding names of all measure views except specified
	 * measure view.
	 * 
	 * @param mvName
	 *            measure name of excluded measure view
	 * @return all used binding names
	 */
	private Set<String> getOtherMeasureViewBindings( String mvName )
			throws DAExecutionException
	{
		Set<String> result = new HashSet<String>( );

		List<DAMeasureView> views = getMeasureViews( );
		for ( DAMeasureView view : views )
		{
			// A null mvName excludes no view.
			if ( mvName != null && mvName.equals( view.getMeasureName( ) ) )
			{
				continue;
			}
			view.loadColumnBindingNames( result );
		}

		return result;
	}

	/**
	 * Delete measure
	 */
	@Override
	public void deleteMeasure( String name ) throws DAExecutionException
	{
		// get its view handle
		DAMeasureView measureView = getMeasureView( name );

		// existence of measure handle
		if ( measureView != null )
		{
			deleteMeasureView( measureView );
		}
		else
		{
			throw new DAExecutionException( 38,
					new Object[]{
						name,
					} );
		}
	}

	/**
	 * Deletes one measure view. It deletes all relevant filters and sorts.
	 * 
	 * @param measureView
	 */
	private void deleteMeasureView( DAMeasureView measureView )
			throws DAExecutionException
	{
		Map headerCache = null;
		// Dropping the last measure changes the level header cells, so they are cached here,
		// before the drop, and restored from this cache at the end.
		if ( getMeasureCount( ) == 1 )
		{
			// cache header
			headerCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
					true );
		}

		boolean isComputedMeasure = measureView.isComputedMeasure( );

		// cells whose bindings may be removed
		List<DAAggregationCell> cellList = new ArrayList<DAAggregationCell>( );
		cellList.add( measureView.getCell( ) );
		// A plain computed measure only cleans its own cell. Cube measures and linked-data-model
		// measures also clean their aggregation cells.
		if ( !isComputedMeasure || measureView.isLinkedDataModelMeasureView( ))
		{
			cellList.addAll( measureView.getAggregationCells( ) );
		}

		// validate used binding names then delete necessary columns
		Set<String> needRemovedBindings = new HashSet<String>( );
		String currentMVName = measureView.getMeasureName( );
		// validate no other measure view referred the same column reference
		Set<String> otherMeasureViewRef = getOtherMeasureViewBindings( currentMVName );
		// detect keys not in other measure views
		for ( DAAggregationCell cell : cellList )
		{
			for ( DADesignElement de : cell.getAllDesignElements( ) )
			{
				if ( de instanceof DADataItem )
				{
					DADataItem dataItem = (DADataItem) de;
					// For a cube measure, only data items whose binding refers back to this
					// measure are removal candidates. For a computed measure, every data item in
					// its cells is a candidate.
					if ( !isComputedMeasure
							&& ( dataItem.getColumnBinding( ) == null || !currentMVName.equals( dataItem.getColumnBinding( )
									.getRefMeasureName( isLinkedDataModel( ) ) ) ) )
					{
						continue;
					}
					String reference = dataItem.getResultSetColumn( );
					// A binding still used by another measure view is kept, so deleting one
					// measure never breaks another.
					if ( otherMeasureViewRef.contains( reference ) == false )
					{
						// detected
						needRemovedBindings.add( reference );
					}
				}
			}
		}

		DesignElementHandle handle = measureView.getElementHandle( );
		try
		{
			handle.drop( );
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}

		// delete filters be used
		DAFilterHelper.deleteFilterByRefKeyBindings( this,
				needRemovedBindings );
		
		// delete filters be used
		int measureCount = this.crosstabHandle.getMeasureCount( );
		// The count is read after the drop, so the removed view is not visited. A count of zero
		// means the last measure was removed, and the loop below then clears each level's
		// aggregation header.
		for ( int i = 0; i < measureCount; i++ )
		{
			DAMeasureView mView = getMeasureView( i );
			DAFilterHelper.deleteFilterByRefKeyBindings( mView,
					needRemovedBindings );
		}

		// delete sorts be used
		List<DALevelView> levelViews = getLevelViews( 0 );
		levelViews.addAll( getLevelViews( 1 ) );

		// delete sort
		for ( DALevelView levelView : levelViews )
		{
			// delete filters be used
			DAFilterHelper.deleteFilterByRefKeyBindings( levelView,
					needRemovedBindings );
			// delete sort keys
			levelView.clearSortByKeyBindings( needRemovedBindings );

			if ( measureCount <= 0 )
			{
				levelView.clearAggregationHeader( );
			}
		}

		// delete validated column binding
		for ( String str : needRemovedBindings )
		{
			ComputedColumnHandle ccHandle = getComputedColumnHandle( str );
			try
			{
				if ( ccHandle != null )
				{
					ccHandle.drop( );
				}
			}
			catch ( PropertyValueException e )
			{
				throw new DAExecutionException( e );
			}

		}

		// headerCache is non-null only when this call removed the last measure.
		if ( headerCache != null )
		{
			DACrosstabUtil.synchronizeLevelHeader( this.crosstabHandle,
					headerCache );
		}
	}

	/**
	 * Removes excluded measures.
	 * 
	 * @param keptMeasureNameList
	 * @param keepComputed
	 */
	@Override
	public void removeExcludedMeasures( List keptMeasureNameList,
			boolean keepComputed ) throws DAExecutionException
	{
		// A null list means keep everything. An empty list deletes every listed measure.
		if ( keptMeasureNameList == null )
		{
			return;
		}

		// all measures
		for ( String measureName : DACrosstabUtil.getAllMeasureNames( this.crosstabHandle,
				keepComputed ) )
		{
			if ( keptMeasureNameList.contains( measureName ) == false )
			{
				deleteMeasure( measureName );
			}
		}
	}

	/**
	 * Hides the measure header.
	 */
	@Override
	public void hideMeasureHeader( boolean hide ) throws DAExecutionException
	{
		try
		{
			// backup header and footer cells
			boolean hasInnerMostLevel = false;
			boolean hasTotal = false, hasRedundantHeader = false;
			Map footerRowCache = null;
			// When showing the header, an axis without a level header only needs its axis-1 header
			// cells cached. In every other case the full set of level header cells is cached
			// below.
			if ( hide == false )
			{
				hasInnerMostLevel = DACrosstabUtil.hasLevelHeader( this.crosstabHandle,
						0 );

				int[] info = CrosstabUtil.getCrosstabHeaderRowAndColumnCount( this.crosstabHandle );
				// header and footer level header
				hasTotal = info[0] == 1;
				// A header row count of 1 together with a level header on axis 0 means the level
				// header of axis 1 must be shown again after synchronizing.
				hasRedundantHeader = hasTotal && hasInnerMostLevel;

				if ( hasInnerMostLevel == false )
				{
					footerRowCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
							1,
							true );
				}
			}

			if ( footerRowCache == null )
			{
				footerRowCache = DACrosstabUtil.getLevelHeaderCells( this.crosstabHandle,
						true );
			}
			// hide
			this.crosstabHandle.setHideMeasureHeader( hide );

			// adjust header and footer
			DACrosstabUtil.synchronizeLevelHeader( this.crosstabHandle,
					footerRowCache );

			// show the level header of axis 1
			if ( hasRedundantHeader )
			{
				try
				{
					// This runs after synchronizeLevelHeader, so the restored cells are not
					// overwritten by it.
					DACrosstabUtil.showLevelHeader( this.crosstabHandle, 1 );
				}
				catch ( SemanticException e )
				{
					throw new DAExecutionException( e );
				}
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Hides or shows the level header.
	 * 
	 * @param hide
	 *            true: hide header of indexed level
	 * @param levelIdx
	 *            level index
	 */
	@Override
	public void hideLevelHeader( boolean hide, int levelIdx )
			throws DAExecutionException
	{
		try
		{
			if ( hide )
			{
				DACrosstabUtil.hideLevelHeader( this.getReportItem( ), levelIdx );
			}
			else
			{
				DACrosstabUtil.showLevelHeader( this.getReportItem( ), levelIdx );
			}
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
	}

	/**
	 * Returns the measure view of the given name, failing if it is not defined.
	 * 
	 * @param name
	 */
	@Override
	public DAMeasureView getRequiredMeasureView( String name )
			throws DAExecutionException
	{
		// get its view handle
		MeasureViewHandle handle = this.crosstabHandle.getMeasure( name );

		// existence of measure handle
		if ( handle == null )
		{
			throw new DAExecutionException( 38,
					new Object[]{
						name,
					} );
		}

		return new DAMeasureView( super.designHandle, handle );
	}

}
