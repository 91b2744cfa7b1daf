/*
 * Exercises the crosstab model on the sample design: pivots, measure direction, drilling,
 * dimensions and levels, measures and computed measures, totals, sorts, filters, comparisons,
 * options and cell formats. Before each test a new context opens the design and is set on the
 * thread, and the model is then built for the SalesCrosstab item. After a change, render checks
 * sorts and bindings, runs the viewer design and reduces page 1 to plain text, so figures can be
 * matched as word runs. One report service serves the whole class and is destroyed once at the
 * end.
 */
package com.obvivio.da.model.crosstab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.datatype.DAFilterCondition;
import com.obvivio.da.datatype.DAFormatRule;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.DACrosstabModelFactory;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.schemas.Crosstab;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.CrosstabComparison;
import com.obvivio.schemas.CrosstabComparisonCondition;
import com.obvivio.schemas.CrosstabComparisonValue;
import com.obvivio.schemas.CrosstabDriller;
import com.obvivio.schemas.CrosstabMemberValue;
import com.obvivio.schemas.CrosstabMemberValueList;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.DrillType;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.Format;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;
import com.obvivio.schemas.MeasureView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.util.CrosstabUtil;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The crosstab model's jobs on the sample design, as the program opens it; the report is run after a change. */
public class DACrosstabTest
{

	static BirtViewerReportService service;
	DAServerContext context;
	ReportDesignHandle design;
	IDACrosstab xtab;

	@BeforeClass
	public static void startService( ) throws Exception
	{
		// Designs come from the web app's reports folder, and run output goes to a new temporary
		// directory made once for the class.
		service = new BirtViewerReportService( new File( "src/main/webapp/reports" ),
				Files.createTempDirectory( "xtab-test" ).toFile( ) );
	}

	@AfterClass
	public static void stopService( )
	{
		service.destroy( );
	}

	@Before
	public void openSample( ) throws Exception
	{
		// The design is reopened in a new context for each test, so the model below always starts
		// from the saved sample.
		context = new DAServerContext( service );
		context.openReportDesign( "crosstab.rptdesign" );
		DAThreadLocal.setContext( context );
		design = context.getReportDesignHandle( );
		// The model wraps the crosstab report item found under the element named SalesCrosstab.
		xtab = DACrosstabModelFactory.getCrosstab( design,
				(CrosstabReportItemHandle) CrosstabUtil.getReportItem( design.findElement( "SalesCrosstab" ) ) );
	}

	@After
	public void clear( )
	{
		// Takes the context off the thread so the next test starts without it.
		DAThreadLocal.clear( );
	}

	/** Page 1 of the report as text. */
	private String render( ) throws Exception
	{
		// Sorts and column bindings are checked before each run, so edits made through the model
		// are settled before the report executes.
		xtab.verifySorts( );
		xtab.verifyColumnBindings( );
		// Page 1 is read as UTF-8 HTML. Each tag becomes a space and each whitespace run one
		// space, so a row reads like "Americas 2553 170".
		String doc = service.runReport( context.getReportViewerDesignHandle( ), null, new InputOptions( ),
				null, new OutputOptions( ) );
		return service.getPage( doc, "1", new InputOptions( ) ).toString( "UTF-8" )
				.replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " );
	}

	/**
	 * A member with only a level and a value; drill sends it as the single member of its driller.
	 */
	private static CrosstabMemberValue member( String level, String value )
	{
		CrosstabMemberValue m = new CrosstabMemberValue( );
		m.setLevelName( level );
		m.setValue( value );
		return m;
	}

	/**
	 * Always drills the Region dimension; type is a DrillType name, DrillDown or DrillUp in these
	 * tests.
	 */
	private void drill( String type, CrosstabMemberValue member ) throws Exception
	{
		CrosstabDriller driller = new CrosstabDriller( );
		driller.setDimension( "Region" );
		driller.setType( new DrillType( type ) );
		CrosstabMemberValueList members = new CrosstabMemberValueList( );
		members.setMember( new CrosstabMemberValue[]{member} );
		driller.setMembers( members );
		xtab.drillN( driller );
	}

	private static void assertCode( int code, DAExecutionException e )
	{
		assertEquals( code, e.getCode( ) );
	}

