/*
 * Calls DACrosstabFacade directly on the SalesCrosstab of the sample design. The design is opened
 * before each test in a context with a German locale, which is set as the thread's DA context.
 * Totals and filters are built as schema objects by small helpers and read back through the
 * facade; filters() flattens them into one sorted string. Refusals surface as DAExecutionException
 * codes: call wraps a facade call as a Runnable and assertCode checks the code. Chart tests switch
 * the crosstab to a chart view and change it through ChartProperties, then check its metadata and
 * the SVG text the report engine renders.
 */
package com.obvivio.da.controller.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.da.context.DAServerContext;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.impl.DALevelView;
import com.obvivio.schemas.AxisScale;
import com.obvivio.schemas.ChartAppearance;
import com.obvivio.schemas.ChartLabels;
import com.obvivio.schemas.ChartProperties;
import com.obvivio.schemas.ChartType;
import com.obvivio.schemas.Crosstab;
import com.obvivio.schemas.CrosstabAggregation;
import com.obvivio.schemas.CrosstabFilter;
import com.obvivio.schemas.CrosstabFilterCondition;
import com.obvivio.schemas.CrosstabFilterConditionValue;
import com.obvivio.schemas.CrosstabSorter;
import com.obvivio.schemas.CrosstabTotal;
import com.obvivio.schemas.CrosstabTotalList;
import com.obvivio.schemas.DimensionView;
import com.obvivio.schemas.GrandTotal;
import com.obvivio.schemas.LevelView;
import com.obvivio.schemas.LevelViewList;
import com.obvivio.schemas.MeasureView;
import com.obvivio.schemas.SubTotal;
import com.obvivio.schemas.YAxis;
import com.obvivio.schemas.YAxisList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.service.BirtViewerReportService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.OutputOptions;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The facade on the sample crosstab: its totals and filter rules, and its other calls. */
public class DACrosstabFacadeTest
{

	/**
	 * One report service for the class, reading designs from the webapp's reports folder and
	 * writing documents into a temp directory.
	 */
	static BirtViewerReportService service;

	DACrosstabFacade facade;

	@BeforeClass
	public static void startService( ) throws Exception
	{
		service = new BirtViewerReportService( new File( "src/main/webapp/reports" ),
				Files.createTempDirectory( "da-test" ).toFile( ) );
	}

	@AfterClass
	public static void stopService( )
	{
		service.destroy( );
	}

	@Before
	public void openSample( ) throws Exception
	{
		// The anonymous subclass sets the context's locale to German, so number input uses "." for
		// thousands and "," for decimals.
		DAServerContext context = new DAServerContext( service ) {

			{
				locale = Locale.GERMANY;
			}
		};
		context.openReportDesign( "crosstab.rptdesign" );
		// render reads this context back from the thread, and clear removes it after each test.
		DAThreadLocal.setContext( context );
		facade = new DACrosstabFacade( context.getReportDesignHandle( ),
				(ExtendedItemHandle) context.getReportDesignHandle( ).findElement( "SalesCrosstab" ) );
	}

	@After
	public void clear( )
	{
		DAThreadLocal.clear( );
	}

	/**
	 * Builds one measure's total, passing a null function through as is. enabled=false asks for
	 * that measure's total to be removed.
	 */
	private static CrosstabTotal total( int measure, String function, boolean enabled )
	{
		CrosstabTotal total = new CrosstabTotal( );
		total.setMeasureIndex( measure );
		total.setAggregationFunction( function );
		total.setEnabled( enabled );
		return total;
	}

	/**
	 * Wraps the totals as the only grand total of one axis and sends them through setTotals.
	 */
	private void setGrandTotals( int axis, CrosstabTotal... totals ) throws DAExecutionException
	{
		GrandTotal grandTotal = new GrandTotal( );
		grandTotal.setAxisType( axis );
		grandTotal.setTotal( totals );
		CrosstabTotalList list = new CrosstabTotalList( );
		list.setGrandTotal( new GrandTotal[]{grandTotal} );
		facade.setTotals( list );
	}

