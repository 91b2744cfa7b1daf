package com.obvivio.da.model.crosstab.impl;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.datatype.DACachedMeasureData;
import com.obvivio.da.datatype.FormatConverter;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDAColumnBinding;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.chart.impl.util.DAChartUtil;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.IDAMeasureView;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.helper.DADrillHelper;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.model.impl.DADataItem;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.MeasureGroup;
import com.obvivio.schemas.MeasureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.chart.reportitem.api.ChartCubeUtil;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.ComputedMeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.FormatValue;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * 
 * Common APIs for crosstab and measure group.
 */
public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants
{

	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	private DACube cube = null;


	/**
	 * Delete one dimension, refresh task and level link
	 * 
	 * @param axisType
	 * @param dimensionIndex
	 *            index in local axis
	 * @param levelViewList
	 * @throws DAExecutionException
	 */
	@Override
	public void deleteDimension( int axisType, int dimensionIndex,
			List<LevelView> levelViewList) throws DAExecutionException
	{
		CrosstabViewHandle crosstabView = getRequiredCrosstabView(getAxisType(axisType));

		// 1. Synchronize bindings

		try
		{
			// 1.1 check the dimension exists
			DimensionViewHandle dimension = crosstabView.getDimension(dimensionIndex);
			if(dimension == null)
				throw new DAExecutionException(58,new Object[] { dimensionIndex });

			// 1.2 cache level header cells map
			Map cellMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);

			// 1.3 collect the levels to delete
			DADimensionView dimensionView = new DADimensionView(designHandle, dimension);
			// When no levels are given, the whole dimension is the target, so every level it shows
			// is collected for the binding, usage and member checks below.
			List list =  (List) levelViewList;
			if (levelViewList == null
					|| levelViewList.size() <= 0){
				list =  Arrays.asList(dimensionView.getView()
						.getLevels()
						.getLevelView());
			}
			

			// The grand-total state has to be captured before anything is removed, because
			// updateGrandTotalBindingExpr restores totals from this snapshot once the axis has
			// changed.
			Map<Integer, List[]> cacheStatus = cacheGrandTotalOnDetail();
			// Synchronize level bindings and calculation bindings
			synchronizeLevelChangesForDeleteDimension(dimensionView, list);

		

			// A level still used by a custom binding, filter or computed measure stops the delete
			// with error 71 before any dimension or level is removed.
			if (checkLevelUsed(dimensionView, list))// check level is used
			{
				throw new DAExecutionException(
						71, null);
			}
			boolean linkedDataModel = this.isLinkedDataModel();

			// verify members
			if (!linkedDataModel)
			{
				verifyMembersForDelete(crosstabView, dimension
						.getCubeDimensionName(), list );
			}
			// The measure-to-binding map must be read before the removal. It is cached in the
			// thread context, so the first snapshot taken wins and later calls return that same
			// map.
			Map<String, String> oldBindingsMap = getOldMeasureBindingMap();

			if (levelViewList == null
					|| levelViewList.size() <= 0)
			{
				crosstabView.removeDimension(dimensionIndex);
			}
			else
			{

				// Removing only some levels can still empty the dimension, so the level count is
				// checked again below.
				dimensionView.removeLevels(levelViewList);
				// remove dimension from axis if all its levels were removed
				if (dimension.getLevelCount() <= 0)
				{
					crosstabView.removeDimension(dimensionIndex);
				}
				else
				{
					// Don't apply sort if the model is linked datamodel
					if(!isLinkedDataModel( ))
					{
						// Apply default sort
						dimensionView.applyDefaultSort( );
					}
				}
			}

			// verify members
			if (linkedDataModel)
			{
				verifyMembers(crosstabView);
			}

			// 2. Update bindings and filters
			updateComputedMeasureBinding(oldBindingsMap);

			synchronizeTotalBindings();
			updateGrandTotalBindingExpr(cacheStatus);
			// This restores the level header cells cached before the removal, so header contents
			// survive the layout change.
			DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, cellMap);

		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}

	}
	
	/**
	 * Recomputes which levels measure bindings aggregate on once the listed levels are gone. The
	 * pair is the innermost level left on this axis plus the innermost level of the opposite axis.
	 * For example, if the axis shows D/Year, D/Quarter and D/Month and Month is deleted, D/Quarter
	 * becomes the inner level for this axis.
	 */
	private void synchronizeLevelChangesForDeleteDimension(DADimensionView dimensionView,List<LevelView> list)
			throws DAExecutionException,SemanticException{
		
		int dimensionAxisType = dimensionView.getAxisType();
		List<String> bindingNameList = getAllFullLevelNames(dimensionAxisType);
		List<String> toDeletenBindingList = new ArrayList<String>();
		List<String> availableBindingList = new ArrayList();
		for(Iterator it = list.iterator();it.hasNext();){
			LevelView level = (LevelView) it.next();
			String levelBindingName = CubeUtil.getFullLevelName(
					dimensionView.getReportItem().getCubeDimensionName(), level.getLevelName());
			toDeletenBindingList.add(levelBindingName);
		}
		for(Iterator it = bindingNameList.iterator();it.hasNext();){
			String name = (String) it.next();
			if(!toDeletenBindingList.contains(name)){
				availableBindingList.add(name );
			}
				
		}
		String availableInnerLevel = null;
		// Binding names come back ordered outer to inner, so the last remaining one is the new
		// innermost level.
		if(!availableBindingList.isEmpty())
			availableInnerLevel = availableBindingList.get(availableBindingList.size() -1);
		List crosstabLevels = new ArrayList();
		if(availableInnerLevel != null)
			crosstabLevels.add(availableInnerLevel);
		int oppositeAxisType = CrosstabModelUtil
		.getOppositeAxisType(dimensionAxisType);
		LevelViewHandle innerLevel = CrosstabModelUtil
		.getInnerMostLevel(getReportItem(), oppositeAxisType);
		if (innerLevel != null)
		{
			String name = innerLevel.getCubeLevelName( );
			if (name != null)
			{
				crosstabLevels.add( name );
			}
		}
		List availableBindings = getAvailableBindings();
		// If no level remains on this axis, the percent-of-row and percent-of-column functions are
		// left unchanged.
		if(!availableBindingList.isEmpty())
			DACalculationHelper.updatePctRowAndPctColumnFunction(availableBindings, 
					dimensionAxisType,availableInnerLevel );
		DACalculationHelper.updateCubeMeasureInternalBindings( availableBindings, crosstabLevels );
		DACalculationHelper.updateRTPComputedMeasureBindings( availableBindings, crosstabLevels );
	}

	/**
	 * Snapshot taken before a structural change. Only the first call in a thread context builds
	 * it.
	 */
	private Map<String, String> getOldMeasureBindingMap( ) throws DAExecutionException
	{
		DACachedMeasureData cachedData = DAThreadLocal.getContext( )
				.getCachedMeasureData( );
		Map<String, String> map = cachedData.getOldMeasureBindingMap( );
		if (map != null)
			return map;

		map = getMeasureBindingMap( );
		cachedData.setOldMeasureBindingMap( map );
		return map;
	}

	/**
	 * Snapshot taken after the change, compared with the old one to find renamed measure bindings.
	 */
	private Map<String, String> getNewMeasureBindingMap( ) throws DAExecutionException
	{
		DACachedMeasureData cachedData = DAThreadLocal.getContext( )
				.getCachedMeasureData( );
		Map<String, String> map = cachedData.getNewMeasureBindingMap( );
		if (map != null)
			return map;

		map = getMeasureBindingMap( );
		cachedData.setNewMeasureBindingMap( map );
		return map;
	}

	/**
	 * Maps measure name to the name of its cell's binding. Cube measures and linked-model computed
	 * measures are included; computed measures of a non-linked model are not.
	 */
	private Map<String, String> getMeasureBindingMap( ) throws DAExecutionException
	{
		Map<String, String> map = new HashMap<String, String>( );

		for (int i = 0; i < getMeasureCount( ); i++)
		{
			DAMeasureView measureView = (DAMeasureView) getMeasureView( i );
			if (!measureView.isComputedMeasure( )
					|| measureView.isLinkedDataModelMeasureView( ))
			{
				String measureName = measureView.getMeasureName( );
				String bindingName = measureView.getCell( )
						.getColumnBinding( )
						.getName( );
				map.put( measureName, bindingName );
			}
		}

		return map;
	}

	

	
	private void synchronizeLevelChanges( Map<String, String> measureBindingMap,
			int dimensionAxisType, Map<Integer, List[]> cacheStatus )
			throws DAExecutionException, SemanticException
	{
		// 1. update level related bindings, e.g, custom binding, computed
		// measure binding
		updateComputedMeasureBinding(measureBindingMap);
		
		
		DACalculationHelper.updatePctRowAndPctColumnFunction(
				getAvailableBindings( ),
				dimensionAxisType,
				getInnerMostLevelName(dimensionAxisType));
		DACalculationHelper.updateCubeMeasureInternalBindings( getAvailableBindings( ),
				getReportItem( ) );
		DACalculationHelper.updateRTPComputedMeasureBindings( getAvailableBindings( ),
				getReportItem( ) );

		// 2. update grand-total

	
		synchronizeTotalBindings();
		updateGrandTotalBindingExpr(cacheStatus);

		
	}

	
	/**
	 * Only measures present in both maps whose binding name changed are handled. For example, with
	 * old {Revenue→A} and new {Revenue→B}, user properties and computed-measure bindings that
	 * refer to A are rewritten to B. Format rules keyed on A are then removed from the Revenue
	 * cell.
	 */
	private void updateComputedMeasureBinding(
			Map<String, String> oldMeasureBindingMap )
			throws DAExecutionException
	{
		if (oldMeasureBindingMap != null)
		{
			// update computed measure's binding
			List userPropBindingList = crosstabHandle.getComputedMeasures( );
			Map<String, String> newMeasureBindingMap = getNewMeasureBindingMap( );
			DACube cube = getCube( );
			for (Iterator<Map.Entry<String, String>> iter = oldMeasureBindingMap.entrySet( )
					.iterator( ); iter.hasNext( );)
			{
				Map.Entry<String,String> entry = (Map.Entry<String, String>) iter.next( );
				String measureName = (String) entry.getKey( );

				String oldBindingName = (String) oldMeasureBindingMap.get( measureName );
				String newBindingName = (String) newMeasureBindingMap.get( measureName );
				if(oldBindingName == null)
					continue;
				if(newBindingName == null)
					continue;
				if(oldBindingName.equals( newBindingName ))
					continue;

				DACalculationHelper.updateUserProps( userPropBindingList,
						oldBindingName,
						newBindingName );
				DACalculationHelper.updateComputedMeasureBinding( getComputedMeasureBindings( getAvailableBindings( ) ),
						oldBindingName,
						newBindingName,cube );
				DAMeasureView mView = (DAMeasureView) getMeasureView( measureName );
				if(mView != null){
					DAAggregationCell cell  = (DAAggregationCell) mView.getCell( );
					if(cell != null) cell.removeFormatRules( oldBindingName  );
					
				}
			}			

		}
	}

	
	private void verifyMembersForAdd( CrosstabViewHandle crosstabView,
			DimensionViewHandle dimension, List<LevelView> list)
			throws DAExecutionException
	{
		if (list == null || list.size() <= 0)
			return;

		int count = list.size();
		LevelView innerMostLevel = (LevelView) list.get(count - 1);
		LevelHandle lh = dimension
				.getCubeDimension( )
				.getDefaultHierarchy( )
				.getLevel( innerMostLevel.getLevelName( ) );
		if (lh == null)
			return;
		
		int index = lh.getIndex( );

		count = dimension.getLevelCount( );
		for (int i = 0; i < count; i++)
		{
			LevelViewHandle lvh = dimension.getLevel( i );
			LevelHandle level = lvh.getCubeLevel( );
			if (level == null || level.getIndex( ) <= index)
				continue;

			String levelName = level.getName( );
			DADrillHelper.verifyMembers( crosstabView, dimension.getCubeDimensionName( ),
					levelName );
			break;
		}
	}

	/**
	 * Items in the list may be LevelView objects or plain level-name strings. Only the first one
	 * is used as the drill-to level, and it is null when the list is empty.
	 */
	private void verifyMembersForDelete( CrosstabViewHandle crosstabView,
			String dimensionName, List levelList ) throws DAExecutionException
	{
		String drillToLevel = null;
		if (levelList != null && levelList.size() > 0)
		{

			Object obj = levelList.get( 0 );
			if (obj instanceof LevelView )
			{
				drillToLevel = ( (LevelView) obj ).getLevelName( );
			}
			else
			{
				drillToLevel = ( (String) obj );
			}
		}
		DADrillHelper.verifyMembers( crosstabView, dimensionName, drillToLevel );
	}

	private void verifyMembers( CrosstabViewHandle crosstabView )
			throws DAExecutionException
	{
		if (crosstabView == null)
			return;

		List<String> fullNames = getAllFullLevelNames( crosstabView.getAxisType() );
		DADrillHelper.verifyMembers( crosstabView, fullNames );
	}

	/**
	 * Update all aggregation cells
	 */
	@Override
	public void updateAllAggregationCells( ) throws DAExecutionException
	{
		updateAllAggregationCells( true );

	}

	/**
	 * Update all aggregation cells
	 */
	@Override
 	public void updateAllAggregationCells( boolean updateChartColor ) throws DAExecutionException
	{	
 		
		int vCount = crosstabHandle.getMeasureCount( );

		for (int i = 0; i < vCount; i++)
		{
			DAMeasureView measureView = (DAMeasureView) getMeasureView( i );
			if (measureView == null)
				continue;

			MeasureViewHandle mView = (MeasureViewHandle) measureView.getMeasureViewHandle( );
			// computed measures of a non-linked data model are skipped
			if(	mView instanceof ComputedMeasureViewHandle && !measureView.isLinkedDataModelMeasureView( ))
			{
				continue;
			}
			updateAggregationCell( mView.getCell( ), updateChartColor );
			for (int j = 0; j < mView.getAggregationCount( ); j++) {
				updateAggregationCell( mView
						.getAggregationCell( j ), updateChartColor );
			}
			try
			{
				DACrosstabUtil.removeEmptyGrandTotalCell(crosstabHandle, mView);
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}

		// With no measures left, grand totals on both axes and comparison filters have nothing to
		// aggregate, so they are removed.
		if(vCount <= 0){
			removeAllGrandTotals( 0 );
			removeAllGrandTotals( 1 );
			removeAllComparisonFilter();
		}
	}

	/**
	 * Update aggregation cell
	 * 
	 * @param handle
	 * @param updateChartColor
	 * @throws DAExecutionException
	 */
	public void updateAggregationCell( AggregationCellHandle handle, boolean updateChartColor ) throws DAExecutionException
	{

		if( handle == null )
			return;
		
		List contents = handle.getContents( );
		if( contents == null || contents.size( ) < 1 )
			return;

		for( Iterator it = contents.iterator( ); it.hasNext( ); )
		{
			Object obj = it.next( );
			if( obj == null )
				continue;

			if( !( obj instanceof ExtendedItemHandle ) )
				continue;

			ExtendedItemHandle eHandle = (ExtendedItemHandle) obj;

			// Any chart handle ends processing of that content item. Only plot charts are updated,
			// and other chart kinds are never treated as flash gadgets.
			if( ChartCubeUtil.isChartHandle( obj ) )
			{
				if( ChartCubeUtil.isPlotChart( eHandle ) )
				{
					// Update normal chart
					DAChartUtil.updateNormalChart( handle,
							eHandle,
							updateChartColor,
							isLinkedDataModel( ) );
				}
				continue;
			}

			// try to update flash gadget
			if( DAChartUtil.isFlashGadget( eHandle ))
			{
				// Flash gadgets are updated against this crosstab's own design element, not the
				// aggregation cell.
				DAChartUtil.updateFlashGadget( (ReportItemHandle) designElementHandle,
						eHandle,
						updateChartColor );
			} 
		}
	}


	/**
	 * Returns true when a custom binding, a filter or a computed measure uses one of the listed
	 * levels. A level binding referenced by another computed measure's binding throws error 44
	 * naming that binding instead.
	 */
	private boolean checkLevelUsed( IDADimensionView dimensionView,
			List<LevelView> levelViewList)
			throws DAExecutionException
	{
		if (dimensionView == null || levelViewList == null)
			return false;


		List<DALevelView> levelViews = getLevelViews(0);
		levelViews.addAll( getLevelViews(1) );

		List<DAColumnBinding> crosstabBindings = getAvailableBindings();


		// Get binding names of level be deleted.
		List<String> levelNames = new ArrayList<String>();
		// Full level names are built as dimension plus level, matching how bindings refer to
		// levels.
		String cubeDimensionName = ( (DADimensionView) dimensionView ).getReportItem( )
				.getCubeDimensionName( );
		for (LevelView levelView : levelViewList)
		{
			String fullLevelName = CubeUtil.getFullLevelName( cubeDimensionName,
					levelView.getLevelName( ) );
			levelNames.add( fullLevelName );
		}
		
		// check custom binding
		if(DAChartUtil.checkLevelUsed(getReportItem(),
				crosstabBindings,
				levelNames))
		{
			return true;
		}

		if(DAFilterHelper.checkLevelUsed( levelNames,
				levelViews,crosstabBindings )){
			return true;
		}
		// Check computed measure
		if (DACalculationHelper.checkLevelUsed( levelNames,
				getComputedMeasureBindings(crosstabBindings),
				getCube( ),
				dimensionView ))
		{
			return true;
		}
		Set<String> bindings = dimensionView.getLevelBindings(levelViewList);
		List<String> list = new ArrayList();
		list.addAll(bindings);
		String refBinding = checkBindingsRefByOtherMeasureBindings(list);
		if(refBinding != null)
			throw new DAExecutionException(44, new String[]{refBinding});	
		return false;
	}
	/**
	 * Collects the cell bindings of non-linked computed measures, plus any available binding
	 * recognised as a computed measure parameter.
	 */
	private List<DAColumnBinding> getComputedMeasureBindings(List<DAColumnBinding> bindings) throws DAExecutionException
	{
		List<DAColumnBinding> computedBindingList = new ArrayList<DAColumnBinding>();
			
		
		for(int i = 0; i < getMeasureCount();i++)
		{
			DAMeasureView measure = (DAMeasureView) getMeasureView(i);
			if ( !measure.isComputedMeasure() 
					|| measure.isLinkedDataModelMeasureView( ) )
					continue;
			DAColumnBinding binding  = (DAColumnBinding) measure.getCell().getColumnBinding();
			computedBindingList.add( binding );
		}
		
		for(DAColumnBinding binding : bindings)
		{
			if (DACalculationHelper.isComputedMeasureParamBinding(binding.getName()))
				computedBindingList.add(binding);
		}
		return computedBindingList;
	}
	private String checkBindingsRefByOtherMeasureBindings( List<String> bindingNames )
			throws DAExecutionException
	{
		List<IDAColumnBinding> otherBindings = new ArrayList();
		int measureCount = crosstabHandle.getMeasureCount( );
		for( int i = 0 ; i < measureCount ; i++ )
		{
			IDAMeasureView mv = getMeasureView( i );
			if ( mv.isComputedMeasure( ) && !mv.isLinkedDataModelMeasureView( )
					&& mv.getCell( ) != null)
			{
				IDADataItem item = mv.getCell( )
						.getDataItem( );
				if (item == null)
				{
					continue;
				}
				IDAColumnBinding binding = (IDAColumnBinding) item.getColumnBinding( );
				if (binding == null)
				{
					continue;
				}
				otherBindings.add( binding );
			}

		}

		for ( IDAColumnBinding binding : otherBindings )
		{
			// A binding that is itself being deleted is not counted as a reference to the others.
			if (bindingNames.contains(binding.getName()))
			{
				continue;
			}
			Set<String> refNames = binding.getRefDataBindingNames(this, true);
			for( String name : bindingNames )
			{
				if( refNames.contains( name ) )
				{
					return name ;
				}
			}
		}

		return null;
	}
	private String checkBindingRefByOtherBindings( List<DAColumnBinding> availableBindings,
			String name ) throws DAExecutionException
	{
		if( availableBindings == null )
		{
			availableBindings = getAvailableBindings( );
		}

		for( Iterator<DAColumnBinding> it = availableBindings.iterator( ); it.hasNext( ); )
		{
			DAColumnBinding cBinding = (DAColumnBinding) it.next( );

			if( cBinding.getName( ).equals( name ) )
				continue;

			Set<String> refNames = cBinding.getRefDataBindingNames( this,false);
			if( refNames.contains( name ) )
				return cBinding.getName( );
		}
		return null;
	}

	/**
	 * 
	 * @param dimensionName
	 * @param levelViewList
	 * @throws DAExecutionException
	 */
	@Override
	public void deleteDimension( String dimensionName,
			List<LevelView> levelViewList ) throws DAExecutionException
	{
		if( dimensionName == null )
			throw new DAExecutionException( 31,
					null );
		
		DimensionViewHandle dimensionView = crosstabHandle.getDimension( dimensionName );
		if( dimensionView != null )
		{
			// Passes the dimension's own axis type and its index within that axis.
			deleteDimension( dimensionView.getAxisType( ),
					dimensionView.getIndex( ),
					(List) levelViewList );
		}
		else
			throw new DAExecutionException( 32,
					new Object[] {
						dimensionName
					} );
	}

	/**
	 * Names in the list are kept, and every other dimension is deleted with all its levels. A null
	 * list deletes nothing.
	 */
	@Override
	public void removeExcludedDimensions( List excludedDimensionNames )
			throws DAExecutionException
	{
		if( excludedDimensionNames == null )
			return;

		for( String dimName : DACrosstabUtil.getAllDimensionNames( crosstabHandle ) )
		{
			if( excludedDimensionNames.contains( dimName ) )
			{
				continue;
			}

			deleteDimension( dimName, null );
		}

	}

	/**
	 * Answer the count of dimesions
	 * 
	 * @return count of dimesions in crosstab
	 */
	@Override
	public int getDimensionCount( )
	{
		// The total covers both axes, 0 and 1.
		return crosstabHandle.getDimensionCount( 0 )
				+ crosstabHandle.getDimensionCount( 1 );
	}

	/**
	 * 
	 * @param mView
	 * @throws DAExecutionException
	 */
	@Override
	public MeasureViewHandle addMeasure( MeasureView mView )
			throws DAExecutionException
	{
		// A negative index is treated as inserting at the front.
		int index = mView.getIndex( );
		if( index < 0 )
			index = 0;
		
		String measureName = mView.getMeasureName( );
		if( measureName == null )
			throw new DAExecutionException( 37,
					null );

		MeasureViewHandle measureView = null;
		
		MeasureHandle measureHandle = crosstabHandle.getCube( )
				.getMeasure( measureName );


		// Returns null when the cube has no measure with this name. An already-present measure is
		// returned as is, without inserting it again.
		if( measureHandle != null )
		{
			measureView = crosstabHandle.getMeasure( measureName );
			if( measureView == null )
			{
				measureView = addMeasure( measureHandle,
						index,
						mView.getAggregation( ) != null ? mView.getAggregation( ).getFunction( ) : null );
			}
		}
		return measureView;
	}

	/**
	 * Make all measures in measure group insert crosstab
	 * 
	 * @param index
	 *            , insert index
	 * @param measureGroup
	 * @throws DAExecutionException
	 */
	@Override
	public void addMeasureGroup( int index, MeasureGroup measureGroup )
			throws DAExecutionException
	{

		if( index < 0 )
			index = 0;
		
		String measureGroupName = measureGroup.getName( );
		if( measureGroupName == null )
			throw new DAExecutionException( 60,
					null );
		// If the cube has no measure group list, nothing is added and no error is raised.
		List mgList = crosstabHandle.getCube( )
				.getListProperty( "measureGroups" );

		if( mgList == null )
			return;

		for( Iterator it = mgList.iterator( ); it.hasNext( ); )
		{
			MeasureGroupHandle mgh = (MeasureGroupHandle) it.next( );
			if( mgh.getName( ).equals( measureGroupName ) )
			{
				List mList = mgh.getListProperty( "measures" );

				if( mList == null )
					return;

				for( Iterator mit = mList.iterator( ); mit.hasNext( ); )
				{
					MeasureHandle mh = (MeasureHandle) mit.next( );
					if( !mh.isVisible( ) )
						continue;

					MeasureViewHandle mView = crosstabHandle.getMeasure( mh.getName( ) );

					if( mView != null )
						continue;

					// The index advances only for inserted measures, so the group's order is kept.
					// Hidden measures and measures already shown do not use up a position.
					addMeasure( mh, index++, null );
				}
				return;
			}

		}
		// Error 61 means no measure group in the cube matches the name.
		throw new DAExecutionException( 61,
				null );
	}

	/**
	 * 
	 * @param measureName
	 *            measure name
	 */
	@Override
	public boolean isCubeMeasure( String measureName ) throws DAExecutionException
	{
		if( measureName == null )
			throw new DAExecutionException( 37,
					null );

		if( crosstabHandle.getCube( ).getMeasure( measureName ) != null )
			return true;

		return false;
	}

	/**
	 * 
	 * @param measureName
	 *            measure name
	 * @return measure handle
	 */
	@Override
	public MeasureHandle getMeasureHandle( String measureName ) throws DAExecutionException
	{
		if( measureName == null )
			throw new DAExecutionException( 37,
					null );

		return crosstabHandle.getCube( ).getMeasure( measureName );

	}

	@Override
	public MeasureViewHandle addMeasure( MeasureHandle measureHandle,
			int insertPosition, String function ) throws DAExecutionException
	{
		Map cellMap = null;
		int adjustRow = 0;
		
		// Adding the first measure changes the header layout. The level header cells are cached so
		// they can be restored afterwards.
		if(getMeasureCount() <= 0)
		{
			int[] headerCount = CrosstabUtil.getCrosstabHeaderRowAndColumnCount(crosstabHandle);
			// A single header row that holds the axis-0 level header needs the level headers shown
			// again once the measure is in place.
			if (headerCount[0] ==1 && DACrosstabUtil.hasLevelHeader(crosstabHandle, 0))
			{
				adjustRow = 1;
			}
			
			// get the cells of level header
			cellMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle,
				true);
		}
		MeasureViewHandle measureView = null;
		try
		{
			measureView = crosstabHandle.insertMeasure( measureHandle,
					insertPosition );
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}

		// get aggregation cell
		DAMeasureView view = new DAMeasureView(designHandle,  measureView);
		view.setCrosstab( this );

		DAAggregationCell cell = view.getCell( );

		// apply the same style of left or right
		
		DAMeasureView adv = view.getAdjacentMeasureView( null );
		// The new cell copies the styles of the adjacent measure's cell, when there is one, so it
		// matches its neighbours.
		if( adv != null )
		{
			DAAggregationCell adv_Cell = adv.getCell( );
			if( adv_Cell != null )
				cell.copyStylesFrom( adv_Cell );

		}
		
		
		// update data format and binding type
		DADataItem idDataItem = cell.getDataItem( );
		if (idDataItem != null)
		{
			// The measure's format property and data type decide the display format of the data
			// item.
			FormatValue formatValue = (FormatValue) ( measureHandle.getPropertyHandle( "format" ) ).getValue( );
			String type = measureHandle.getDataType( );
			if (formatValue != null)
			{
				idDataItem.setFormat( FormatConverter.toFormatType( type ), formatValue );
			}
			
			// set binding type and expression
			String bindingName = view.getMeasureName( );
			// The binding is named after the measure and uses the given aggregation function; a
			// null function leaves the choice to updateMeasureBinding.
			updateMeasureBinding( idDataItem, function, bindingName );
		
			String alignment = measureHandle
                    .getAlignment( );
			if(alignment != null)
			{
				idDataItem.setAlignment(alignment);
			}
		}

		applyStyle( view.getAggregationCells( ), adv );
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, cellMap);
		
		if(adjustRow !=0)
		{
			// show level headers.
			try
			{
				DACrosstabUtil.showLevelHeader(crosstabHandle, 1);
			}
			catch (SemanticException e)
			{
				throw new DAExecutionException(e);
			}
		}
		return measureView;
	}

}