	@Test
	public void infoDescribesAxesMeasuresAndCube( ) throws Exception
	{
		// Measure index 0 is aggregated with SUM and index 1 is units; the cube text is only
		// checked for a quoted quarter name.
		Crosstab info = xtab.getCrosstabInfo( true );
		assertEquals( "Region", info.getRows( ).getDimensionView( )[0].getDimension( ) );
		assertEquals( "year", info.getColumns( ).getDimensionView( )[0].getLevels( ).getLevelView( )[0].getLevelName( ) );
		assertEquals( "units", info.getMeasures( ).getMeasureView( )[1].getMeasureName( ) );
		assertEquals( "SUM", info.getMeasures( ).getMeasureView( )[0].getAggregation( ).getFunction( ) );
		assertTrue( info.getCube( ).toString( ).contains( "\"quarter\"" ) );
	}

	@Test
	public void pivotSwapsRowsAndColumns( ) throws Exception
	{
		// After the pivot, axis 0 holds Time and axis 1 holds Region, so the region names head the
		// columns ahead of the first year.
		xtab.pivot( );
		assertEquals( "Time", xtab.getDimensionViews( 0 ).get( 0 ).getView( ).getDimension( ) );
		assertEquals( "Region", xtab.getDimensionViews( 1 ).get( 0 ).getView( ).getDimension( ) );
		assertTrue( render( ).contains( "Americas Asia Europe 2013" ) );
	}

	@Test
	public void measureDirectionSwitchesAndNeedsMeasures( ) throws Exception
	{
		// The first switch gives vertical. Once both measures are deleted, a further switch fails
		// with code 43.
		xtab.switchMeasureDirection( );
		assertEquals( "vertical", xtab.getMeasureDirection( ) );
		xtab.deleteMeasure( 1 );
		xtab.deleteMeasure( 0 );
		try
		{
			xtab.switchMeasureDirection( );
			fail( );
		}
		catch ( DAExecutionException e )
		{
			assertCode( 43, e );
		}
	}

	@Test
	public void drillDownAddsTheNextLevelForTheMemberOnlyAndDrillUpCollapses( ) throws Exception
	{
		// Drilling down on Americas adds a second Region level but opens only that member: Canada
		// shows with 1278, while France, which sits under Europe, stays hidden.
		drill( "DrillDown", member( "Region/region", "Americas" ) );
		assertEquals( 2, xtab.getLevelViews( "Region" ).size( ) );
		String page = render( );
		assertTrue( page, page.contains( "Americas Canada 1278" ) && !page.contains( "France" ) );
		// Drilling up on the same member collapses it, so no country is shown.
		drill( "DrillUp", member( "Region/region", "Americas" ) );
		assertFalse( render( ).contains( "Canada" ) );
	}

	@Test
	public void dimensionsAndLevelsAreAddedAndDeleted( ) throws Exception
	{
		// The view is given index -1 and only a country level; adding it to the existing Region
		// appends country after region on axis 0.
		DimensionView region = new DimensionView( );
		region.setDimension( "Region" );
		region.setIndex( -1 );
		LevelView country = new LevelView( );
		country.setLevelName( "country" );
		LevelViewList levels = new LevelViewList( );
		levels.setLevelView( new LevelView[]{country} );
		region.setLevels( levels );
		xtab.addDimension( region, false );
		assertEquals( Arrays.asList( "Region/region", "Region/country" ), xtab.getAllFullLevelNames( 0 ) );
		// With Time deleted, one dimension is left, and the first measure's binding then
		// aggregates on country alone.
		xtab.deleteDimension( "Time", null );
		assertEquals( 1, xtab.getDimensionCount( ) );
		assertEquals( Arrays.asList( "Region/country" ),
				xtab.getMeasureView( 0 ).getCell( ).getColumnBinding( ).getColumnBindingHandle( ).getAggregateOnList( ) );
		assertTrue( render( ).contains( "Europe France 3345" ) );
		// The same view renamed to Product is refused with code 32.
		region.setDimension( "Product" );
		try
		{
			xtab.addDimension( region, false );
			fail( );
		}
		catch ( DAExecutionException e )
		{
			assertCode( 32, e );
		}
	}

