/*
 * Wraps a BIRT ChartWithAxes and works on its primary category (base) axis and the primary value
 * (orthogonal) axis tied to it. The two axes are looked up on first use and kept in fields that
 * are never reset, and the other methods reach them only through those getters. setAxisAppearance
 * copies titles, label visibility, rotation, fonts and the Y scale from the ChartProperties schema
 * onto the two axes. setDimension adds or clears an ancillary base axis for 3D. The recursive
 * binding-name walk serves both loadColumnBindingNames and verifyNotPrimaryAxes, which drops
 * secondary value axes whose bindings are not in a given list.
 */
package com.obvivio.da.model.chart.impl;

import com.obvivio.da.datatype.DAFont;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.schemas.AxisScale;
import com.obvivio.schemas.ChartAppearance;
import com.obvivio.schemas.ChartProperties;
import com.obvivio.schemas.YAxis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.Angle3D;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.impl.Angle3DImpl;
import org.eclipse.birt.chart.model.attribute.impl.Rotation3DImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Scale;
import org.eclipse.birt.chart.model.component.impl.AxisImpl;
import org.eclipse.birt.chart.model.data.NumberDataElement;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.NumberDataElementImpl;
import org.eclipse.birt.report.model.api.util.StringUtil;
import org.eclipse.emf.common.util.EList;

public class DAChartWithAxesModelHelper extends DAChartModelHelper {

	/**
	 * Display names matched against the ChartProperties chart type; needSetCategoryAxis checks
	 * eight of them: Column, Bar, Line, Bubble, Scatter, Area, Stock and Difference.
	 */
	public static final String ChartType_Area_Literal = "Area Chart";
	public static final String ChartType_Bar_Literal = "Bar Chart";
	public static final String ChartType_Column_Literal = "Column Chart";
	public static final String ChartType_Doughnut_Literal = "Doughnut Chart";
	public static final String ChartType_Line_Literal = "Line Chart";
	public static final String ChartType_Meter_Literal = "Meter Chart";
	public static final String ChartType_Pie_Literal = "Pie Chart";
	public static final String ChartType_Scatter_Literal = "Scatter Chart";
	public static final String ChartType_Stock_Literal = "Stock Chart";
	public static final String ChartType_Radar_Literal = "Radar Chart";
	public static final String ChartType_Bubble_Literal = "Bubble Chart";
	public static final String ChartType_Difference_Literal = "Difference Chart";
	public static final String ChartType_Pyramid_Literal = "Pyramid Chart";
	public static final String ChartType_Gantt_Literal = "Gantt Chart";
	/**
	 * A null type counts as valid, and otherwise only linear and date-time pass, so a text or
	 * logarithmic type returns false.
	 */
	public static boolean isValidValueAxisType( AxisType axisType ){
		return axisType == null
				|| axisType.equals( AxisType.LINEAR_LITERAL )
				|| axisType.equals( AxisType.DATE_TIME_LITERAL );
	}

	
	/**
	 * Filled lazily by the getters below and never cleared afterwards.
	 */
	private Axis categoryAxis;
	private ChartWithAxes chart;
	private Axis valueAxis;
	
	/**
	 * Package-private, so instances are created from this package; no axis lookup happens until a
	 * getter is called.
	 */
	DAChartWithAxesModelHelper( ChartWithAxes chart ) {
		this.chart = chart;
	}
	
	/**
	 * Takes element 0 of the primary base axes, so the chart must already have at least one base
	 * axis or the array access throws.
	 */
	public Axis getCategoryAxis( ) {
		if ( this.categoryAxis == null ) {
			this.categoryAxis = this.chart.getPrimaryBaseAxes( )[0];
		}
		return this.categoryAxis;
	}
	
	public EList<SeriesDefinition> getCategorySeriesDefinitionList( ) {
		return this.getCategoryAxis( )
				.getSeriesDefinitions( );
	}
	
	protected Chart getChart( ) {
		return this.chart;
	}

	/**
	 * Resolves the category axis first, because the primary orthogonal axis is looked up relative
	 * to it.
	 */
	public Axis getValueAxis( ) {
		if ( this.valueAxis == null ) {
			this.valueAxis = this.chart.getPrimaryOrthogonalAxis( this.getCategoryAxis( ) );
		}
		return this.valueAxis;
	}
	
	/**
	 * The false argument leaves the primary orthogonal axis out, so only secondary value axes come
	 * back.
	 */
	public Axis[] getNotPrimaryOrthogonalAxes( ) {
		return this.chart.getOrthogonalAxes( this.getCategoryAxis( ), false );
	}