	/**
	 * The condition's key names either a level or a measure, and the values are given in the
	 * user's locale form.
	 */
	private static CrosstabFilter filter( String type, String level, String measure,
			String operator, String... values )
	{
		CrosstabFilterConditionValue key = new CrosstabFilterConditionValue( );
		key.setLevelName( level );
		key.setMeasureName( measure );
		CrosstabFilterCondition condition = new CrosstabFilterCondition( );
		condition.setKey( key );
		condition.setOperator( operator );
		condition.setValue( values );
		CrosstabFilter filter = new CrosstabFilter( );
		filter.setType( type );
		filter.setCondition( condition );
		return filter;
	}

	/** The filters as "type level-or-key operator [values]", sorted. */
	private String filters( ) throws DAExecutionException
	{
		// A TreeSet sorts the lines and drops duplicates, so the order of the filter list does not
		// matter. Each line uses the filter's own level, else its condition key's level, so a
		// slicer keyed on a measure prints null.
		Set<String> text = new TreeSet<String>( );
		for ( CrosstabFilter f : facade.getCrosstabFilterList( ).getCrosstabFilter( ) )
			text.add( f.getType( ) + " " + ( f.getLevelName( ) != null ? f.getLevelName( ) : f.getCondition( ).getKey( ).getLevelName( ) )
					+ " " + f.getCondition( ).getOperator( ) + " " + Arrays.toString( f.getCondition( ).getValue( ) ) + ";" );
		return String.join( "", text );
	}

	private CrosstabFilter filterOf( String level ) throws DAExecutionException
	{
		// Returns the first filter whose own level name matches, or null when none does.
		for ( CrosstabFilter f : facade.getCrosstabFilterList( ).getCrosstabFilter( ) )
			if ( level.equals( f.getLevelName( ) ) )
				return f;
		return null;
	}

	/**
	 * The call must throw a RuntimeException whose cause is a DAExecutionException with the given
	 * code, and a normal return fails the test.
	 */
	private static void assertCode( int code, Runnable call )
	{
		try
		{
			call.run( );
			fail( "no error " + code );
		}
		catch ( RuntimeException e )
		{
			assertEquals( code, ( (DAExecutionException) e.getCause( ) ).getCode( ) );
		}
	}

	/**
	 * A facade call that may throw DAExecutionException, so a lambda can stand for it.
	 */
	interface Call
	{

		void run( ) throws DAExecutionException;
	}

	/**
	 * Rethrows DAExecutionException as the cause of a RuntimeException, the form assertCode
	 * unwraps.
	 */
	private static Runnable call( final Call call )
	{
		return new Runnable( ) {

			public void run( )
			{
				try
				{
					call.run( );
				}
				catch ( DAExecutionException e )
				{
					throw new RuntimeException( e );
				}
			}
		};
	}

	@Test
	public void totalsAddTheEnabledAndRemoveTheDisabledMeasures( ) throws Exception
	{
		// Both measures enabled give two cells on axis 0, even with a null function for measure 1.
		// Disabling measure 1 brings the count to 1, and disabling the rest brings it to 0.
		setGrandTotals( 0, total( 0, "sum", true ), total( 1, null, true ) );
		assertEquals( 2, facade.getGrandTotalAggregationCells( 0 ).size( ) );
		setGrandTotals( 0, total( 0, "sum", true ), total( 1, null, false ) );
		assertEquals( 1, facade.getGrandTotalAggregationCells( 0 ).size( ) );
		setGrandTotals( 0, total( 0, null, false ) );
		assertEquals( 0, facade.getGrandTotalAggregationCells( 0 ).size( ) );

		// An unknown function gives 75 and a negative measure index gives 51, and neither leaves a
		// cell on axis 1.
		assertCode( 75, call( ( ) -> setGrandTotals( 1, total( 0, "bogus", true ) ) ) );
		assertCode( 51, call( ( ) -> setGrandTotals( 1, total( -1, "sum", true ) ) ) );
		assertEquals( 0, facade.getGrandTotalAggregationCells( 1 ).size( ) );

		// A subtotal on Time/year placed before must be refused with code 56.
		SubTotal subTotal = new SubTotal( );
		subTotal.setLevelName( "Time/year" );
		subTotal.setLocation( "before" );
		subTotal.setTotal( new CrosstabTotal[]{total( 0, "max", true )} );
		CrosstabTotalList list = new CrosstabTotalList( );
		list.setSubTotal( new SubTotal[]{subTotal} );
		assertCode( 56, call( ( ) -> facade.setTotals( list ) ) );
	}