	@Test
	public void detailIsShownAndHiddenAndDimensionsMove( ) throws Exception
	{
		// Showing detail under year adds quarter on axis 1, and hiding detail removes it again.
		xtab.showDetail( "Time/year" );
		assertEquals( Arrays.asList( "Time/year", "Time/quarter" ), xtab.getAllFullLevelNames( 1 ) );
		xtab.hideDetail( "Time/year" );
		assertEquals( Arrays.asList( "Time/year" ), xtab.getAllFullLevelNames( 1 ) );
		// Moving Time to axis 0 at position 0 puts year ahead of region, so each year row lists
		// its regions after it.
		assertTrue( xtab.reorderDimension( "Time", 0, 0 ) );
		assertEquals( Arrays.asList( "Time/year", "Region/region" ), xtab.getAllFullLevelNames( 0 ) );
		assertTrue( render( ).contains( "2013 Americas 2553 170 Asia" ) );
	}

	@Test
	public void measuresAreDeletedAddedAndReordered( ) throws Exception
	{
		// After units is deleted and the bindings are checked, the binding named for units by
		// region and year is gone.
		xtab.deleteMeasure( "units" );
		xtab.verifyColumnBindings( );
		assertEquals( 1, xtab.getMeasureCount( ) );
		assertNull( xtab.getElementHandle( ).findColumnBinding( "units_Region/region_Time/year" ) );
		// Re-adding units at index 0 with count gives a COUNT binding of integer type. Moving
		// units to index 1 puts Revenue first again, and the 8 beside Americas' 2553 is now a
		// count.
		xtab.addMeasure( xtab.getMeasureHandle( "units" ), 0, "count" );
		assertEquals( "COUNT", xtab.getMeasureView( 0 ).getCell( ).getColumnBinding( ).getAggregateFunction( ) );
		assertEquals( "integer", xtab.getMeasureView( 0 ).getCell( ).getColumnBinding( ).getDataType( null ) );
		xtab.reorderMeasure( "units", 1 );
		assertEquals( "units", xtab.getMeasureView( 1 ).getMeasureName( ) );
		String page = render( );
		assertTrue( page, page.contains( "Revenue units Revenue units Americas 2553 8" ) );
		try
		{
			// Deleting a name that is not among the crosstab's measures fails with code 38.
			xtab.deleteMeasure( "cost" );
			fail( );
		}
		catch ( DAExecutionException e )
		{
			assertCode( 38, e );
		}
	}

	@Test
	public void computedMeasureIsCheckedAddedAndRuns( ) throws Exception
	{
		// The computed price divides revenue by units at index 2. For Americas, 2553 / 170 =
		// 15.0176, shown as 15.02.
		MeasureView price = new MeasureView( );
		price.setMeasureName( "price" );
		price.setIndex( 2 );
		CrosstabAggregation aggregation = new CrosstabAggregation( );
		aggregation.setFunction( "SUM" );
		aggregation.setExpression( "[revenue] / [units]" );
		price.setAggregation( aggregation );
		xtab.addComputedMeasureN( price, false );
		assertTrue( render( ).contains( "Americas 2553 170 15.02" ) );
		// Each bad expression must throw a parse error and leave the count at the three measures:
		// an unfinished one, one using cost, and one wrapping revenue in SUM.
		for ( String bad : new String[]{"[revenue] +", "[cost] * 2", "SUM([revenue])"} )
		{
			aggregation.setExpression( bad );
			price.setMeasureName( "bad" );
			try
			{
				xtab.addComputedMeasureN( price, false );
				fail( bad );
			}
			catch ( BirtExpressionParseException e )
			{
				assertEquals( 3, xtab.getMeasureCount( ) );
			}
		}
		// price still holds the last bad expression, so validateBRD reports it as invalid.
		assertFalse( xtab.validateBRD( price, false ).isIsValid( ) );
	}

	@Test
	public void totalsAreAddedWhereAllowed( ) throws Exception
	{
		try
		{
			// A subtotal on the region level is refused with code 56, while a grand total on axis
			// 0 for both measures is accepted and gives two cells.
			xtab.addSubTotal( xtab.getLevelView( "Region/region" ), Arrays.asList( 0 ), Arrays.asList( "SUM" ),
					Arrays.asList( false ) );
			fail( );
		}
		catch ( DAExecutionException e )
		{
			assertCode( 56, e );
		}
		xtab.addGrandTotal( 0, Arrays.asList( 0, 1 ), Arrays.asList( "SUM", "SUM" ) );
		assertEquals( 2, xtab.getGrandTotalCells( 0 ).size( ) );
		// The 2013 revenue total 8292 is Americas 2553 plus Europe 3973 plus Asia 1766.
		assertTrue( render( ).contains( "Grand Total 8292 428 8181 422" ) );
	}

