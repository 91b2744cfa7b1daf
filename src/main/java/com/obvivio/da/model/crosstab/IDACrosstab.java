/*
 * Declares the operations a crosstab report item offers: reading and editing its cube, dimensions,
 * levels, measures, totals, comparisons, filters, page breaks and grid or chart view, and
 * extracting data from it. The contract extends IDACrosstabItem and IDAFilterOwner. Many
 * operations come in overloads keyed either by int position or by name, and the row or column side
 * is passed as an int axisType. Several plain getters declare no checked exception, while editing
 * and lookup methods mostly declare DAExecutionException.
 */
package com.obvivio.da.model.crosstab;

import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.datatype.DAMemberValue;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.da.model.crosstab.impl.DAMeasureView;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.schemas.BRDExpression;
import com.obvivio.schemas.BoundDataColumnList;
import com.obvivio.schemas.Crosstab;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.MeasureGroup;
import com.obvivio.schemas.MeasureView;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

public interface IDACrosstab extends IDACrosstabItem, IDAFilterOwner {
	/**
	 * Returns the project's IDACube type, whereas setCube takes a BIRT CubeHandle, so reading and
	 * replacing the cube use different types.
	 */
	public IDACube getCube( ) throws DAExecutionException;
	
	public CrosstabReportItemHandle getCrosstabHandle( );
		
	public Crosstab getCrosstabInfo( boolean includeCube ) throws DAExecutionException;
	
	public void setCellsWidth( )throws DAExecutionException;
	
	public void clearCellsWidth( )throws DAExecutionException;
	
	public String getMeasureDirection( );

	public String getEmptyCellValue( );
	
	/**
	 * The allDataItems flag travels with an explicit dataItemList in the same call.
	 */
	public void setEmptyCellValue( String emptyValue, List<IDADataItem> dataItemList, boolean allDataItems ) throws DAExecutionException;
	
	/**
	 * Getter and setter of the mirror starting level both take the int axisType, and the level is
	 * passed as a String.
	 */
	public String getMirrorStartingLevel( int axisType ) throws DAExecutionException;

	public void setMirrorStartingLevel( int axisType, String startingLevel ) throws DAExecutionException;

	public int getMeasureCount( );
	
	public int getDimensionCount( );
	
	public DimensionViewHandle getDimensionViewHandle( String dimensionName );
	
	public void switchMeasureDirection( ) throws DAExecutionException;
	
	public void setMeasureDirection( String direction ) throws DAExecutionException;
	
	public IDAMeasureView getMeasureView( int index );
	
	public void pivot( ) throws DAExecutionException;
	
	/**
	 * Returns the same BIRT DimensionViewHandle type that getDimensionViewHandle returns for a
	 * dimension name.
	 */
	public DimensionViewHandle addDimension( DimensionView dimensionView, boolean isMirrored ) throws DAExecutionException;
	
	/**
	 * The two deleteDimension overloads select the dimension by axis and index or by name, and
	 * both take the same List<LevelView>.
	 */
	public void deleteDimension( int axisType, int dimensionIndex, List<LevelView> cube2Reports ) throws DAExecutionException;
	
	public void deleteDimension( String dimensionName, List<LevelView> cube2Reports ) throws DAExecutionException;
	
	/**
	 * A raw List carries no element type, so the compiler does not check what callers put in it;
	 * removeExcludedMeasures has the same raw parameter.
	 */
	public void removeExcludedDimensions( List keptDimensionNames  ) throws DAExecutionException;
	
	public void drillN( CrosstabDriller driller ) throws DAExecutionException;
	
	public void setCrosstabViewMemberValues( String dimensionName, CrosstabMemberValue[] crosstabMemberValue, boolean includeTotal ) throws DAExecutionException;
	
	public BRDExpression validateBRD( MeasureView measure, boolean allMeasure ) throws DAExecutionException;
	
	public void addMeasureGroup( int index, MeasureGroup measureGroup ) throws DAExecutionException;
	
	public List<DAMemberValue> getCrosstabViewMemberValues( int axisType ) throws DAExecutionException;
	
	// Measure APIs
	public MeasureViewHandle addMeasure( MeasureHandle measureHandle, int index, String dataSetName ) throws DAExecutionException;
	
	/**
	 * The other addMeasure overload builds from a cube MeasureHandle with an insertion index and
	 * data set name; this one takes a schema MeasureView.
	 */
	public MeasureViewHandle addMeasure( MeasureView measureView ) throws DAExecutionException;
	
	public boolean isCubeMeasure( String measureName ) throws DAExecutionException;
	
	public MeasureHandle getMeasureHandle( String measureName ) throws DAExecutionException;
	
	/**
	 * The N variants also declare the checked BirtExpressionParseException, which
	 * editComputedMeasure does not, so callers of these two must handle it as well.
	 */
	public MeasureViewHandle addComputedMeasureN( MeasureView measure, boolean visible ) throws DAExecutionException, BirtExpressionParseException;
	