	@Test
	public void filtersKeepNeutralValuesAndShowTheUsersLocale( ) throws Exception
	{
		// Values follow the German locale, so 2.013 reads as 2013 and 1.000,5 as one thousand and
		// a half.
		facade.applyFilter( filter( null, "Region/region", null, "in", "Asia", "Europe" ) );
		facade.applyFilter( filter( null, "Time/year", null, "between", "2.013", "2014" ) );
		// a level the crosstab does not show filters as a slicer of the whole crosstab
		facade.applyFilter( filter( null, "Time/quarter", null, "eq", "Q1" ) );
		facade.applyFilter( filter( "slicer", null, "revenue", "gt", "1.000,5" ) );
		// The list shows numbers in locale form without grouping, as 1000,5. The slicer keyed on
		// revenue has no level, so it prints null.
		assertEquals( "null Region/region in [Asia, Europe];null Time/year between [2013, 2014];"
				+ "slicer Time/quarter eq [Q1];slicer null gt [1000,5];", filters( ) );
		// The gt slicer stored in the design's filter slot must hold 1000.5 in its expression.
		for ( Object slicer : facade.getCrosstabHandle( ).getContents( "filter" ) )
			if ( "gt".equals( ( (FilterConditionElementHandle) slicer ).getOperator( ) ) )
				assertEquals( "1000.5", ( (Expression) ( (FilterConditionElementHandle) slicer ).getValue1ExpressionList( )
						.getListValue( ).get( 0 ) ).getStringExpression( ) );

		CrosstabFilter year = filterOf( "Time/year" );
		CrosstabFilter edit = filter( null, "Time/year", null, "eq", "2014" );
		// Same id and level make applyFilter change the year filter in place rather than add
		// another.
		edit.setId( year.getId( ) );
		edit.setLevelName( year.getLevelName( ) );
		facade.applyFilter( edit );
		assertTrue( filters( ).contains( "Time/year eq [2014]" ) );
		facade.deleteFilters( new CrosstabFilter[]{filterOf( "Time/year" )} );
		assertFalse( filters( ).contains( "Time/year" ) );

		// A slicer-typed filter with no level clears only the slicers, and an unknown level gives
		// 36. null clears every filter.
		facade.clearFilters( filter( "slicer", null, null, null ) );
		assertEquals( "null Region/region in [Asia, Europe];", filters( ) );
		assertCode( 36, call( ( ) -> facade.clearFilters( filter( null, "Region/nope", null, null ) ) ) );
		facade.clearFilters( null );
		assertEquals( "", filters( ) );
	}