	public void verifyNotPrimaryAxes( List<DAColumnBinding> daColumnBindingList ) {
		// The removal below goes through getCategoryAxis(), so the loop axis is taken out of the
		// primary base axis's associated axes.
		for ( Axis axis : this.getNotPrimaryOrthogonalAxes( ) ) {
			// Wraps the single axis in an array so the recursive helper collects names from this
			// axis and its associated axes only.
			Axis[] tempAxes = new Axis[] {
				axis
			};
			Set<String> columnBindingNameSet = new HashSet<>( );
			loadColumnBindingNamesFromAxes( tempAxes, columnBindingNameSet );
			for ( String bindingName : columnBindingNameSet ) {
				boolean exist = false;
				for ( DAColumnBinding daColumnBinding : daColumnBindingList ) {
					if ( daColumnBinding.getName( )
							.equals( bindingName ) ) {
						exist = true;
						break;
					}
				}
				// A name counts as present only on an exact equals match. Every missing name
				// triggers a remove of the same axis, and once it is gone later removes change
				// nothing. The loop runs over the returned array, so the removal does not disturb
				// iteration.
				if ( !exist ) {
					this.getCategoryAxis( )
							.getAssociatedAxes( )
							.remove( axis );
				}
			}
		}
	}
	public AxisType getValueAxisType( ) {
		return this.getValueAxis( ).getType( );
	}
	
	public EList<SeriesDefinition> getValueSeriesDefinitions( ) {
		return this.getValueAxis( )
				.getSeriesDefinitions( );
	}
	
	/**
	 * Marks the base axis as a category axis and unsets both axis title font sizes, so no explicit
	 * size is stored after initialisation.
	 */
	@Override
	protected void initialChart( ) {
		super.initialChart( );
		
		Axis xAxisPrimary = getCategoryAxis( );
		xAxisPrimary.setCategoryAxis( true );
		xAxisPrimary.getTitle( )
				.getCaption( )
				.getFont( )
				.unsetSize( );

		Axis yAxisPrimary = getValueAxis( );
		yAxisPrimary.getTitle( )
				.getCaption( )
				.getFont( )
				.unsetSize( );
	}
	
	/**
	 * Starts from the chart's top-level axes. The names go into a Set, so a binding used on
	 * several axes is recorded once.
	 */
	public void loadColumnBindingNames( Set<String> columnBindingNameList ) {
		Axis[] axisArray = this.chart.getAxes( )
				.toArray( new Axis[0] );
		this.loadColumnBindingNamesFromAxes( axisArray, columnBindingNameList );
	}
	
	/**
	 * Depth-first: the axis's own series definitions are read before its associated axes are
	 * recursed into, with all names landing in the same set.
	 */
	private void loadColumnBindingNamesFromAxes( Axis[] axisArray, Set<String> columnBindingNameList ) {
		for ( Axis axis : axisArray ) {
			this.loadColumnBindingNamesFromSeriesDefinitions( axis.getSeriesDefinitions( ),
					columnBindingNameList );
			this.loadColumnBindingNamesFromAxes( axis.getAssociatedAxes( )
					.toArray( new Axis[0] ), columnBindingNameList );
		}
	}
	
	public void setAxisAppearance( ChartProperties chartProperties, String xAxisTitle, String yAxisTitle ) {
		ChartAppearance appearance = chartProperties.getApperance( );

		Axis xAxis = this.getCategoryAxis( );
		// The category flag is copied only for the eight chart types that needSetCategoryAxis
		// accepts; for any other type the axis keeps its current setting.
		if ( needSetCategoryAxis( chartProperties ) ) {
		xAxis.setCategoryAxis( appearance.isIsCategoryAxis( ) );
		}
		this.setLabelTitle( xAxis.getTitle( ), xAxisTitle );

		Axis yAxis = this.getValueAxis( );
		this.setLabelTitle( yAxis.getTitle( ), yAxisTitle );
		
		xAxis.setInterval( appearance.getCategoryLabelsInterval( ) );
		xAxis.setStaggered( appearance.isStaggerCategoryLabels( ) );

		Label xLabel = xAxis.getLabel( );
		xLabel.setVisible( appearance.isShowCategoryXLabels( ) );
		String xRotateDegree = appearance.getCategoryXLabelsRotateDegrees( );
		// A rotation string such as "45" becomes 45.0, null gives 0, and a non-numeric string
		// makes parseDouble throw NumberFormatException.
		xLabel.getCaption( ).getFont( ).setRotation( xRotateDegree != null ? Double.parseDouble( xRotateDegree ) : 0 );
		// Four font updates follow in a fixed pairing: x title with XAxisFont, x labels with
		// XAxisLabelFont, y title with YAxisFont, y labels with YAxisLabelFont.
		DAFont font = new DAFont( xAxis.getTitle( ) );
		font.updateFont( chartProperties.getLabels( ).getXAxisFont( ) );
		font = new DAFont( xAxis.getLabel( ) );
		font.updateFont( chartProperties.getLabels( ).getXAxisLabelFont( ) );

		font = new DAFont( yAxis.getTitle( ) );
		font.updateFont( chartProperties.getLabels( ).getYAxisFont( ) );
		font = new DAFont( yAxis.getLabel( ) );
		font.updateFont( chartProperties.getLabels( ).getYAxisLabelFont( ) );

		// Only the first YAxis entry of the appearance is applied, and it drives the primary value
		// axis.
		YAxis yAxisFirst = appearance.getYAxes( ).getYAxis( 0 );
		Label yLabel = yAxis.getLabel( );
		yLabel.setVisible( yAxisFirst.isShowCategoryYLabels( ) );
		String yRotateDegree = appearance.getCategoryYLabelsRotateDegrees( );
		yLabel.getCaption( ).getFont( ).setRotation( yRotateDegree != null ? Double.parseDouble( yRotateDegree ) : 0 );
		
		AxisScale axisScale = yAxisFirst.getScaleForYAxis( );
		// With no scale element the value axis scale is left exactly as it was.
		if( axisScale != null ){
			String axisMin = axisScale.getMinValue( );
			Scale scale = yAxis.getScale( );
			NumberDataElement minData = null;
			// An empty or null minimum passes null to setMin, so any earlier minimum is replaced
			// by none rather than kept.
			if( !StringUtil.isEmpty( axisMin ) ){
				minData = NumberDataElementImpl.create( Double.parseDouble( axisMin ) );
			}
			scale.setMin( minData );
			String axisMax = axisScale.getMaxValue( );
			NumberDataElement maxData = null;
			if( !StringUtil.isEmpty( axisMax ) ){
				maxData = NumberDataElementImpl.create( Double.parseDouble( axisMax ) );
			}
			scale.setMax( maxData );
			
			String stepNumber = axisScale.getStepNumber( );
			// An empty step string leaves both step settings untouched. "5" sets the step number
			// to 5. "0" unsets both the step number and the step. A non-integer such as "2.5"
			// makes parseInt throw.
			if( !StringUtil.isEmpty( stepNumber ) ){
				int step = Integer.parseInt( stepNumber );
				if( step == 0 ){
					scale.unsetStepNumber( );
					scale.unsetStep( );
				}else{
					scale.setStepNumber( step );
				}
			}
		}
	}
	