	public MeasureViewHandle editComputedMeasureN( MeasureView measure ) throws DAExecutionException, BirtExpressionParseException;
	
	public MeasureViewHandle editComputedMeasure( MeasureView measure ) throws DAExecutionException;
	
	public DAMeasureView getComputedMeasure( MeasureView measure ) throws DAExecutionException;
	
	public void deleteMeasure( int index ) throws DAExecutionException;
	
	public void deleteMeasure( String measureName ) throws DAExecutionException;
	
	public void removeExcludedMeasures( List keptMeasureNames, boolean allMeasures ) throws DAExecutionException;
	
	public void hideMeasureHeader( boolean hide ) throws DAExecutionException;
	
	public void hideLevelHeader( boolean hide, int axisType ) throws DAExecutionException;
	
	public void showDetail( String name ) throws DAExecutionException;
	
	public void hideDetail( String name ) throws DAExecutionException;
	
	public void addGrandTotal( int axisType, List<Integer> measureIndexes, List<String> aggregateFunctions, List<Boolean> visibilities ) throws DAExecutionException;
	
	/**
	 * Same as the four-argument form without the visibilities list.
	 */
	public void addGrandTotal( int axisType, List<Integer> measureIndexes, List<String> aggregateFunctions ) throws DAExecutionException;
	
	public void removeGrandTotal( int axisType, List<Integer> measureIndexes, boolean visibility ) throws DAExecutionException;

	/**
	 * Declared without public, but interface methods are implicitly public, so it is as visible as
	 * the rest.
	 */
	void removeAllGrandTotals(int axis) throws DAExecutionException;

	public void addSubTotal( IDALevelView levelInfo, List<Integer> measureIndexes, List<String> aggregateFunctions, List<Boolean> visibilities ) throws DAExecutionException;
	
	public void removeSubTotal( IDALevelView levelInfo, List<Integer> measureIndexes ) throws DAExecutionException;
	
	/**
	 * The reorderDimension overloads return a boolean, while the reorderMeasure overloads return
	 * void.
	 */
	public boolean reorderDimension( int fromAxisType, int fromDimensionIndex, int toAxisType, int toDimensionIndex ) throws DAExecutionException;
	
	public boolean reorderDimension( String dimensionName, int toAxisType, int toDimensionIndex ) throws DAExecutionException;
	
	public void reorderMeasure( int fromMeasureIndex, int toMeasureIndex ) throws DAExecutionException;

	public void reorderMeasure( String measureName, int toMeasureIndex ) throws DAExecutionException;

	/**
	 * These three declarations also omit public and are still public as interface members.
	 */
	IDAMeasureView getRequiredMeasureView( String measureName ) throws DAExecutionException;

	IDAMeasureView getMeasureView( String measureName ) throws DAExecutionException;

	IDAMeasureView getLinkedDataModelMeasureView( String name, String sourceName ) throws DAExecutionException;
	
	public IDALevelView getRequiredLevelView( String levelName ) throws DAExecutionException;
	
	public IDADimensionView getRequiredDimensionView( String dimensionName ) throws DAExecutionException;
	
	public IDALevelView getLevelView( String levelName ) throws DAExecutionException;
	
	/**
	 * Overloads allow lookup by level name or by axisType and index.
	 */
	public IDALevelView getLevelView( int axisType, int index ) throws DAExecutionException;

	/**
	 * The wildcard return type lets callers read elements as IDALevelView but not add to the list;
	 * getDimensionViews below returns a plain List<IDADimensionView>.
	 */
	public List<? extends IDALevelView> getLevelViews( int axisType );
	
	public List<? extends IDALevelView> getLevelViews( String dimensionName );
	
	public List<IDADimensionView> getDimensionViews( int axisType );
	
	public IDACrosstabCell getGrandTotalHeaderCell( int axisType );
	
	public List<? extends IDAAggregationCell> getGrandTotalCells( int axisType ) throws DAExecutionException;

	public BoundDataColumnList getBoundDataColumns( ) throws DAExecutionException;

	public void verifyColumnBindings( ) throws DAExecutionException;

	public void verifySorts( ) throws DAExecutionException;

	public void updateAllAggregationCells( ) throws DAExecutionException;

	/**
	 * The no-argument overload has the same name without the replaceAll flag.
	 */
	public void updateAllAggregationCells( boolean replaceAll ) throws DAExecutionException;
	
	public CrosstabViewHandle getOrAddCrosstabView( int index ) throws DAExecutionException;
	
	public List<DAFilter> getCrosstabFilterList( ) throws DAExecutionException;
	
	public void modifyFiltersTarget( String oldName, boolean removeOnly ) throws DAExecutionException;
	
	public void setCube( CubeHandle cubeHandle ) throws DAExecutionException;
	
	public boolean isUseDefaultHyperlink( );

	public void setUseDefaultHyperlink( boolean useDefault );
	