	@Test
	public void otherCallsRunOnTheSample( ) throws Exception
	{
		// axes, direction, dimensions, details, sorts
		facade.pivot( );
		// After one pivot the time levels are on axis 0, and the second pivot restores the axes.
		assertEquals( "Time/year", facade.getLevelViews( 0 ).get( 0 ).getFullLevelName( ) );
		facade.pivot( );
		facade.switchMeasureDirection( );
		assertEquals( "vertical", facade.getCrosstabInfo( true ).getMeasureDirection( ) );
		DimensionView region = new DimensionView( );
		region.setDimension( "Region" );
		region.setAxisType( 0 );
		LevelView country = new LevelView( );
		country.setLevelName( "country" );
		LevelViewList levels = new LevelViewList( );
		levels.setLevelView( new LevelView[]{country} );
		region.setLevels( levels );
		// Region on axis 0 keeps only its country level.
		facade.editDimension( region );
		assertEquals( Arrays.asList( "Region/country" ), facade.getCrosstab( ).getAllFullLevelNames( 0 ) );
		CrosstabSorter sorter = new CrosstabSorter( );
		sorter.setLevelName( "Region/country" );
		sorter.setDirection( "desc" );
		facade.applySort( sorter );
		// The sorter is read back from the level view.
		assertEquals( "desc", ( (DALevelView) facade.getLevelView( "Region/country" ) ).getSorter( ).getDirection( ) );

		// measures
		MeasureView move = new MeasureView( );
		move.setIndex( 0 );
		move.setNewIndex( 1 );
		// Moving measure 0 to index 1 puts units first.
		facade.reorderMeasure( move );
		assertEquals( "units", facade.getCrosstab( ).getMeasureView( 0 ).getMeasureName( ) );
		facade.hideMeasureHeader( true );
		assertFalse( facade.getCrosstabInfo( true ).getShowMeasureHeader( ) );

		// options, page break, empty cell value
		Crosstab options = new Crosstab( );
		options.setEmptyCellValue( "-" );
		options.setEnablePageBreak( true );
		options.setRowInterval( 10 );
		// The metadata is JSON, and its maxDrillSize lands in the crosstab property
		// __DA_MAX_DRILL_SIZE.
		options.setMetadata( "{\"maxDrillSize\":5}" );
		facade.applyOptions( options );
		assertEquals( "-", facade.getEmptyCellValue( ) );
		assertEquals( 5, facade.getCrosstabHandle( ).getProperty( "__DA_MAX_DRILL_SIZE" ) );

		// themes
		facade.applyTheme( "themes.classic-crosstab" );
		// The sample offers three themes, and the applied one is reported as themeName.
		assertEquals( "themes.classic-crosstab", facade.loadThemes( ).getString( "themeName" ) );
		assertEquals( 3, facade.loadThemes( ).getJSONArray( "themes" ).size( ) );

		// member values and data extraction
		assertTrue( facade.getDrillMemberValues( "Region" ).isEmpty( ) );
		// With nothing drilled or filtered, the member lists are empty or null. The cube still
		// yields 5 entries for Region.
		assertNull( facade.getFilterMemberValue( "Region" ) );
		assertEquals( 5, facade.extractCubeData( DAThreadLocal.getContext( ), "Region" ).size( ) );

		// cube, whole crosstab, hidden texts, chart view, revert
		facade.setCube( "SalesCube" );
		// An unknown cube name gives code 70.
		assertCode( 70, call( ( ) -> facade.setCube( "Nope" ) ) );
		Crosstab info = facade.getCrosstabInfo( true );
		// The info sent back with a row grand total cell iid of all gives two grand total cells on
		// axis 0.
		info.setRowGrandTotalCellIid( "all" );
		assertNull( facade.modifyCrosstab( info, false ) );
		assertEquals( 2, facade.getGrandTotalAggregationCells( 0 ).size( ) );
		facade.addHiddenTextItems( );
		// null removes every hidden text item.
		facade.removeHiddenTextItems( null );
		assertTrue( facade.getHiddenTextItems( ).isEmpty( ) );
		assertTrue( facade.canSwitchToChartView( ) && !facade.isChartView( ) );
		// Dropping a chart view when none exists gives 76.
		assertCode( 76, call( ( ) -> facade.dropChartView( ) ) );
		assertNull( facade.revertCrosstab( ) );
	}

	/** The first page run afresh: the chart's image (SVG) when the page shows one, else the page's text. */
	private String render( ) throws Exception
	{
		// The refresh option with a null document name runs the design as it now stands.
		InputOptions options = new InputOptions( );
		options.setOption( "BIRTDocumentRefreshData", Boolean.TRUE );
		String doc = service.runReport( DAThreadLocal.getContext( ).getReportViewerDesignHandle( ), null, options, null,
				new OutputOptions( ) );
		String page = service.getPage( doc, "1", new InputOptions( ) ).toString( "UTF-8" );
		// A chart comes inline as a base64 SVG data URI. Its decoded text has tags turned into
		// spaces, so labels appear as " 2013 ".
		Matcher svg = Pattern.compile( "src=\"data:image/svg\\+xml;base64,([^\"]+)\"" ).matcher( page );
		return svg.find( ) ? new String( Base64.getDecoder( ).decode( svg.group( 1 ) ), "UTF-8" ).replaceAll( "<[^>]*>", " " )
				: page.replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " );
	}