	@Test
	public void sortsAndFiltersOnLevels( ) throws Exception
	{
		// without a key, by the level's own values
		CrosstabSorter sorter = new CrosstabSorter( );
		// With no key, a descending sorter orders the regions by their own values: Europe, then
		// Asia, then Americas.
		sorter.setDirection( "desc" );
		xtab.getLevelView( "Region/region" ).applySorter( sorter );
		assertTrue( render( ).matches( "(?s).*Europe.*Asia.*Americas.*" ) );
		// The sorter is applied again with an explicit region key before a filter that keeps every
		// region but Asia.
		sorter.setKey( "dimension[\"Region\"][\"region\"]" );
		xtab.getLevelView( "Region/region" ).applySorter( sorter );
		FilterConditionElementHandle filter = design.getElementFactory( ).newFilterConditionElement( );
		filter.setExpr( "dimension[\"Region\"][\"region\"]" );
		filter.setOperator( "ne" );
		filter.setValue1( "\"Asia\"" );
		// The filter goes straight onto the level's element, and getCrosstabFilterList reports it
		// under Region/region.
		xtab.getLevelView( "Region/region" ).getElementHandle( ).add( "filter", filter );
		assertEquals( "Region/region", xtab.getCrosstabFilterList( ).get( 0 ).getLevelName( ) );
		assertTrue( render( ).contains( "Europe 3973 190 3442 160 Americas" ) );
	}

	@Test
	public void comparisonKeepsTheComparedMembersAndIsRemoved( ) throws Exception
	{
		// Comparing Americas with Europe keeps only those two regions. Diff is first minus second:
		// 2553 - 3973 = -1420 and 170 - 190 = -20.
		CrosstabComparison comparison = new CrosstabComparison( );
		comparison.setFirstCondition( condition( "Region/region", "Americas" ) );
		comparison.setSecondCondition( condition( "Region/region", "Europe" ) );
		comparison.setLabel( "Diff" );
		xtab.addComparison( xtab.getLevelView( "Region/region" ), comparison );
		assertEquals( "Region/region", xtab.getComparisonDetails( 0 ).get( "levelName" ) );
		String page = render( );
		assertTrue( page, page.contains( "Europe 3973" ) && page.contains( "Diff -1420 -20" ) && !page.contains( "Asia" ) );
		// Removing the comparison at index 0 leaves no details there and brings Asia back.
		xtab.removeCompare( 0 );
		assertNull( xtab.getComparisonDetails( 0 ) );
		assertTrue( render( ).contains( "Asia" ) );
		// a column comparison: per region, 2014 minus 2013
		comparison.setFirstCondition( condition( "Time/year", "2014" ) );
		comparison.setSecondCondition( condition( "Time/year", "2013" ) );
		xtab.addComparison( xtab.getLevelView( "Time/year" ), comparison );
		page = render( );
		// For Americas, 2777 - 2553 = 224 and 186 - 170 = 16; for Europe, 3442 - 3973 = -531 and
		// 160 - 190 = -30.
		assertTrue( page, page.contains( "Americas 2553 170 2777 186 224 16" ) && page.contains( "Europe 3973 190 3442 160 -531 -30" ) );
		// and a row comparison beside it
		comparison.setFirstCondition( condition( "Region/region", "Europe" ) );
		comparison.setSecondCondition( condition( "Region/region", "Asia" ) );
		// The row comparison, Europe minus Asia, sits after Europe's row: 3973 - 1766 = 2207 for
		// 2013 revenue and 190 - 68 = 122 for units.
		xtab.addComparison( xtab.getLevelView( "Region/region" ), comparison );
		assertTrue( render( ).contains( "Europe 3973 190 3442 160 -531 -30 Diff 2207 122 1480 84" ) );
	}

	@Test
	public void comparisonValuesNamingNoLevelGiveNoCondition( ) throws Exception
	{
		CrosstabComparison comparison = new CrosstabComparison( );
		// Values whose level name is blank give no first expression in the comparison details.
		comparison.setFirstCondition( condition( " ", "Americas" ) );
		comparison.setSecondCondition( condition( " ", "Europe" ) );
		xtab.addComparison( xtab.getLevelView( "Region/region" ), comparison );
		assertNull( xtab.getComparisonDetails( 0 ).get( "firstExpression" ) );
	}

	/**
	 * Wraps one level and value pair as a condition holding a single value.
	 */
	private static CrosstabComparisonCondition condition( String level, String member )
	{
		CrosstabComparisonValue value = new CrosstabComparisonValue( );
		value.setLevelName( level );
		value.setValue( member );
		return new CrosstabComparisonCondition( new CrosstabComparisonValue[]{value} );
	}