	public List<String[]> extractCubeDataWithFilters( IDAContext daContext, List<List<?>> daFilterList ) throws DAExecutionException;

	/**
	 * The formatMap parameter has the same Map<Object, String> type that prepareFormatter returns,
	 * so its result can be passed straight in.
	 */
	public List<String[]> extractCubeData( IDAContext daContext, List<List<?>> daFilterList, Set<SortCriteria> sortCriteria, int maxRecords, Map<Object, String> formatMap, boolean headerRemains ) throws DAExecutionException;

	public Map<Object, String>prepareFormatter(List<String> infoNames, List<List<String>> dataValues) throws DAExecutionException;
	public List<String[]> extractCubeData( IDAContext daContext, String measureName ) throws DAExecutionException;

	public List<String[]> extractCrosstabLevelsData( IDAContext daContext, List<? extends IDALevelView> levelViewList, Set<FilterCondition> filters, Set<SortCriteria> sorts ) throws DAExecutionException;
	
	/**
	 * Takes the List<List<?>> shape returned by getAddingDimensionStructures and
	 * getDimensionStructure; the other overloads work by axisType or for the whole crosstab.
	 */
	public List<String> getAllFullLevelNames( List<List<?>> dimensionStructureList ) throws DAExecutionException;

	public List<List<?>> getAddingDimensionStructures( DimensionView dimension ) throws DAExecutionException;
	
	public List<List<?>> getDimensionStructure( DimensionView dimension ) throws DAExecutionException;
	
	public List<String> getAllFullLevelNames( int axisType ) throws DAExecutionException;
	
	public List<String> getAllFullLevelNames( ) throws DAExecutionException;
	
	public void removeAllSubTotals( int axisType ) throws DAExecutionException;
	
	public void addAllSubTotals( int axisType ) throws DAExecutionException;
	
	public DAMemberValue getFilterMemberValue( String filterName ) throws DAExecutionException;
	
	/**
	 * Filter member values can be fetched by filter name or by position.
	 */
	public DAMemberValue getFilterMemberValue( int index ) throws DAExecutionException;
	
	public List<DAMemberValue> getDrillMemberValues( String dimensionName ) throws DAExecutionException;
	
	public List<DAFilter> getCrosstabFiltersForCubeExtract( int axisType ) throws DAExecutionException;
	
	public int getAxisType( String dimensionName );
	
	/**
	 * Returns the concrete DALevelView class rather than the IDALevelView interface.
	 */
	public DALevelView getInnerMostLevelView( int axisType );
	
	public String getInnerMostLevelName( int axisType );
	
	/**
	 * Both intervals are set in one call but read back through separate getters.
	 */
	public void setPageBreakOptions( int rowPageBreakInterval, int colPageBreakInterval ) throws DAExecutionException;
	
	public void clearPageBreakOptions( ) throws DAExecutionException;
	
	public int getPageBreakRowInterval( );
	
	public int getPageBreakColumnInterval( );

	public void setTotalsDisplayOptions( String grandPageSetting, String subPageSetting ) throws DAExecutionException;

	public String getGrandTotalsDisplayOption( );

	public String getGrandTotalsLocation( int axisType );

	public String getSubtotalsDisplayOption( );

	public void switchToGridView( ) throws DAExecutionException;
	
	/**
	 * The category and value sizes are BIRT DimensionValue measurements.
	 */
	public void switchToChartView( DimensionValue category, DimensionValue value ) throws DAExecutionException;

	public IDACrosstabChartView getChartView( boolean create ) throws DAExecutionException;

	public List<DALevelView> getBadLevelViewList( );

	public void addHiddenTextItems( ) throws DAExecutionException;

	public Map<String, TextItemHandle> getHiddenTextItems( );

	public void setNeedCheckLevelView( boolean needCheck );

	public boolean isNeedCheckLevelView( );

	public List<IDADataItem> getAllMeasureDataItems( );

	public boolean canSwitchToChartView( );

	public boolean isChartView( );

	public List<String> getLevelNames( String dimensionName );

	public void setBooleanUserProperty( String propertyName, boolean value ) throws DAExecutionException;

	public int getMaxDrillSize( );
	
	public MeasureViewHandle getMeasureViewHandle( String measureName );
	
	public boolean isLinkedDataModel( );
	
	public void addComparison( IDALevelView levelView, CrosstabComparison comparison ) throws DAExecutionException;

	public void getComparisonList( IDALevelView levelView, CrosstabComparison comparison ) throws DAExecutionException;	
	
	public Map<String, String> getComparisonDetails( int index ) throws DAExecutionException;

	public void removeCompare( int index ) throws DAExecutionException;
	
	/**
	 * The property map has the same Map<String, String> type that getComparisonDetails returns,
	 * and both address a comparison by int index.
	 */
	public void addComparisonWithExpression( int index, Map<String, String> propMap ) throws DAExecutionException;
		
}