	/**
	 * Builds chart properties with one Y axis, leaving any null argument unset.
	 */
	private static ChartProperties chart( String type, String subType, String dimension, String axisType,
			String yTitle, AxisScale scale )
	{
		ChartType chartType = new ChartType( );
		chartType.setType( type );
		chartType.setSubType( subType );
		chartType.setDimension( dimension );
		YAxis yAxis = new YAxis( );
		yAxis.setShowCategoryYLabels( true );
		yAxis.setAxisType( axisType );
		yAxis.setScaleForYAxis( scale );
		YAxisList yAxes = new YAxisList( );
		yAxes.setYAxis( new YAxis[]{yAxis} );
		ChartAppearance appearance = new ChartAppearance( );
		appearance.setIsCategoryAxis( true );
		appearance.setCategoryLabelsInterval( 1 );
		appearance.setShowCategoryXLabels( true );
		appearance.setYAxes( yAxes );
		ChartLabels labels = new ChartLabels( );
		labels.setXAxisTitle( "Regions" );
		labels.setYAxisTitle( yTitle );
		ChartProperties properties = new ChartProperties( );
		properties.setChartType( chartType );
		properties.setApperance( appearance );
		properties.setLabels( labels );
		return properties;
	}

	private JSONObject chartMetadata( ) throws Exception
	{
		return (JSONObject) facade.getChartViewMetaData( );
	}

	@Test
	public void theChartViewShowsTheMeasureByTheLevelsAndTheGridComesBack( ) throws Exception
	{
		// The chart is sized 6 by 3 inches.
		facade.switchToChartView( new DimensionValue( 6, "in" ), new DimensionValue( 3, "in" ) );
		assertTrue( facade.isChartView( ) );
		// revenue by region (categories) and year (series): Americas 2013 is 2553, Europe 2013 3981
		String image = render( );
		// Checks category and series labels, and a 4000 tick with no 4800 tick.
		assertTrue( image, image.contains( " Americas " ) && image.contains( " Europe " ) && image.contains( " 2013 " )
				&& image.contains( " 4000 " ) && !image.contains( " 4800 " ) );
		facade.switchToGridView( );
		assertFalse( facade.isChartView( ) );
		// Back in grid view, the page shows the table value again.
		assertTrue( render( ).contains( "Americas 2553" ) );
		// Switching back to the chart leaves a single view on the crosstab.
		facade.switchToChartView( null, null );
		assertEquals( 1, facade.getCrosstabHandle( ).getViews( ).size( ) );
	}

	@Test
	public void theChartTurns3DAndShowsItsAxisTitlesAndScale( ) throws Exception
	{
		facade.switchToChartView( null, null );
		AxisScale scale = new AxisScale( );
		scale.setMinValue( "0" );
		scale.setMaxValue( "6000" );
		scale.setStepNumber( "3" );
		JSONObject metadata = new JSONObject( );
		// The metadata object passed in is filled with the applied dimension.
		facade.updateChartView( chart( "Column Chart", null, "ThreeDimensional", "Linear", "Sales", scale ), metadata );
		assertEquals( "ThreeDimensional", metadata.getString( "dimension" ) );
		assertEquals( "Sales", chartMetadata( ).getString( "yAxisTitle" ) );
		String image = render( );
		assertTrue( image, image.contains( " Sales " ) && image.contains( " 6000 " ) && image.contains( " 2014 " ) );

		// With a null axis type and titles, the metadata has no y title but keeps the Linear axis
		// type, and it lists the series measures.
		facade.updateChartView( chart( "Bar Chart", "Stacked", "TwoDimensional", null, null, null ), null );
		assertEquals( "{\"chartType\":\"Bar Chart\",\"subType\":\"Stacked\",\"dimension\":\"TwoDimensional\","
				+ "\"xAxisTitle\":\"Regions\",\"valueAxisType\":\"Linear\",\"measures\":[\"revenue\"]}",
				chartMetadata( ).toString( ) );
		// A pie chart and a dimension of Flat are both refused with 85.
		assertCode( 85, call( ( ) -> facade.updateChartView( chart( "Pie Chart", null, null, null, null, null ), null ) ) );
		assertCode( 85, call( ( ) -> facade.updateChartView( chart( null, null, "Flat", null, null, null ), null ) ) );
	}

