package com.obvivio.da.model.crosstab.impl;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDALevelView;
import com.obvivio.da.model.crosstab.IDAMeasureView;
import com.obvivio.da.model.crosstab.helper.DADrillHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.resource.DAMessages;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.CrosstabComparisonCondition;
import com.obvivio.schemas.CrosstabComparisonValue;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.internal.CrosstabModelUtil;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.MemberValueHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.PropertyValueException;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

public final class DACrosstab extends DACrosstabItem implements IDACrosstab,IDAConstants{

	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	
	@Override
	public DAMeasureView getMeasureView(String cubeMeasureName) {
		if(cubeMeasureName == null){
			return null;
		}
		
		// When the crosstab has no measure by this name, a linked data model falls back to the
		// computed measure whose referenced measure has this name. Any other model returns null.
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(cubeMeasureName);
		if(measureViewHandle == null){
			/*
			 * For linked data model: look up the computed measure referring to this name.
			 */
			if(isLinkedDataModel()){
				Iterator<DAMeasureView> iterator = getMeasureViews().iterator();
				DAMeasureView measureView;
				while(iterator.hasNext()){
					measureView = iterator.next();
					if(measureView.isComputedMeasure() && cubeMeasureName.equals(measureView.getRefMeasureName())){
						return measureView;
					}
				}
				return null;
			}
			
			return null;
		}
		
		// A new wrapper is created on every call.
		return new DAMeasureView(designHandle, measureViewHandle);
	}
	
	@Override
	public IDAMeasureView getLinkedDataModelMeasureView(String baseMeasureName, String function) throws DAExecutionException {
		Iterator<DAMeasureView> measureViews = getMeasureViews().iterator();
		DAMeasureView daMeasureView;
		String measureName;
		String aggregateFunction;
		while(measureViews.hasNext()){
			daMeasureView = measureViews.next();
			if(daMeasureView.isLinkedDataModelMeasureView()){
				measureName = daMeasureView.getRefMeasureName();
				aggregateFunction = daMeasureView.getAggregateFunction();
				// The base measure name must match exactly, while the aggregate function is
				// compared without regard to case. Measures with a null name or function never
				// match.
				if(measureName != null && aggregateFunction != null && measureName.equals(baseMeasureName) && aggregateFunction.equalsIgnoreCase(function)){
					return daMeasureView;
				}
				
			}
		}
		return null;
	}
	
	@Override
	public DALevelView getRequiredLevelView(String cubeLevelName) throws DAExecutionException{
		DALevelView daLevelView = getLevelView(cubeLevelName);
		if(daLevelView == null)
			throw new DAExecutionException(36,new Object[]{cubeLevelName});
		return daLevelView;
	}

	@Override
	public DALevelView getLevelView(String fullLevelName)throws DAExecutionException{
		// The full name is split into the dimension name at index 0 and the level name at index 1.
		// An unknown dimension returns null rather than throwing.
		String[] levelNames = splitLevelName(fullLevelName);
		DADimensionView dimensionView = getDimensionView(levelNames[0]);
		if(dimensionView == null){
			return null;
		}
		return dimensionView.getLevelView(levelNames[1]);
	}

	@Override
	public DALevelView getLevelView(int axisType,int index)throws DAExecutionException{
		return new DALevelView(designHandle, getLevelViewHandle(axisType, index));
	}
	
	@Override
	public List<DALevelView> getLevelViews(int axisType){
		List<DALevelView> levelViewList = new ArrayList<DALevelView>();
		List<LevelViewHandle> levelViewHandleList = getLevelViewHandles(axisType);
		for(LevelViewHandle levelViewHandle: levelViewHandleList){
			levelViewList.add(new DALevelView(designHandle, levelViewHandle));
		}
		return levelViewList;
	}
	
