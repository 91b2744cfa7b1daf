package com.obvivio.da.model.crosstab.impl;

import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.helper.DADrillHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelAttribute;
import com.obvivio.schemas.LevelAttributeList;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.MemberValueHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants {

	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	private DACube cube = null;

	private String getStrUserPropertyValue(String prop) {
		if (prop == null) {
			return null;
		}
		// Only properties that have a user property definition are read. Undefined properties and
		// values of another type give null.
		if (designElementHandle.getUserPropertyDefnHandle(prop) != null) {
			Object value = designElementHandle.getProperty(prop);
			if (value != null && value instanceof String) {
				return (String) value;
			}
		}
		return null;
	}

	private Boolean getBooleanUserPropertyValue(String prop) {
		if (prop == null) {
			return null;
		}
		// Only properties that have a user property definition are read. Undefined properties and
		// values of another type give null.
		if (designElementHandle.getUserPropertyDefnHandle(prop) != null) {
			Object value = designElementHandle.getProperty(prop);
			if (value != null && value instanceof Boolean) {
				return (Boolean) value;
			}
		}
		return null;
	}

	@Override
	public void pivot() throws DAExecutionException {
		// Keep the level header cells before pivoting and restore them afterwards
		Map designHandleMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle,
				true);
		// Pivoting rebuilds the views, so the header cells captured just before are restored
		// afterwards.
		DACrosstabUtil.pivotCrosstab(designHandle, crosstabHandle);
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, designHandleMap);
	}

	@Override
	public void drillN( CrosstabDriller driller )
			throws DAExecutionException
	{
		String dimension = driller.getDimension();
		CrosstabViewHandle cvHandle = getRequiredCrosstabView( dimension );
		CrosstabMemberValue[] members = null;
		if ( driller.getMembers( ) != null ) {
			members = driller.getMembers( ).getMember( );
		}
		
		// With no members, the existing drillers are left untouched.
		if ( members == null || members.length == 0 )
		{
			return;
		}

		boolean bLinkedDataModel = isLinkedDataModel();

		// Find existing drillers
		List dhDrillers = DADrillHelper.getDrillerHandles( cvHandle,
				bLinkedDataModel ? null : dimension );

		// The type is compared case-insensitively, and any value other than DrillUp drills down.
		if ( "DrillUp".equalsIgnoreCase( driller.getType( )
				.getValue( ) ) )
		{
			for( CrosstabMemberValue orgMember : members )
			{
				List members2 = new ArrayList( );
				// Members that carry a condition are not drilled.
				if ( orgMember.getCondition( ) == null )
				{
					members2 = DADrillHelper.parseCrosstabMember( orgMember );
					for( CrosstabMemberValue member2 : ((List<CrosstabMemberValue>)members2) )
					{
						DADrillHelper.updateDrillUp( getCube( ),
								cvHandle,
								dhDrillers,
								member2 );
					}
				}
			}
		}
		else
		// drill down
		{
			for( CrosstabMemberValue orgMember : members )
			{
				List members2 = new ArrayList( );
				// Members that carry a condition are not drilled.
				if ( orgMember.getCondition( ) == null )
				{
					members2 = DADrillHelper.parseCrosstabMember( orgMember );
					for( CrosstabMemberValue member2 : ((List<CrosstabMemberValue>)members2) )
					{
						if ( bLinkedDataModel )
						{
							drillDownNForLinkedDataModel( cvHandle,
									dhDrillers,
									member2 );
						}
						else
						{
							drillDownN( cvHandle, dimension, dhDrillers, member2 );
						}		
					}
				}
			}
		}
	}
	
	private void drillDownNForLinkedDataModel( CrosstabViewHandle cvHandle,
			List<MemberValueHandle> dhDrillers, CrosstabMemberValue member )
			throws DAExecutionException
	{
		// Both comparisons are captured before the layout changes below and added back at the end,
		// but only when a driller was processed.
		Map comparMap0 = getComparisonDetails(0);
		Map comparMap1 = getComparisonDetails(1);

		String targetLevel = member.getLevelName( );
		String lastReferredLevel = DADrillHelper.findLastLevel( member );
		List dimLevels = getLevelViews( cvHandle.getAxisType( ) );
		if ( targetLevel != null && lastReferredLevel != null
				&& dimLevels.size( ) > 0 )
		{
			DACube cube = getCube( );

			// Remove existing drillers at this level
			List drillupHandles = DADrillHelper.removeDrillUp( dhDrillers,
					member );

			// Get the last level in the whole dimension level list
			DALevelView lastLevelInDim = (DALevelView) dimLevels.get( dimLevels.size( ) - 1 );
			// If not drilled to the last level, add drill-up on the referred
			// level; otherwise append the next level.
			if ( !lastReferredLevel.equals( lastLevelInDim.getFullLevelName( ) ) )
			{
				// Add DrillUp in all target levels
				boolean resetAll = false;
				List newDimLevels = new ArrayList<>();

				for ( int i = 0; i < dimLevels.size( ); i++ )
				{
					DALevelView dimLevel = (DALevelView) dimLevels.get( i );
					// Add DrillUp
					if ( lastReferredLevel.equals( dimLevel.getFullLevelName( ) ) )
					{
						// Drill-up is added only when at least two levels follow the referred
						// level. With levels [Year, Quarter, Month, Day] and Quarter referred
						// (i=1), 1+2=3 < 4, so newDimLevels becomes [Year, Quarter, Month]. With
						// Month referred (i=2), 4 < 4 fails and nothing is added.
						if ( i + 2 < dimLevels.size( ) )
						{
							newDimLevels.add( dimLevel );
							newDimLevels.add( dimLevels.get( i + 1 ) );
							resetAll = true;
							break;
						}
						else
						{
							break;
						}
					}
					else
					{
						// Levels before the referred level are kept
						newDimLevels.add( dimLevel );
					}
				}

				if ( resetAll )
				{
					Set filters = DADrillHelper.createFilters( member, null, dimLevels );
					// Add DrillUp over target levels
					DADrillHelper.addDrillUp( cube,
							cvHandle,
							newDimLevels,
							extractCrosstabLevelsData( DAThreadLocal.getContext( ),
									newDimLevels,
									filters,
									null ) );
				}

			}
			else
			{
				// The cube level that follows the last shown level is appended. For example, with
				// levidx 2 and four cube levels, the level at index 3 is added. Otherwise the
				// drill-down path of the cube level is used instead.
				int levidx = lastLevelInDim.getCubeLevel( ).getIndex( );
				
				// Split the last level into dimension and level names
				String[] res = CubeUtil.splitLevelName( lastLevelInDim.getFullLevelName( ) );
				String dimToAppend = res[0];
				String cubeLevelName = res[1];
				
				IDADimensionView dv = getDimensionView( dimToAppend );
				boolean isTimeType  = dv != null ? dv.isTimeType() : false;
				// When the dimension has no view, it is treated as not time-typed.
				List dls = cube.getLevels ( dimToAppend, isTimeType );
				if ( dls.size( ) > levidx + 1 )
				{
					LevelHandle headL = (LevelHandle) dls.get ( levidx + 1 );
					
					DimensionView dimView = new DimensionView( );
					dimView.setAxisType( cvHandle.getAxisType( ) );
					dimView.setDimension( dimToAppend );
					DimensionViewHandle dvHandle = cvHandle.getDimension(dimToAppend);
					// The dimension view already exists, so addDimension updates it at its current
					// index. Because deleteExisting is false, the levels already shown are kept
					// and the new level is added to them.
					dimView.setIndex( dvHandle.getIndex( ) );

					LevelViewList lvl = new LevelViewList( );
					LevelView lv = new LevelView( );
					lv.setLevelName( headL.getName( ) );
					lvl.setLevelView( new LevelView[]{lv} );
					dimView.setLevels( lvl	 );					
					addDimension ( dimView, false);

					updateAllAggregationCells();
					verifySorts();
					addHiddenTextItems ();
					IDAContext context = DAThreadLocal.getContext();
					// The cached map is cleared after the layout change and before the level data
					// is extracted, so that extraction follows the added level.
					context.resetCachedMap( );
					DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );

				}
				else
				{
					// Only the first hierarchy of the drill-down path is used. Its name serves as
					// both the dimension and the level name, and it is added only when it is not
					// already shown.
					List hierarchies = cube.getDrillDownPath( cubeLevelName );
					if ( hierarchies.size() > 0 )
					{
						String hname = (String)hierarchies.get( 0 );
						IDADimensionView hdv = getDimensionView( hname );
						if ( hdv == null )
						{
							DimensionView dimView = new DimensionView( );
							dimView.setAxisType( cvHandle.getAxisType( ) );
							dimView.setDimension( hname );
							DimensionViewHandle dvHandle = cvHandle.getDimension(dimToAppend);
							// The new dimension view is placed right after the dimension that was
							// drilled.
							dimView.setIndex( dvHandle.getIndex( ) + 1 );
							LevelViewList lvl = new LevelViewList( );
							LevelView lv = new LevelView( );
							lv.setLevelName( hname );
							lvl.setLevelView( new LevelView[]{lv} );
							dimView.setLevels( lvl	 );					
							addDimension ( dimView, false);

							updateAllAggregationCells();
							verifySorts();
							addHiddenTextItems ();
							IDAContext context = DAThreadLocal.getContext();
							context.resetCachedMap( );
							DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );
						}
					}
				}
			}
			
			// Restore the comparisons
			if(comparMap0 != null)
			{
				addComparisonWithExpression(0, comparMap0);
			}
			if(comparMap1 != null)
			{
				addComparisonWithExpression(1, comparMap1);
			}
		}
	}

	private void drillDownN( CrosstabViewHandle cvHandle,
			String dimension, List<MemberValueHandle> dhDrillers,
			CrosstabMemberValue member ) throws DAExecutionException
	{
		String targetLevel = member.getLevelName( );
		String lastReferredLevel = DADrillHelper.findLastLevel( member );
		List dimLevels = getLevelViews( dimension );
		if ( targetLevel != null && lastReferredLevel != null
				&& dimLevels.size( ) > 0 )
		{
			DACube cube = getCube( );

			// Remove existing drillers at this level
			List drillupHandles = DADrillHelper.removeDrillUp( dhDrillers,
					member );

			// Get the last level in the whole dimension level list
			DALevelView lastLevelInDim = (DALevelView) dimLevels.get( dimLevels.size( ) - 1 );
			// If not drilled to the last level, add drill-up on the referred
			// level; otherwise append the next level of the dimension.
			if ( !lastReferredLevel.equals( lastLevelInDim.getFullLevelName( ) ) )
			{
				// Add DrillUp to all target levels
				boolean resetAll = false;
				List newDimLevels = new ArrayList<>();

				for ( int i = 0; i < dimLevels.size( ); i++ )
				{
					DALevelView dimLevel = (DALevelView) dimLevels.get( i );
					// Add DrillUp
					if ( lastReferredLevel.equals( dimLevel.getFullLevelName( ) ) )
					{
						if ( i + 2 < dimLevels.size( ) )
						{
							newDimLevels.add( dimLevel );
							newDimLevels.add( dimLevels.get( i + 1 ) );
							resetAll = true;
							break;
						}
						else
						{
							break;
						}
					}
					else
					{
						// Levels before the referred level are kept
						newDimLevels.add( dimLevel );
					}
				}

				if ( resetAll )
				{
					Set filters = DADrillHelper.createFilters( member, null, dimLevels );
					// Add DrillUp over target levels
					DADrillHelper.addDrillUp( cube,
							cvHandle,
							newDimLevels,
							extractCrosstabLevelsData( DAThreadLocal.getContext( ),
									newDimLevels,
									filters,
									null ) );
				}
				
				// Drill-up handling ends here; appending a level happens only when the last shown
				// level was referred.
				return;
			}
			else
			{
				int levidx = lastLevelInDim.getCubeLevel( ).getIndex( );
				// Cube levels of the drilled dimension, in cube order.
				List dls = cube.getLevels ( dimension );
				if ( dls.size( ) > levidx + 1 )
				{
					LevelHandle headL = (LevelHandle) dls.get ( levidx + 1 );
					
					DimensionView dimView = new DimensionView( );
					dimView.setAxisType( cvHandle.getAxisType( ) );
					dimView.setDimension( dimension );
					DimensionViewHandle dvHandle = cvHandle.getDimension(dimension);
					dimView.setIndex( dvHandle.getIndex( ) );

					LevelViewList lvl = new LevelViewList( );
					LevelView lv = new LevelView( );
					lv.setLevelName( headL.getName( ) );
					lvl.setLevelView( new LevelView[]{lv} );
					dimView.setLevels( lvl  );
					addDimension ( dimView, false);

					updateAllAggregationCells();
					verifySorts();
					addHiddenTextItems ();

					IDAContext context = DAThreadLocal.getContext();
					context.resetCachedMap( );

					DADrillHelper.addDrillDownToNewLevel( cube, cvHandle, drillupHandles, extractCrosstabLevelsData( context, dimLevels, null, null ), member );
				}
			}
		}
	}
	
	/**
	 * set member values
	 * 
	 * @param dimension .
	 * @param members .
	 * @param runtimeOnly .
	 * @throws DAExecutionException .
	 */
	@Override
	public void setCrosstabViewMemberValues( String dimension, CrosstabMemberValue[] members, boolean runtimeOnly ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getRequiredCrosstabView( dimension );
        DesignElementHandle deHandle = cvHandle.getModelHandle();
		DACube cube = getCube( );

		try
		{
			List<MemberValueHandle> existFilters = null;
			if (runtimeOnly) {
				existFilters = DADrillHelper.getDrillerHandles(cvHandle, dimension);
			}
			else {
				existFilters = DADrillHelper.getDrillerAndMemberFilterHandles(cvHandle, dimension);
			}

			// Existing member entries are dropped before the new ones are added, so the given
			// array replaces them. When runtimeOnly is true, only drillers are dropped and member
			// filters stay.
			for( MemberValueHandle existFilter : existFilters)
			{
				existFilter.drop( );
			}

			if ( members != null )
			{
				for( CrosstabMemberValue member : members )
				{
					// Entries with neither a condition nor a level name are ignored. Entries with
					// a condition are added as they are; the others are expanded by
					// parseCrosstabMember.
					if ( member.getCondition( ) == null && member.getLevelName( ) == null )
					{
						continue;
					}
					List members2 = new ArrayList( );
					if ( member.getCondition( ) != null )
					{
						members2.add( member );
					}
					else
					{
						members2 = DADrillHelper.parseCrosstabMember( member );
					}
					for( CrosstabMemberValue member2 : (List<CrosstabMemberValue>)members2 )
					{
						cvHandle.addMember( new DAMemberValue( member2, cube ).createMemberValueHandle( deHandle.getElementFactory( ) ) );
					}
				}
			}
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}
	}

	/**
	 * add crosstab view if not existed, else return crosstab view
	 * 
	 * @param axisType .
	 * @return crosstab view 
	 */
	@Override
	public CrosstabViewHandle getOrAddCrosstabView( int axisType ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( axisType);
		if ( cvHandle == null ) {
			try {
				cvHandle = crosstabHandle.addCrosstabView( axisType  );
			} catch (SemanticException e) {
				throw new DAExecutionException(e);
			}
		}
		
		return cvHandle;
	}

	private CrosstabViewHandle getRequiredCrosstabView( int axisType ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( axisType );
		if ( cvHandle == null )
		{
			// Error 42 is raised when the axis or dimension has no crosstab view.
			throw new DAExecutionException( 42, null );
		}

		return cvHandle;
	}

	private CrosstabViewHandle getCrosstabView( int axisType ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = crosstabHandle.getCrosstabView( axisType );
		
		return cvHandle;
	}

	private CrosstabViewHandle getRequiredCrosstabView( String dimension )
			throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if ( cvHandle == null )
		{
			// Error 42 is raised when neither axis view contains the dimension.
			throw new DAExecutionException( 42, null );
		}

		return cvHandle;
	}

	// Looks up the dimension on the row view first, then on the column view
	private CrosstabViewHandle getCrosstabView( String dimension )
			throws DAExecutionException
	{
		CrosstabViewHandle cvHandle;
		int axisTypeRow = 0;
		// The row axis (0) is checked before the column axis (1). A dimension on neither axis
		// gives null.
		cvHandle = crosstabHandle.getCrosstabView( axisTypeRow );
		if (cvHandle != null && cvHandle.getDimension( dimension) != null) ;
		else
		{
			axisTypeRow = 1;
			cvHandle = crosstabHandle.getCrosstabView( axisTypeRow );
			if (cvHandle != null && cvHandle.getDimension( dimension) != null) ;
			else
				return null;
		}

		return cvHandle;
	}

	/**
	 * returns member values that is used for AXIS_COLUMN/AXIS_ROW.
	 * 
	 * @return list of member values 
	 * @throws DAExecutionException 
	 */
	@Override
	public List<DAMemberValue> getCrosstabViewMemberValues( int axisType ) throws DAExecutionException
	{
		List<DAMemberValue> list = new ArrayList<DAMemberValue>();

		CrosstabViewHandle cvHandle = getCrosstabView( axisType );
		if (cvHandle != null) {
			List<MemberValueHandle> members = cvHandle.getMembers();
			for(MemberValueHandle member : members) {
				list.add(new DAMemberValue(member, getCube()));
			}
		}

		return list;
	}

	/**
	 * 
	 * @param dimension .
	 * @return List of driller members
	 * @throws DAExecutionException .
	 */
	@Override
	public List<DAMemberValue> getDrillMemberValues( String dimension ) throws DAExecutionException
	{
		List<DAMemberValue> list = new ArrayList<DAMemberValue>();
		
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if (cvHandle == null) {
			return list;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();

		for(MemberValueHandle member : members) {
			LevelHandle level = member.getLevel();
			if(level == null) {
				// When a member has no level handle, the level is looked up by its cube level
				// name. Members whose level still cannot be resolved are skipped.
				level = getCube().findLevel(member.getCubeLevelName());
			}
			if ( level != null )
			{
				String[] dimAndLevelName = CubeUtil.splitLevelName( level.getFullName( ) );
				// Only members whose level belongs to the requested dimension are returned.
				if(dimAndLevelName[0].equals(dimension)) {
					list.add(new DAMemberValue(member, getCube()));
				}
			}
		}
		
		return list;
	}

	/**
	 * returns member value that is used for filtering by the dimension
	 * @param dimension Dimension name
	 * @return member value
	 * @throws DAExecutionException 
	 */
	@Override
	public DAMemberValue getFilterMemberValue( String dimension) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( dimension );
		if (cvHandle == null) {
			return null;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();
		for (MemberValueHandle member : members)
		{
			Iterator iter = member.filtersIterator( );
			// Only the first filter condition of each member is examined, and the first matching
			// member is returned.
			if ( iter.hasNext( ) )
			{
				FilterConditionHandle filterCond = (FilterConditionHandle) iter.next( );
				String refDim = DACrosstabUtil.getRefDimensionName( filterCond.getExpr( ), isLinkedDataModel( ) );
    			if (refDim.equals(dimension)) {
    				return new DAMemberValue(member, getCube());
    			}
			}
		}
		
		return null;
	}

	/**
	 * returns member value that is used for calculation by filter where the filter condition is bound to a dimension
	 * @param axisType  AXIS_COLUMN/AXIS_ROW
	 * @return member value
	 * @throws DAExecutionException 
	 */
	@Override
	public DAMemberValue getFilterMemberValue( int axisType ) throws DAExecutionException
	{
		CrosstabViewHandle cvHandle = getCrosstabView( axisType);
		if (cvHandle == null) {
			return null;
		}
		
		List<MemberValueHandle> members = cvHandle.getMembers();
		for (MemberValueHandle member : members)
		{
			Iterator iter = member.filtersIterator( );
			if ( iter.hasNext( ) )
			{
				FilterConditionHandle filterCond = (FilterConditionHandle) iter.next( );
				String refDim = DACrosstabUtil.getRefDimensionName( filterCond.getExpr( ), isLinkedDataModel( ) );
    			// A member matches when the dimension its filter refers to sits on the requested
    			// axis.
    			if (getAxisType( refDim ) == axisType) {
    				return new DAMemberValue(member, getCube());
    			}
			}
		}
		
		return null;
	}

	/**
	 * Adds a dimension view to the crosstab, or updates an existing one.
	 * @param dimension dimension view definition
	 * @param deleteExisting whether levels and attributes not listed are removed
	 * @return DimensionViewHandle
	 * @throws DAExecutionException 
	 */
	@Override
	public DimensionViewHandle addDimension( DimensionView dimension, boolean deleteExisting ) throws DAExecutionException
	{
		int axisType = getAxisType( dimension.getAxisType( ) );
		
		String dimName = dimension.getDimension( );
		if ( dimName == null )
		{
			throw new DAExecutionException( 31, null );
		}
		DimensionHandle dimHandle = crosstabHandle.getCube( )
				.getDimension( dimName );
		if ( dimHandle == null )
		{
			throw new DAExecutionException( 32, new Object[]{dimName} );
		}

		DimensionViewHandle dimViewHandle = null;

		try
		{
			CrosstabViewHandle cvHandle = getOrAddCrosstabView( axisType );
			// The measure bindings and the grand totals on detail are captured before any level
			// changes, for synchronizeLevelChanges to use afterwards.
			Map oldMeasureBindingMap = getOldMeasureBindingMap( );
			Map grandTotals = cacheGrandTotalOnDetail( );
     		int i = 0;
			boolean bDimViewExist = false;     				
			
			boolean isLinkedDataModel = isLinkedDataModel();

			int dimIndex = dimension.getIndex( );
			
			// The existing view is looked up across the whole crosstab, so a dimension already on
			// the other axis is updated and then moved by reorderDimension.
			dimViewHandle = crosstabHandle.getDimension( dimName );

			if ( dimViewHandle == null )
			{
				if ( dimIndex < 0 )
				{
					// A negative index appends the dimension after the existing ones.
					dimIndex = cvHandle.getDimensionCount( );
				}
				dimViewHandle = cvHandle.insertDimension( dimHandle, dimIndex );
			}
			else
			{
				bDimViewExist = true;
			}

			DADimensionView dadv = new DADimensionView( designHandle, dimViewHandle );
			dadv.setCrosstab (this);

			HierarchyHandle hierarchy = dimHandle.getDefaultHierarchy( );
			LevelHandle level;

			if ( hierarchy != null )
			{
				List mvList = null;				
				LevelViewList levelViewList = dimension.getLevels( );

				// if level list is not define, use the default level
				// hierarchy. 
				if ( levelViewList != null && levelViewList.getLevelView( ) != null
						&& levelViewList.getLevelView( ).length > 0 )
				{
					List levelNames = new ArrayList( );

					LevelView[] levelViews = levelViewList.getLevelView( );
					List addedLevelViews = new ArrayList( );
					for ( i = 0 ; i < levelViews.length ; i++ )
					{
						LevelView lv = levelViews[i];
						String levelName = lv.getLevelName( );
						if ( levelName == null )
						{
							throw new DAExecutionException( 33, null );
						}

						String qualifiedLevelName = CubeUtil.getFullLevelName( dimName, levelName );

						LevelViewHandle levelViewHandle = dimViewHandle.getLevel( qualifiedLevelName );

						if ( levelViewHandle == null )
						{
							// The level is looked up in the default hierarchy first, then anywhere
							// in the cube under this dimension.
							level = hierarchy.getLevel( levelName );
							if ( level == null )
							{
								level = getCube( ).findLevel( dimName,
										levelName );

								if ( level == null )
								{
									throw new DAExecutionException( 34, new Object[]{levelName} );
								}
							}
							// Measure views are loaded once, and only if a level actually has to
							// be inserted.
							if(mvList == null)
								mvList = getMeasureViews();

							insertLevel( dadv, level, mvList );
							// The level view is fetched again after insertion so the attribute
							// handling below applies to the new view.
							levelViewHandle = dimViewHandle.getLevel( qualifiedLevelName );

							addedLevelViews.add( lv );
						}

						levelNames.add( qualifiedLevelName );

						LevelAttributeList attrList = lv.getLevelAttributes( );
						LevelAttribute[] attrs = null;
						if ( attrList != null )
						{
							attrs = attrList.getAttribute( );
						}

						// With deleteExisting, the attributes are replaced by the listed ones,
						// none if attrs is null. Otherwise the listed attributes are only added.
						if ( deleteExisting )
						{
							DALevelView dv2 = new DALevelView( designHandle,
									levelViewHandle );
							dv2.setLevelAttributes( attrs );
						}
						else if ( attrs != null && attrs.length > 0 )
						{
							String[] attNames = new String[attrs.length];
							for ( int j = 0 ; j < attNames.length ; j++ )
							{
								attNames[j] = attrs[j].getName( );
							}
							DALevelView dv2 = new DALevelView( designHandle,
									levelViewHandle );
							dv2.addLevelAttribute( attNames );
						}
					}

					if ( deleteExisting )
					{
						// Remove any remaining level view handles for a given
						// dimension view not included in level names.
						List removedLevels = new ArrayList( );
						dadv.removeExcludedLevels( levelNames, removedLevels );

						// Access Crosstab Model to delete members
						if (!isLinkedDataModel)
						{
							// Members are checked for deletion only when the view already existed
							// and levels were removed.
							if ( bDimViewExist && removedLevels.size( ) > 0 )
							{
								verifyMembersForDelete( cvHandle,
										dimName,
										removedLevels );
							}
						}
					}					
					
					// Access Crosstab Model to add members
					// It is only necessary when adding dimension to an existing Crosstab
					if (!isLinkedDataModel)
					{
						// New levels need member updates only when they were added to a dimension
						// view that already existed.
						if ( bDimViewExist )
						{
							verifyMembersForAdd( cvHandle, dimViewHandle, addedLevelViews );
						}
					}

					if (!isLinkedDataModel)
					{
						dadv.applyDefaultSort( );
					}
				}
				else
				{
					// no level view is defined, insert all the levels in
					// hierarchy to crosstab.
					int lSize = hierarchy.getLevelCount( );
					for ( i = 0 ; i < lSize ; i++ )
					{
						level = hierarchy.getLevel( i );
						if(mvList == null)
							mvList = getMeasureViews();
						insertLevel( dadv, level, mvList );
					}
				}
			}
			
			boolean isReorder = false;
			// A value of -1 means the axis or index was not given, so it does not trigger a
			// reorder.
			if ( ( axisType > -1 && dimViewHandle.getAxisType( ) != axisType ) 
					|| ( dimIndex > -1 && dimViewHandle.getIndex( ) != dimIndex) ) {
				isReorder = reorderDimension( dimName, axisType, dimIndex);
			}
			
			if (isLinkedDataModel)
			{
				// In a linked data model, members are verified once here instead of in the
				// per-level checks above.
				verifyMembers( cvHandle );
			}
			
			// Level changes are synchronized only when no reorder took place.
			if (!isReorder) {
				synchronizeLevelChanges ( oldMeasureBindingMap, axisType, grandTotals );
			}			
		}
		catch ( SemanticException e )
		{
			throw new DAExecutionException( e );
		}
		
		return dimViewHandle;
	}
	
	private void insertLevel(DADimensionView dv, LevelHandle level, List<DAMeasureView> measureViews) throws DAExecutionException {
		int axisType = dv.getAxisType();
		// Level header cells are captured before the insert and restored after it, as in pivot.
		Map designHandleMap = DACrosstabUtil.getLevelHeaderCells(crosstabHandle, true);		
		dv.insertLevel(level, designHandleMap);
		DACrosstabUtil.synchronizeLevelHeader(crosstabHandle, designHandleMap);
		
		Iterator it = measureViews.iterator();
		while(it.hasNext()) {
			DAMeasureView dmv = (DAMeasureView) it.next();
		    // Styles are applied to each measure's aggregation cells for the newly inserted level.
		    List cells = dmv.getAggregationCells(axisType, level.getFullName());
		    applyStyle(cells, null);
		}
	}
}