	@Test
	public void aValueAxisIsLinearOrDateTimeAndADateTimeAxisDoesNotStack( ) throws Exception
	{
		facade.switchToChartView( null, null );
		// Logarithmic, Text and an unknown name are each refused with 84.
		for ( String type : new String[]{"Logarithmic", "Text", "Bogus"} )
			assertCode( 84, call( ( ) -> facade.updateChartView( chart( null, null, null, type, null, null ), null ) ) );
		facade.updateChartView( chart( null, "Percent Stacked", null, "Linear", null, null ), null );
		assertEquals( "Percent Stacked", chartMetadata( ).getString( "subType" ) );
		// A DateTime axis turns Percent Stacked into Side-by-side, and a line chart on it becomes
		// Overlay.
		facade.updateChartView( chart( null, null, null, "DateTime", null, null ), null );
		assertEquals( "Side-by-side DateTime", chartMetadata( ).getString( "subType" ) + " "
				+ chartMetadata( ).getString( "valueAxisType" ) );
		facade.updateChartView( chart( "Line Chart", null, null, null, null, null ), null );
		assertEquals( "Overlay DateTime", chartMetadata( ).getString( "subType" ) + " "
				+ chartMetadata( ).getString( "valueAxisType" ) );
	}

	@Test
	public void aSeriesTakesAnotherMeasureAndFollowsTheCrosstab( ) throws Exception
	{
		MeasureView price = new MeasureView( );
		price.setMeasureName( "price" );
		price.setIndex( 2 );
		CrosstabAggregation aggregation = new CrosstabAggregation( );
		aggregation.setFunction( "SUM" );
		aggregation.setExpression( "[revenue] / [units]" );
		price.setAggregation( aggregation );
		// price is computed from two cube measures and added at index 2.
		facade.addComputedMeasure( price );
		facade.switchToChartView( null, null );
		facade.changeChartViewMeasure( 0, "units" );
		// Index 1 equals the series count, so price is added as a second series.
		facade.changeChartViewMeasure( 1, "price" );
		assertEquals( "[\"units\",\"price\"]", chartMetadata( ).getString( "measures" ) );
		// units by region and year are below 200, prices about 15
		String image = render( );
		assertTrue( image, image.contains( " units " ) && image.contains( " price " ) && image.contains( " 200 " )
				&& !image.contains( " 4000 " ) );
		// An unknown measure gives 103, and index 3, past the two series, gives 86.
		assertCode( 103, call( ( ) -> facade.changeChartViewMeasure( 0, "maxRevenue" ) ) );
		assertCode( 86, call( ( ) -> facade.changeChartViewMeasure( 3, "units" ) ) );

		// Removing series 0 leaves only price, so index 1 no longer exists.
		facade.removeChartViewValueSeries( 0 );
		assertEquals( "[\"price\"]", chartMetadata( ).getString( "measures" ) );
		assertCode( 86, call( ( ) -> facade.removeChartViewValueSeries( 1 ) ) );
		// a measure the crosstab drops leaves the chart, which then shows the first measure
		facade.deleteMeasure( "price", false );
		assertEquals( "[\"revenue\"]", chartMetadata( ).getString( "measures" ) );
	}

	@Test
	public void theMenuOffersTheTypesAndMeasuresAndADroppedChartLeavesTheGrid( ) throws Exception
	{
		facade.switchToChartView( null, null );
		JSONObject menu = new JSONObject( );
		facade.fillChartViewMenuData( menu );
		// The menu lists every measure, the chart types with their subtypes, and the current
		// chart's measures.
		assertEquals( "[\"revenue\",\"units\"]", menu.getString( "measures" ) );
		assertEquals( "{\"type\":\"Column Chart\",\"subTypes\":[\"Side-by-side\",\"Stacked\",\"Percent Stacked\"]}",
				menu.getJSONArray( "chartTypes" ).getString( 0 ) );
		assertEquals( "[\"revenue\"]", menu.getJSONObject( "chart" ).getString( "measures" ) );
		// Dropping the chart removes its view, chart calls then fail with 76, and the page renders
		// as a grid again.
		facade.dropChartView( );
		assertFalse( facade.isChartView( ) );
		assertTrue( facade.getCrosstabHandle( ).getViews( ).isEmpty( ) );
		assertCode( 76, call( ( ) -> facade.getChartViewMetaData( ) ) );
		assertCode( 76, call( ( ) -> facade.fillChartViewMenuData( new JSONObject( ) ) ) );
		assertTrue( render( ).contains( "Americas 2553" ) );
	}
}