	@Test
	public void optionsAndCellWidths( ) throws Exception
	{
		// Setting "-" as the empty-cell value adds one map rule to the first measure data item.
		xtab.setEmptyCellValue( "-", null, false );
		assertEquals( 1, xtab.getAllMeasureDataItems( ).get( 0 ).handle( ).getListProperty( "mapRules" ).size( ) );
		// setPageBreakOptions(2, 0) turns page breaks on in the crosstab info.
		xtab.setPageBreakOptions( 2, 0 );
		assertTrue( xtab.getCrosstabInfo( false ).getEnablePageBreak( ) );
		// With the measure header hidden and widths set, the measure cell gets a column width.
		// Page 1 then shows 120px widths and Asia, but neither Europe nor Revenue.
		xtab.hideMeasureHeader( true );
		xtab.setCellsWidth( );
		assertNotNull( xtab.getCrosstabHandle( ).getColumnWidth( xtab.getMeasureView( 0 ).getCell( ).getReportItem( ) ) );
		String page = render( );
		assertTrue( page, page.contains( "width: 120px" ) && page.contains( "Asia" ) && !page.contains( "Europe" )
				&& !page.contains( "Revenue" ) );
		// Clearing the widths removes the 120px width from the next run.
		xtab.clearCellsWidth( );
		assertFalse( render( ).contains( "width: 120px" ) );
	}

	@Test
	public void cellRulesFontAndFormatGoToWhatTheCellHolds( ) throws Exception
	{
		// a label-only header takes a rule; an emptied one its own font
		DACrosstabCell header = ( (DACrosstab) xtab ).getMeasureView( 0 ).getHeader( );
		// The condition is the javascript expression true tested with is-true; its rule sets red,
		// which lands in the header item's highlightRules.
		DAFilterCondition condition = new DAFilterCondition( new Expression( "true", "javascript" ), "is-true", null, null, null );
		header.setFormatRules( Arrays.asList( new DAFormatRule( condition, Collections.singletonMap( "color", "red" ) ) ) );
		assertEquals( 1, header.getReportItem( ).getModelHandle( ).getListProperty( "highlightRules" ).size( ) );
		( (DesignElementHandle) header.getReportItem( ).getContents( ).get( 0 ) ).drop( );
		Font font = new Font( );
		font.setColor( "red" );
		header.setFont( font, Arrays.asList( header.getId( ) ) );
		assertEquals( "red", header.getReportItem( ).getModelHandle( ).getStringProperty( "color" ) );
		// a measure cell's format skips a label in a grid beside its data item
		DAAggregationCell cell = ( (DACrosstab) xtab ).getMeasureView( 0 ).getCell( );
		GridHandle grid = design.getElementFactory( ).newGridItem( null, 1, 1 );
		( (CellHandle) ( (RowHandle) grid.getRows( ).get( 0 ) ).getCells( ).get( 0 ) ).getContent( )
				.add( design.getElementFactory( ).newLabel( null ) );
		// A one-cell grid holding an empty label is added to the measure cell, and the format set
		// afterwards is read back unchanged.
		cell.addContent( grid );
		Format format = new Format( );
		format.setCategory( "Currency" );
		format.setPattern( "$#,##0.00" );
		cell.setFormat( format );
		assertEquals( "$#,##0.00", cell.getFormat( ).getPattern( ) );
	}

	@Test
	public void levelMembersAreExtracted( ) throws Exception
	{
		// extractCubeData gives one array per Region member, the first holding only Americas. The
		// level data for axis 0's views has 3 entries.
		List<String[]> rows = xtab.extractCubeData( context, "Region" );
		assertEquals( "[Americas]", Arrays.toString( rows.get( 0 ) ) );
		assertEquals( 3, xtab.extractCrosstabLevelsData( context, xtab.getLevelViews( 0 ), null, null ).size( ) );
		// The structure pairs the dimension names with their level lists; with region and country,
		// entry 4 is Europe with Germany.
		List<List<?>> structure = Arrays.<List<?>> asList( Arrays.asList( "Region" ),
				Arrays.asList( Arrays.asList( "region", "country" ) ) );
		assertEquals( "[Europe, Germany]", Arrays.toString( xtab.extractCubeDataWithFilters( context, structure ).get( 4 ) ) );
	}
}