	@SuppressWarnings("unchecked")
	private List<LevelViewHandle> getLevelViewHandles(int axisType){
		List<LevelViewHandle> levelViewList = new ArrayList<LevelViewHandle>();
		DimensionViewHandle dimensionViewHandle;
		LevelViewHandle levelViewHandle;
		int levelCount;
		
		// Handles are listed dimension by dimension in axis order, and within each dimension from
		// the first level to the last.
		final int dimensionCount = crosstabHandle.getDimensionCount(axisType);
		for(int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++){
			dimensionViewHandle = crosstabHandle.getDimension(axisType, dimensionIndex);
			levelCount = dimensionViewHandle.getLevelCount();
			for(int levelIndex = 0; levelIndex < levelCount; levelIndex++){
				levelViewHandle = dimensionViewHandle.getLevel(levelIndex);
				levelViewList.add(levelViewHandle);
			}
		}
		return levelViewList;
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public List<DALevelView> getLevelViews(String cubeDimensionName){
		List<DALevelView> levelViewList = new ArrayList<DALevelView>();
		List<LevelViewHandle> levelViewHandleList = getLevelViewHandles(cubeDimensionName);
		for(LevelViewHandle levelViewHandle:levelViewHandleList){
			levelViewList.add(new DALevelView(designHandle, levelViewHandle));
		}
		return levelViewList;
	}
	
	private List<LevelViewHandle> getLevelViewHandles(String cubeDimensionName){
		List<LevelViewHandle> levelViewList = new ArrayList<LevelViewHandle>();
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		int levelCount = dimensionViewHandle.getLevelCount();
		for(int i = 0; i < levelCount; i++){
			levelViewList.add(dimensionViewHandle.getLevel(i));
		}
		return levelViewList;
	}
	
	@Override
	public List<String> getLevelNames(String cubeDimensionName){
		List<String> levelNameList = new ArrayList<String>();
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		// An unknown dimension gives an empty list, not null.
		if(dimensionViewHandle == null){
			return levelNameList;
		}
		int levelCount = dimensionViewHandle.getLevelCount();
		String cubeLevelName;
		for(int i = 0; i < levelCount; i++){
			cubeLevelName = dimensionViewHandle.getLevel(i).getCubeLevelName();
			cubeLevelName = DAExpressionUtil.getLevelName(cubeLevelName);
			// Levels whose name cannot be extracted are left out, so the list may be shorter than
			// the level count.
			if(cubeLevelName != null){
				levelNameList.add(cubeLevelName);
			}
		}
		return levelNameList;
	}
	
	/**
	 * A null name throws error 35 before any lookup, and an unknown dimension fails inside
	 * getRequiredDimensionView.
	 */
	private DADimensionView getRequiredDimensionViewByFullLevelName(String fullLevelName) throws DAExecutionException {
		/**
		 * We need to check the validation of the full name.
		 */
		if(fullLevelName == null)
			throw new DAExecutionException(35, null);
		else{ 
			String[]twoNames = splitLevelName(fullLevelName);
			String dimensionName = twoNames[0];
			return getRequiredDimensionView(dimensionName);
		}
	}

	/**
	 * Splits a full level name into its dimension name and level name.
	 */
	private String[] splitLevelName(String fullLevelName)
			throws DAExecutionException {
		String[] names = null;
		if(fullLevelName == null)
			throw new DAExecutionException(35, null);
		else{ 
			names = CubeUtil.splitLevelName(fullLevelName);
		}
		return names;
	}

	
	/**
	 * Maps the given axis type to the crosstab view axis: 1 stays 1, anything else becomes 0.
	 */
	private int getAxisType(int axisType) {
		// Any value other than 1, including negative ones, maps to axis 0.
		return axisType == 1 ? 1 : 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void showDetail(String fullLevelName)
			throws DAExecutionException {
		DADimensionView dimensionView = getRequiredDimensionViewByFullLevelName(fullLevelName);
		// Validates that the level exists.
		getRequiredLevelView(fullLevelName);
		
		List<LevelView> newLevelViews = new ArrayList<LevelView>();
		boolean idFoundCurrentLevel = false;
		LevelView newLevelView;
		
		HierarchyHandle hierarchyHandle = dimensionView.getCubeDimension().getDefaultHierarchy();
		LevelHandle currentLevel;
		int levelCount = hierarchyHandle.getLevelCount();
		for(int i = 0; i < levelCount; i++){
			currentLevel = hierarchyHandle.getLevel(i);
			/**
			 * Push the LevelViews into LevelViewList only when they
			 * follow the current one.
			 */
			if(idFoundCurrentLevel){
				newLevelView = new LevelView();
				newLevelView.setLevelName(currentLevel.getName());
				newLevelViews.add(newLevelView);
			}
			
			/**
			 * We need to identify whether the current found level equals the
			 * LevelView the design want to get detail.
			 */
			if(currentLevel.getFullName().equals(fullLevelName)){
				idFoundCurrentLevel = true;
			}
		}

		// An empty list means the level is the last one in the default hierarchy, so there is no
		// detail to show.
		if(!newLevelViews.isEmpty()){
			DimensionView newDimension = dimensionView.getView();
			LevelViewList newLevelViewList = new LevelViewList();
			LevelView[] newLevelViewArray = new LevelView[newLevelViews.size()];
			newLevelViewList.setLevelView(newLevelViews.toArray(newLevelViewArray));
			newDimension.setLevels(newLevelViewList);
			addDimension(newDimension, false);
			
			/**
			 * The drillers should be cleared when we drill down the
			 * Dimension.
			 */
			
			CrosstabViewHandle crosstabViewHandle = getCrosstabView(newDimension.getDimension());
			DADrillHelper.clearDrillers(crosstabViewHandle, newDimension.getDimension());
		}
		return;
	}

	@Override
	public void hideDetail(String fullLevelName)
			throws DAExecutionException {
		/**
		 * The rule for hide detail: if detailed information for a specific
		 * level is hid, all the levels after that one are hid too.
		 */
		DADimensionView dimensionView = getRequiredDimensionViewByFullLevelName(fullLevelName);
		// Validates that the level exists.
		getRequiredLevelView(fullLevelName);
		
		List<LevelView> rejectedLevelViews = new ArrayList<LevelView>();
		LevelView dateLevelView;
		DALevelView daLevelView;
		boolean isFoundCurrentView = false;
		int levelCount = dimensionView.getLevelCount();
		for(int i = 0; i < levelCount; i++){
			daLevelView = dimensionView.getLevelView(i);
			// Only levels after the matched one are collected; the matched level itself stays in
			// the dimension.
			if(isFoundCurrentView){
				dateLevelView = daLevelView.getView();
				rejectedLevelViews.add(dateLevelView);
			}else{
				if(daLevelView.getFullLevelName().equals(fullLevelName)){
					isFoundCurrentView = true;
				}
			}
		}
		
		// When the level is already the innermost one, nothing is deleted.
		if(!rejectedLevelViews.isEmpty()){
			deleteDimension(dimensionView.getReportItem().getCubeDimensionName(), rejectedLevelViews);
		}
		return;
	}

	@Override
	public boolean reorderDimension(int fromAxisType, int fromDimensionIndex,
			int toAxisType, int toDimensionIndex)
			throws DAExecutionException {
		boolean  isChanged = false;
		int oldAxisType = getAxisType(fromAxisType);
		CrosstabViewHandle orignalCrosstabViewHandle = getRequiredCrosstabView(oldAxisType);
		DimensionViewHandle dimensionViewHandle = orignalCrosstabViewHandle.getDimension(fromDimensionIndex);
		if(dimensionViewHandle == null){
			throw new DAExecutionException(58, new Object[]{fromDimensionIndex});
		}
		try{
			String cubeDimensionName = dimensionViewHandle.getCubeDimensionName();

			// A negative target axis means "stay on the source axis".
			if(toAxisType < 0){
				toAxisType = fromAxisType;
			}
			// A negative target index, or a target equal to the source position, is a no-op and
			// returns false.
			if(toDimensionIndex >= 0 && (toAxisType != fromAxisType || toDimensionIndex != fromDimensionIndex)){
	
				/**
				 * Store old binding information to synchronize level change.
				 */
				Map<String, String> oldBindingNameMap = getOldMeasureBindingMap();
				
				/**
				 * Record original GrandTotal information.
				 */
				Map<Integer, List[]> grandTotalMap = cacheGrandTotalOnDetail();
							
				/**
				 * Store original Level header row cell handle in header table cell.
				 */
				Map<CrosstabCellHandle, RowHandle> originalLevelHeaderMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);
	
				/**
				 * Pivot dimension on the target place.
				 */
				crosstabHandle.pivotDimension(fromAxisType, fromDimensionIndex, toAxisType, toDimensionIndex);
	
				/**
				 * Special handling for linked data model.
				 */
				boolean isLinkedDataModel = isLinkedDataModel();
				
				// This compares the raw axis values, while the source view was looked up through
				// getAxisType. When the axis changes, a linked data model re-verifies members on
				// both views, and any other model moves the dimension's drill members to the
				// target view. When the axis stays the same, only the source view is verified.
				if(toAxisType != fromAxisType){
					if(isLinkedDataModel){
						verifyMembers(getCrosstabView(0));
						verifyMembers(getCrosstabView(1));
					}else{
						reorderDimensionDrill(orignalCrosstabViewHandle, cubeDimensionName, toAxisType);
					}
				}else{
					verifyMembers(orignalCrosstabViewHandle);
				}
					
				/**
				 * Synchronize level changes.
				 */
				synchronizeLevelChanges(oldBindingNameMap, fromAxisType, grandTotalMap);
				
				/**
				 * Synchronize level header information.
				 */
				DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, originalLevelHeaderMap);
				isChanged =  true;
			}
			return isChanged;
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public boolean reorderDimension(String cubeDimensionName, int toAxisType,
			int toDimensionIndex) throws DAExecutionException {
		boolean  isChanged = false;
		
		DimensionViewHandle dimensionViewHandle = crosstabHandle.getDimension(cubeDimensionName);
		if(dimensionViewHandle == null){
			throw new DAExecutionException(32, new Object[]{cubeDimensionName});
		}
		try{
			// The source position comes from the dimension's current place in the crosstab, so the
			// no-op check below compares against where it actually sits.
			int fromDimensionIndex = dimensionViewHandle.getIndex();
			int fromAxisType = dimensionViewHandle.getAxisType();
			if(toAxisType < 0){
				toAxisType = fromAxisType;
			}
			
			CrosstabViewHandle orignalCrosstabViewHandle = getRequiredCrosstabView(getAxisType(fromAxisType));
			
			if(toDimensionIndex >= 0 && (toAxisType != fromAxisType || toDimensionIndex != fromDimensionIndex)){
	
				/**
				 * Store old binding information to synchronize level change.
				 */
				Map<String, String> oldBindingNameMap = getOldMeasureBindingMap();
				
				/**
				 * Record original GrandTotal information.
				 */
				Map<Integer, List[]> grandTotalMap = cacheGrandTotalOnDetail();
				
				/**
				 * Store original Level header row cell handle in header table cell.
				 */
				Map<CrosstabCellHandle, RowHandle> originalLevelHeaderMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);
						
				/**
				 * Pivot dimension on the target place.
				 */
				crosstabHandle.pivotDimension(cubeDimensionName, toAxisType, toDimensionIndex);
				
				boolean isLinkedDataModel = isLinkedDataModel();
				
				if(toAxisType != fromAxisType){
					if(isLinkedDataModel){
						verifyMembers(getCrosstabView(0));
						verifyMembers(getCrosstabView(1));
					}else{
						reorderDimensionDrill(orignalCrosstabViewHandle, cubeDimensionName, toAxisType);
					}
				}else{
					verifyMembers(orignalCrosstabViewHandle);
				}
					
				/**
				 * Synchronize level changes.
				 */
				synchronizeLevelChanges(oldBindingNameMap, fromAxisType, grandTotalMap);
				
				/**
				 * Synchronize level header information.
				 */
				DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, originalLevelHeaderMap);
				
				isChanged =  true;
			}
			return isChanged;
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void reorderDimensionDrill(CrosstabViewHandle originalCrosstabViewHandle,
			String cubeDimensionName, int toAxisType) throws DAExecutionException{

		List<MemberValueHandle> drillers = (List<MemberValueHandle>) DADrillHelper.getDrillerAndMemberFilterHandles(originalCrosstabViewHandle, cubeDimensionName);
		if(drillers == null || drillers.size() <= 0){
			return;
		}
		
		// The target view is created if it does not exist. This happens only when at least one
		// driller or member filter must move.
		CrosstabViewHandle drillDesCrosstabViewHandle = getOrAddCrosstabView(toAxisType);
		MemberValueHandle originalMemberValueHandle;
		for(MemberValueHandle orignalMemberHandle: drillers){
			// The member is copied into this module, added to the target view, and only then
			// dropped from the source. If adding fails, the original member stays where it was.
			originalMemberValueHandle = (MemberValueHandle)orignalMemberHandle.copy().getHandle(designHandle.getModule()); //Copy into new handle.
			try{
				drillDesCrosstabViewHandle.addMember(originalMemberValueHandle);
				orignalMemberHandle.drop();
			}catch(SemanticException e){
				throw new DAExecutionException(e);
			}
		}
	}

	@Override
	public void reorderMeasure(int fromMeasureIndex, int toMeasureIndex)
			throws DAExecutionException {
		// A negative target index, or a target equal to the source, returns without validating the
		// source index.
		if(toMeasureIndex < 0 || fromMeasureIndex == toMeasureIndex){
			return;
		}
		
		/**
		 * Validate measure list.
		 */
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(fromMeasureIndex);
		if(measureViewHandle == null){
			throw new DAExecutionException(51, new Object[]{fromMeasureIndex});
		}
		
		try{
			// Reordering moves the item within the crosstab's "measures" list property. The
			// position of a measure view is its index in that list.
			PropertyHandle propertyHandle = crosstabHandle.getModelHandle().getPropertyHandle("measures");
			propertyHandle.moveItem(fromMeasureIndex, toMeasureIndex);
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public void reorderMeasure(String cubeMeasureName, int toMeasureIndex)
			throws DAExecutionException {
		if(toMeasureIndex < 0){
			return;
		}
		
		/**
		 * Validate measure list.
		 */
		MeasureViewHandle measureViewHandle = crosstabHandle.getMeasure(cubeMeasureName);
		if(measureViewHandle == null){
			throw new DAExecutionException(38, new Object[]{cubeMeasureName});
		}
		
		int fromMeasureIndex = measureViewHandle.getIndex();
		
		// This check happens after the name lookup, so an unknown name still throws even when
		// nothing would move.
		if(fromMeasureIndex == toMeasureIndex){
			return;
		}
		
		try{
			PropertyHandle propertyHandle = crosstabHandle.getModelHandle().getPropertyHandle("measures");
			propertyHandle.moveItem(fromMeasureIndex, toMeasureIndex);
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
	}

	@Override
	public DALevelView getInnerMostLevelView(int axisType) {
		LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(crosstabHandle, axisType);
		// This is null when the axis has no level.
		return levelViewHandle != null ? new DALevelView(designHandle, levelViewHandle) : null;
	}
	
	@Override
	public String getInnerMostLevelName(int axisType) {
		LevelViewHandle levelViewHandle = CrosstabModelUtil.getInnerMostLevel(crosstabHandle, axisType);
		return levelViewHandle != null ? levelViewHandle.getCubeLevelName() : null;
	}

	@Override
	public void addGrandTotal(int axisType,
			List<Integer> measureIndexList, List<String> aggregationList)
			throws DAExecutionException {
		addGrandTotal( axisType,measureIndexList, aggregationList, null);
	}



	@Override
	@SuppressWarnings("unchecked")
	public void addGrandTotal(int axisType,
			List<Integer> measureIndexList, List<String> aggregationList, List<Boolean> grandTotalExpressionList)
			throws DAExecutionException {
		/**
		 * Judge if grand total has not been added for the measure axis. If it's true, we will try style matching.
		 */
		List<MeasureViewHandle> measureViewList = getMeasureViewHandleList(measureIndexList);
		// This list must be built before the grand total is added, because adding it turns
		// aggregation on for these measures. The list keeps only the measures that had no
		// aggregation on this axis, and those are the ones that need style matching.
		List<MeasureViewHandle> nonAggregationOnMeasureList = new ArrayList<MeasureViewHandle>();
		boolean isAggregationOn;
		for(MeasureViewHandle measureViewHandle : measureViewList){
			isAggregationOn = CrosstabModelUtil.isAggregationOn(measureViewHandle, null, axisType);
			if(!isAggregationOn){
				nonAggregationOnMeasureList.add(measureViewHandle);
			}
		}
		
		try{
			CrosstabCellHandle grandTotalCellHandle = getReportItem().addGrandTotal(axisType, measureViewList, aggregationList);
			
			// Expression flags are optional. The handle list is rebuilt from the same indexes
			// after the grand total is added.
			if(grandTotalExpressionList != null){
				updateGrandTotalBindingExpr(axisType, getMeasureViewHandleList(measureIndexList), grandTotalExpressionList);
			}

			DACrosstabCell firstDaCrosstabCell = null;
			// When addGrandTotal returns no cell, the existing grand total header cell on the axis
			// is labelled instead.
			if(grandTotalCellHandle != null){
				firstDaCrosstabCell = new DACrosstabCell(designHandle, grandTotalCellHandle);
			}else{
				firstDaCrosstabCell = getGrandTotalHeaderCell(axisType);
			}
			if(firstDaCrosstabCell != null){
				List<?> cellElementsList = firstDaCrosstabCell.getReportItem().getContents();
				String text = DAMessages.getString("messages.defaultGrandTotalLabel", DAThreadLocal.getContext().getLocale());
				// Only the first label found gets the localized text. A cell with contents but no
				// label is left without one, and an empty cell gets a new label.
				if(!cellElementsList.isEmpty()){
					for(Object element : cellElementsList){
						if(element instanceof LabelHandle){
							((LabelHandle)element).setText(text);
							break;
						}
					}
				}else{
					firstDaCrosstabCell.addNewLabel(text);
				}
			}
		}catch(SemanticException e){
			throw new DAExecutionException(e);
		}
		
		this.updatePlotChatAggregateFunction(null, axisType, measureViewList, aggregationList);	
		
		/**
		 * Use an adjacent measure as source for style matching.
		 */
		List<MeasureViewHandle> styleMatchMeasures = new ArrayList<MeasureViewHandle>(nonAggregationOnMeasureList);
		// Each measure is removed after its cells are styled. The list passed to
		// getAdjacentMeasureView therefore always holds the current measure and the unprocessed
		// ones after it.
		for(MeasureViewHandle measureViewHandle : nonAggregationOnMeasureList){
			DAMeasureView daMeasureView = new DAMeasureView(designHandle, measureViewHandle);
			DAMeasureView aggregationOnDaMeasureView = daMeasureView.getAdjacentMeasureView(styleMatchMeasures);
			
			List<DAAggregationCell> aggregationCells = daMeasureView.getAggregationCells(axisType, null);
			applyStyle(aggregationCells, aggregationOnDaMeasureView);
			styleMatchMeasures.remove(measureViewHandle);
		}
		
		/**
		 * Since at least one grand total has been added, we need to take other grand totals
		 * use the same location. 
		 */
		String loc = getGrandTotalsDisplayOption();
		// Only "before" and "after" are recognised, in any case, and they are stored in lower
		// case. Any other value leaves the view's location as it is.
		if(loc != null){
			String newLoc = null;
			if(loc.equalsIgnoreCase("before")){
				newLoc = "before";
			}else if(loc.equalsIgnoreCase("after")){
				newLoc = "after";
			}
			if(newLoc != null){
				CrosstabViewHandle crosstabViewHandle = getCrosstabView(axisType);
				if(crosstabViewHandle != null){
					try{
						crosstabViewHandle.setGrandTotalLocation(newLoc);
					}catch(SemanticException e){
						throw new DAExecutionException(e);
					}
				}
			}
		}
	}
	
	/**
	 * get comparison crosstab comparison value.
	 * @param levelView
	 * @param comparison
	 * @throws DAExecutionException 
	 */
	@Override
	public void getComparisonList(IDALevelView levelView,CrosstabComparison comparison) throws DAExecutionException{

		String firstConditionStr = null;
		String secondConditionStr = null;
		// The property names embed the axis type, so axis 1 reads "__DA_1_FIRST_CONDITION". A
		// condition is read only when that user property is defined on the element; otherwise the
		// comparison keeps its current condition.
		if(designElementHandle.getUserPropertyDefnHandle("__DA_" + levelView.getAxisType() + "_FIRST_CONDITION") != null)
			firstConditionStr = designElementHandle.getStringProperty("__DA_" + levelView.getAxisType() + "_FIRST_CONDITION");
		if(designElementHandle.getUserPropertyDefnHandle("__DA_" + levelView.getAxisType() + "_SECOND_CONDITION") != null)
			secondConditionStr = designElementHandle.getStringProperty("__DA_" + levelView.getAxisType() + "_SECOND_CONDITION");
		
		if(firstConditionStr != null){
			comparison.setFirstCondition(getCrosstabCondition(firstConditionStr));
		}
		if(secondConditionStr != null){
			comparison.setSecondCondition(getCrosstabCondition(secondConditionStr));	
		}
		
		Map<String, String> advanceMap = getComparisonDetails(levelView.getAxisType());
		if(advanceMap != null ){
			comparison.setLabel(advanceMap.get("comparisionLabel"));
			comparison.setFirstConditionLabel(advanceMap.get("firstSubTotalLabel"));
			comparison.setSecondConditionLabel(advanceMap.get("secondSubTotalLabel"));
			// A missing key parses as false, so an absent map entry turns off "show all" and the
			// subtotal.
			comparison.setShowAll(Boolean.parseBoolean(advanceMap.get("showAll")));
			comparison.setShowSubTotal(Boolean.parseBoolean(advanceMap.get("subTotal")));	
		}
	}


	private CrosstabComparisonCondition getCrosstabCondition(String conditionStr){
		CrosstabComparisonCondition CrosstabComparisonCondition = null;
		// The stored condition has the form "level=value::level=value" and yields one value per
		// "::" part. For example, "A=1::B=" gives (A, "1") and (B, ""). Splitting "B=" on "="
		// returns only "B", and the length check turns that into an empty value.
		String[] conditionStrArray = conditionStr.split("::");
		CrosstabComparisonValue[] comparisonValueArray = new CrosstabComparisonValue[conditionStrArray.length];
		for(int i=0;i<conditionStrArray.length;i++){
			String temp = conditionStrArray[i];
			String[] singleValue = temp.split("=");
			CrosstabComparisonValue value = new CrosstabComparisonValue();
			value.setLevelName(singleValue[0]);
			if(singleValue.length == 1)
				value.setValue("");
			else
				value.setValue(singleValue[1]);
			comparisonValueArray[i] = value;
		}
		CrosstabComparisonCondition = new CrosstabComparisonCondition(comparisonValueArray);
		return CrosstabComparisonCondition;
	}


	@SuppressWarnings("unchecked")
	private void removeComparisonBindings(int axisType) throws DAExecutionException{
		List<MeasureViewHandle> measureViewHandleList = this.getMeasureViewHandleList();
		if(measureViewHandleList != null && measureViewHandleList.size()>0){
			// Each measure's grand total cell on the axis is cleared of its comparison bindings,
			// one measure at a time.
			for(MeasureViewHandle measure:measureViewHandleList)
				removeComparisonBinding(axisType,measure);
		}
	}
	

	/**
	 * Drops the column bindings used by the comparison contents of the grand total cell.
	 * @param axisType
	 * @param measureViewHandle
	 * @throws DAExecutionException 
	 */
	@SuppressWarnings("unchecked")
	private void removeComparisonBinding(int axisType,MeasureViewHandle measureViewHandle) throws DAExecutionException {
		
		List<String> removeBindingList = new ArrayList<String>();
		// When the axis has no grand total cell for this measure, no binding is touched.
		DAAggregationCell daAggregationCell = getGrandTotalCell(axisType,measureViewHandle);
		if(daAggregationCell != null){
			List contentList = daAggregationCell.getReportItem().getContents();
			Map<String, DAColumnBinding> bindingNamesHashMap = this.getCrosstab().getAvailableBindingMap();
			if(contentList == null)
				return;
			for(Object obj : contentList){
				if(obj instanceof GridHandle){
					//two comparison 
					GridHandle gridHandle = (GridHandle)obj;
					int rowCount = gridHandle.getRows().getCount();
					// A grid with one row holds the comparison values across its cells. Any other
					// row count holds one value per row, in the first cell. Either way, the first
					// item in each cell's first slot is read as a data item.
					if(rowCount == 1){
						RowHandle rowHandle = (RowHandle)gridHandle.getRows().get(0);
						int cellCount = rowHandle.getCells().getCount();
						for(int i=0;i<cellCount;i++){
							DataItemHandle item = (DataItemHandle)rowHandle.getCells().get(i).getSlot(0).get(0);
							DAColumnBinding bindingName = bindingNamesHashMap.get(item.getResultSetColumn());
							removeBindingList.add(bindingName.getName());	
						}
					}else{
						//one comparison
						for(int j=0;j<rowCount;j++){
							RowHandle rowHandle = (RowHandle)gridHandle.getRows().get(j);
							CellHandle cellHandle = (CellHandle)rowHandle.getCells().get(0);
							DataItemHandle item = (DataItemHandle)cellHandle.getSlot(0).get(0);
							DAColumnBinding bindingName = bindingNamesHashMap.get(item.getResultSetColumn());
							removeBindingList.add(bindingName.getName());	
						}
					}
				}else if(obj instanceof DataItemHandle){
					// A single data item takes its operands from the cell's own binding
					// expression. Only an expression containing "-" is treated as a comparison;
					// any other expression removes nothing.
					String varAreaExp = daAggregationCell.getColumnBinding().getExpression().getStringExpression();
					if(varAreaExp.contains("-")){
						String[] keyStrings = varAreaExp.split("-");
						for(String key : keyStrings){
							key = key.trim();
							// Each operand is trimmed and its first and last characters dropped
							// before lookup. For example, "[a] - [b]" splits into "[a] " and "
							// [b]", which become the keys "a" and "b". Operands with no matching
							// binding are skipped.
							DAColumnBinding bindingColumn = bindingNamesHashMap.get(key.trim().substring(1, key.length()-1));
							if(bindingColumn != null)
								removeBindingList.add(bindingColumn.getName());
						}
					}
				}
			}
			
			// The matching bindings are gathered first and dropped afterwards, so the binding list
			// is not changed while its iterator is still in use.
			List<ComputedColumnHandle> removeList = new ArrayList<ComputedColumnHandle>();
			Iterator<ComputedColumnHandle> bindings = (Iterator<ComputedColumnHandle>)getElementHandle().columnBindingsIterator();
			while(bindings.hasNext()){
				ComputedColumnHandle bindindItem = bindings.next();
				if(removeBindingList.contains(bindindItem.getName())){
					removeList.add(bindindItem);
				}	
			}
			
			for(ComputedColumnHandle item : removeList){
				try {
					item.drop();
				} catch (PropertyValueException e) {
					throw new DAExecutionException(e);
				}
			} 
		}
	}
}
