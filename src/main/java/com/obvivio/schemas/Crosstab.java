/*
 * Gathers a crosstab's state for the client: an id and its cube, display options, row and column
 * axes as DimensionViewList, measures, calculation types, subtotal states and a metadata string.
 * Every field is a plain stored value with a getter and setter and no validation, so any
 * combination, nulls included, can be held. Primitive fields default to 0 or false, while the
 * boxed ones stay null until set, which lets a reader tell an absent value from a false or zero
 * one.
 */
package com.obvivio.schemas;

/**
 * Schema bean: The crosstab as the client sees it: axes, measures, options and metadata.
 */
public class Crosstab {
	/**
	 * A long defaulting to 0, so an instance whose id was never set reads as 0.
	 */
	private long id;
	private String cubeName;
	/**
	 * The cube is typed Object and kept apart from cubeName; nothing keeps the two in step.
	 */
	private Object cube;
	/**
	 * Free text; no set of allowed values is checked here.
	 */
	private String measureDirection;
	private String emptyCellValue;
	private boolean showMeasureHeader;
	private boolean useDefaultHyperlink;
	/**
	 * Boxed so that null can mean not given, unlike the primitive flags above it.
	 */
	private Boolean enablePageBreak;
	/**
	 * Boxed; null means no interval was sent, and no sign or range check applies to either
	 * interval.
	 */
	private Integer rowInterval;
	private Integer columnInterval;
	private CalculationTypeList calculationTypes;
	/**
	 * Rows and columns share the DimensionViewList type; each is set on its own and either may be
	 * null.
	 */
	private DimensionViewList rows;
	private DimensionViewList columns;
	private MeasureViewList measures;
	/**
	 * Mirror starting levels are plain names held as text; neither is checked against the row or
	 * column levels.
	 */
	private String rowMirrorStartingLevel;
	private String columnMirrorStartingLevel;
	/**
	 * Grand-total cell ids are strings kept separately per axis.
	 */
	private String rowGrandTotalCellIid;
	private String columnGrandTotalCellIid;
	private String grandTotalsDisplay;
	private String subtotalsDisplay;
	/**
	 * Metadata is one string that this class does not parse.
	 */
	private String metadata;
	/**
	 * Row and column subtotal states are separate fields, but since setters keep references both
	 * may point at the same CrosstabSubTotalsState instance.
	 */
	private CrosstabSubTotalsState rowSubTotals;
	private CrosstabSubTotalsState columnSubTotals;

	public long getId( ) {
		return id;
	}

	public void setId( long id ) {
		this.id = id;
	}

	public String getCubeName( ) {
		return cubeName;
	}

	public void setCubeName( String cubeName ) {
		this.cubeName = cubeName;
	}

	public Object getCube( ) {
		return cube;
	}

	public void setCube( Object cube ) {
		this.cube = cube;
	}

	public String getMeasureDirection( ) {
		return measureDirection;
	}

	public void setMeasureDirection( String measureDirection ) {
		this.measureDirection = measureDirection;
	}

	public String getEmptyCellValue( ) {
		return emptyCellValue;
	}

	public void setEmptyCellValue( String emptyCellValue ) {
		this.emptyCellValue = emptyCellValue;
	}

	/**
	 * This boolean getter uses the get prefix, which JavaBeans also accepts for a primitive
	 * boolean property.
	 */
	public boolean getShowMeasureHeader( ) {
		return showMeasureHeader;
	}

	public void setShowMeasureHeader( boolean showMeasureHeader ) {
		this.showMeasureHeader = showMeasureHeader;
	}

	public boolean getUseDefaultHyperlink( ) {
		return useDefaultHyperlink;
	}

	public void setUseDefaultHyperlink( boolean useDefaultHyperlink ) {
		this.useDefaultHyperlink = useDefaultHyperlink;
	}

	/**
	 * Returns null when the flag was never set; unboxing that result into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getEnablePageBreak( ) {
		return enablePageBreak;
	}

	public void setEnablePageBreak( Boolean enablePageBreak ) {
		this.enablePageBreak = enablePageBreak;
	}

	public Integer getRowInterval( ) {
		return rowInterval;
	}

	public void setRowInterval( Integer rowInterval ) {
		this.rowInterval = rowInterval;
	}

	public Integer getColumnInterval( ) {
		return columnInterval;
	}

	public void setColumnInterval( Integer columnInterval ) {
		this.columnInterval = columnInterval;
	}

	public CalculationTypeList getCalculationTypes( ) {
		return calculationTypes;
	}

	public void setCalculationTypes( CalculationTypeList calculationTypes ) {
		this.calculationTypes = calculationTypes;
	}

	public DimensionViewList getRows( ) {
		return rows;
	}

	public void setRows( DimensionViewList rows ) {
		this.rows = rows;
	}

	public DimensionViewList getColumns( ) {
		return columns;
	}

	public void setColumns( DimensionViewList columns ) {
		this.columns = columns;
	}

	public MeasureViewList getMeasures( ) {
		return measures;
	}

	public void setMeasures( MeasureViewList measures ) {
		this.measures = measures;
	}

	public String getRowMirrorStartingLevel( ) {
		return rowMirrorStartingLevel;
	}

	public void setRowMirrorStartingLevel( String rowMirrorStartingLevel ) {
		this.rowMirrorStartingLevel = rowMirrorStartingLevel;
	}

	public String getColumnMirrorStartingLevel( ) {
		return columnMirrorStartingLevel;
	}

	public void setColumnMirrorStartingLevel( String columnMirrorStartingLevel ) {
		this.columnMirrorStartingLevel = columnMirrorStartingLevel;
	}

	public String getRowGrandTotalCellIid( ) {
		return rowGrandTotalCellIid;
	}

	public void setRowGrandTotalCellIid( String rowGrandTotalCellIid ) {
		this.rowGrandTotalCellIid = rowGrandTotalCellIid;
	}

	public String getColumnGrandTotalCellIid( ) {
		return columnGrandTotalCellIid;
	}

	public void setColumnGrandTotalCellIid( String columnGrandTotalCellIid ) {
		this.columnGrandTotalCellIid = columnGrandTotalCellIid;
	}

	public String getGrandTotalsDisplay( ) {
		return grandTotalsDisplay;
	}

	public void setGrandTotalsDisplay( String grandTotalsDisplay ) {
		this.grandTotalsDisplay = grandTotalsDisplay;
	}

	public String getSubtotalsDisplay( ) {
		return subtotalsDisplay;
	}

	public void setSubtotalsDisplay( String subtotalsDisplay ) {
		this.subtotalsDisplay = subtotalsDisplay;
	}

	public String getMetadata( ) {
		return metadata;
	}

	public void setMetadata( String metadata ) {
		this.metadata = metadata;
	}

	public CrosstabSubTotalsState getRowSubTotals( ) {
		return rowSubTotals;
	}

	public void setRowSubTotals( CrosstabSubTotalsState rowSubTotals ) {
		this.rowSubTotals = rowSubTotals;
	}

	public CrosstabSubTotalsState getColumnSubTotals( ) {
		return columnSubTotals;
	}

	public void setColumnSubTotals( CrosstabSubTotalsState columnSubTotals ) {
		this.columnSubTotals = columnSubTotals;
	}
}