	/**
	 * Replaces every existing category series definition with the single one passed in.
	 */
	public void setCategorySeriesDefinition( SeriesDefinition seriesDefinition ) {
		EList<SeriesDefinition> categorySeriesDefinitionList = this.getCategoryAxis( )
				.getSeriesDefinitions( );
		categorySeriesDefinitionList.clear( );
		categorySeriesDefinitionList.add( seriesDefinition );
	}
	
	/**
	 * Only the exact subtype "Percent Stacked" turns on percent mode for the value axis; any other
	 * subtype turns it off.
	 */
	public void setChartSubType( String type ) {
		super.setChartSubType( type );
		this.getValueAxis( )
				.setPercent( "Percent Stacked".equals( type ) );
	}
	
	public void setDimension( ChartDimension chartDimension ) {
		this.chart.setDimension( chartDimension );

		EList<Axis> ancillaryAxes = this.getCategoryAxis( )
				.getAncillaryAxes( );

		// An ancillary axis and the default rotation of one Angle3D (0, 45, 0) are added only when
		// no ancillary axis exists yet, so repeated 3D calls add nothing more.
		if ( chartDimension.equals( ChartDimension.THREE_DIMENSIONAL_LITERAL ) ) {

			if ( ancillaryAxes.isEmpty( ) ) {
				Axis axis = AxisImpl.createDefault( Axis.ANCILLARY_BASE );
				axis.setType( AxisType.TEXT_LITERAL );
				axis.setLabelPosition( Position.BELOW_LITERAL );
				axis.setOrientation( Orientation.HORIZONTAL_LITERAL );
				ancillaryAxes.add( axis );
				chart.setRotation( Rotation3DImpl.createDefault( new Angle3D[]{
					Angle3DImpl.createDefault( 0, 45, 0 )
				} ) );
			}
		} else {
			// Any non-3D dimension removes all ancillary axes; the rotation set for 3D is left on
			// the chart.
			ancillaryAxes.clear( );
		}
	}
	
	public void setValueAxisType( AxisType axisType ) throws DAExecutionException {
		// The reset goes through setChartSubType, so the value axis percent flag is also
		// recomputed from the default subtype before the type changes.
		if ( AxisType.DATE_TIME_LITERAL.equals( axisType ) && this.isStacked( ) ) {
			this.setChartSubType( this.getChartType( ).defaultSubType );
		}
		this.getValueAxis( )
				.setType( axisType );
	}
	

	/**
	 * Returns true only when the chart type is non-null and its type string equals one of the
	 * eight listed literals; Pie, Meter, any other string or a null chart type give false.
	 */
	private static boolean needSetCategoryAxis( ChartProperties cp ) {
		if ( cp.getChartType( ) != null
				&& ( ChartType_Column_Literal.equals( cp.getChartType( )
						.getType( ) )
						|| ChartType_Bar_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Line_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Bubble_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Scatter_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Area_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Stock_Literal.equals( cp.getChartType( )
								.getType( ) )
						|| ChartType_Difference_Literal.equals( cp.getChartType( )
								.getType( ) ) ) ) {
			return true;
		}
		return false;
	}
	
}
