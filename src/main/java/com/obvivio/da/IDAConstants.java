/*
 * Holds the shared names and codes used across the portal code as constant fields of one
 * interface, so every field is implicitly public, static and final. The values fall into string
 * keys (script class names, servlet and resource paths, request attribute, cookie, property and
 * cache keys), report item and cell type names, file extensions, action names, one numeric
 * default, and int exception codes. Because all of them are compile-time constants, a class that
 * uses one copies the value in when it is built, so a changed value reaches that class only after
 * it is rebuilt.
 */
package com.obvivio.da;

/**
 * Defines the constants for DA iPortal version. Generally, constants are
 * categorized into these groups: JavaScript names; Servlet paths; Resource
 * paths; Request attributes; Cookies; Report extended item types; File
 * extensions; other.
 */
public interface IDAConstants
{

	/**
	 * Name of the portal session.
	 */
	public final static String IPORTAL_SESSION = "__portalSession";
	
	/*
	 * Constants for JavaScript name.
	 */
	public final static String DA_DAVIEW_JS = "DAViewer";
		// Application toolbars
	public final static String DA_TOOLBAR_JS = "actuate.da.ui.app.DAToolbar";
	 
		// Application content panel
	public final static String DA_CONTENT_PANEL_VIEW_JS = "actuate.da.ui.view.DAContentPanel";
	
		// Exception dialog
	public final static String DA_EXCEPTION_DIALOG_JS = "actuate.da.ui.dialog.DAExceptionDialog";
	/**
	 * Dotted values name client script classes by their full path; among the script names, only
	 * DA_DAVIEW_JS has no package prefix.
	 */
	public final static String DA_ERROR_DIALOG_JS = "actuate.da.ui.dialog.DAErrorDialog";
	public final static String DA_WARNING_DIALOG_JS = "actuate.da.ui.dialog.DAWarningDialog";
	public final static String DA_PROMPT_DIALOG_JS = "actuate.da.ui.dialog.DAPromptDialog";
	// Advanced totals dialog
	public final static String DA_ADVANCED_TOTALS_DIALOG_JS = "actuate.da.ui.dialog.DAAdvancedTotalsDialog";

	// Sorter dialog
	public final static String DA_SELECTED_SORTER_DIALOG_JS = "actuate.da.ui.dialog.DASelectedSorterDialog";
	// Filters dialog
	public final static String DA_SELECTED_FILTER_DIALOG_JS = "actuate.da.ui.dialog.filter.DASelectedFilterDialog";
	// Compare dialog
	public final static String DA_SELECTED_COMPARE_DIALOG_JS = "actuate.da.ui.dialog.DASelectedCompareDialog";
	// Top/Bottom N dialog
	public final static String DA_TOPBOTTOMN_FILTER_DIALOG_JS = "actuate.da.ui.dialog.filter.DATopBottomNFilterDialog";
	// Computed Measure dialog
	public final static String DA_COMPUTED_MEASURE_DIALOG_JS = "actuate.da.ui.dialog.computedMeasure.DAComputedMeasureDialog";
	// Font dialog
	public final static String DA_FONT_DIALOG_JS = "actuate.da.ui.dialog.DAFontDialog";
	// Format Data dialog
	public final static String DA_DATA_FORMATTING_DIALOG_JS = "actuate.da.ui.dialog.DADataFormattingDialog";

	// Save document dialog
	public final static String DA_SAVEDOCUMENT_DIALOG_JS = "actuate.da.ui.dialog.file.DASaveDocumentDialog";
	// Save file dialog
	public final static String DA_SAVEFILE_DIALOG_JS = "actuate.da.ui.dialog.file.DASaveFileDialog";
	// Selected Cube dialog
	public final static String DA_SELECTED_CUBE_DIALOG_JS = "actuate.da.ui.dialog.DASelectedCubeDialog";

	// Parameter dialog
	public final static String DA_PARAMETER_DIALOG_JS = "actuate.da.ui.dialog.DAParameterDialog";
	// Export report dialog
	public final static String DA_EXPROTREPORT_DIALOG_JS = "actuate.da.ui.dialog.exportReport.DAExportReportDialog";
	// Drill dialog
	public final static String DA_DRILL_DIALOG_JS = "actuate.da.ui.dialog.DADrillDialog";
	// Condition format dialog
	public final static String DA_CONDITION_FORMAT_DIALOG_JS = "actuate.da.ui.dialog.DAConditionFormatDialog";
	// Attributes dialog
	public final static String DA_ATTRIBUTES_DIALOG_JS = "actuate.da.ui.dialog.DAAttributesDialog";

	// Accordion panel view
	public final static String DA_ACCORDION_PANEL_VIEW_JS = "actuate.da.ui.view.DAAccordionPanel";
	// Crosstab layout view
	public final static String DA_CROSSTAB_LAYOUT_VIEW_JS = "actuate.da.ui.view.DACrosstabLayout";
	// Filter summary panel view
	public final static String DA_FILTER_SUMMARY_PANEL_VIEW_JS = "actuate.da.ui.view.DAFilterSummaryPanel";
	// Theme panel view
	public final static String DA_THEME_PANEL_VIEW_JS = "actuate.da.ui.view.DAThemePanel";

	// ChartView builder dialog
	public final static String DA_CHARTVIEW_BUILDER_DIALOG_JS = "actuate.da.ui.dialog.DAChartViewBuilderDialog";
	// ChartView contextmenu 
	public final static String DA_CHARTVIEW_CONTEXTMENU_JS = "actuate.da.ui.contextmenu.DACrosstabChartViewContextMenu";
	// Calendar dialog
	public final static String DA_CALENDAR_DIALOG_JS = "actuate.da.ui.dialog.DACalendarDialog";
	// Confirmation dialog
	public final static String DA_CONFIRMATION_DIALOG_JS = "actuate.da.ui.dialog.DAConfirmationDialog";
	// Select item dialog
	public final static String DA_SELECTITEM_DIALOG_JS = "actuate.da.ui.dialog.DASelectItemDialog";
	
	/*
	 * Constants for servlet path.
	 */
	public final static String SERVLET_PATH_DA = "/da";
	public final static String SERVLET_PATH_DAPOPUP = "/dapopup";
	/**
	 * Each servlet path begins with a slash, but this one names a JSP page rather than a bare
	 * mapping such as "/da" or "/jsapi".
	 */
	public final static String SERVLET_PATH_NOAUTHENTICATED="/login.jsp";
	public static final String SERVLET_PATH_JSAPI = "/jsapi";

	/*
	 * Constants for resource path.
	 */
	public final static String RESOURCE_PATH_ACTUATEAPI_JS = "/iportal/jsapi/actuateAPI.js";
	/**
	 * Differs from the script resource path above only in its extension, and both sit under
	 * "/iportal/jsapi".
	 */
	public final static String RESOURCE_PATH_ACTUATEAPI_JSP = "/iportal/jsapi/actuateAPI.jsp";
	
	/*
	 * Request attributes.
	 */
	public final static String REQUEST_ATTRIBUTE_TARGET_URL = "targeturl";
	/**
	 * Request attribute keys are matched as exact, case-sensitive strings, so every code path that
	 * sets or reads an attribute must use the same constant.
	 */
	public final static String REQUEST_ATTRIBUTE_PRESENTATION_BEAN = "presentationBean";
	public final static String REQUEST_ATTRIBUTE_CONFIGURATION = "configuration";
	
	/*
	 * Cookies.
	 */
	public final static String COOKIE_STANDALONE_FLAG = "da_standalone";
	
	/*
	 * Report extended item types.
	 */
	public final static String SUPER_TRANSACTION_NAME = "XTabAnalyzerTransaction";
	/**
	 * Item type names are compared as exact strings; note the plural "FlashCharts" and
	 * "FlashGadgets" beside the singular "GeneralFlash".
	 */
	public final static String EXTENDED_ITEM_CROSSTAB = "Crosstab";
	public final static String EXTENDED_ITEM_LEVELVIEW = "LevelView";
	public final static String EXTENDED_ITEM_MEASUREVIEW = "MeasureView";
	public final static String EXTENDED_ITEM_CHART = "Chart";
	public final static String EXTENDED_ITEM_FLASH_CHART = "FlashCharts";
	public final static String EXTENDED_ITEM_FLASH_GADGET = "FlashGadgets";
	public final static String EXTENDED_ITEM_GENERAL_FLASH = "GeneralFlash";
	public final static String EXTENDED_ITEM_HTMLBUTTON = "HTMLButton";
	/**
	 * All four cell type values start with "Crosstab", so a prefix test on "Crosstab" would also
	 * match EXTENDED_ITEM_CROSSTAB itself, for example "CrosstabLevel" and "Crosstab" both pass
	 * startsWith("Crosstab").
	 */
	public final static String CELL_TYPE_LEVEL = "CrosstabLevel";
	public final static String CELL_TYPE_MEASURE = "CrosstabMeasure";
	public final static String CELL_TYPE_AGGREGATION = "CrosstabAggregation";
	public final static String CELL_TYPE_HEADER = "CrosstabHeader";

	/**
	 * Total types use capitalised camel case, unlike the lowercase target item values that follow.
	 */
	public final static String GRAND_TOTAL_TYPE = "GrandTotal";
	public final static String SUB_TOTAL_TYPE = "SubTotal";
	
	/**
	 * Target item values are lowercase, so "Header" would not equal TARGET_ITEM_HEADER under
	 * equals.
	 */
	public final static String TARGET_ITEM_BOTH = "both";
	public final static String TARGET_ITEM_HEADER = "header";
	public final static String TARGET_ITEM_DATA = "data";
	
	public final static String OPRAND_ACTION = "Action";
	
	/**
	 * Expression type values are lowercase; "bre" and "javascript" must match exactly when
	 * compared.
	 */
	public final static String EXPRESSION_TYPE_BRE = "bre";
	public final static String EXPRESSION_TYPE_JS = "javascript";
	
	/*
	 * File extensions.
	 */
	public final static String FILE_EXTENSION_DATA = ".data";
	/**
	 * Each extension carries its leading dot, so a file name is built as base plus extension, for
	 * example "sales" + ".cubeview" gives "sales.cubeview". No extension here ends with another
	 * one, so endsWith tests cannot confuse them. Some do start with another, however: ".data" is
	 * a prefix of ".datadesign" and ".dashboard" is a prefix of ".dashboarddocument", so contains
	 * or indexOf checks would match both.
	 */
	public final static String FILE_EXTENSION_DATADESIGN = ".datadesign";
	public final static String FILE_EXTENSION_CUBEVIEW = ".cubeview";
	/**
	 * The constant name stands as written, while its value is ".rptdesign".
	 */
	public final static String FILE_EXTENSION_RPTESIGN = ".rptdesign";
	public final static String FILE_EXTENSION_RPTDOCUMENT = ".rptdocument";
    public final static String FILE_EXTENSION_BIZDESIGN = ".bizdesign";
    public final static String FILE_EXTENSION_BIZDOCUMENT = ".bizdocument";
    public final static String FILE_EXTENSION_DASHBOARD = ".dashboard";
    public final static String FILE_EXTENSION_DASHBOARDDOCUMENT = ".dashboarddocument";
	
	/*
	 * DA template file for report design.
	 */
	public final static String DA_TEMPLATE_FILE = "/xtabAnalyzer.rpttemplate";

	/*
	 * Datamart related constants.
	 */
	public final static String DATAMART_PATH = "/";
	
	/**
	 * Access mode values mix lowercase and camel case ("specificVersion"), so comparisons must
	 * keep the exact case.
	 */
	public final static String DATAMART_ACCESS_TRANSIENT = "transient";
	public final static String DATAMART_ACCESS_LATEST = "latest";
	public final static String DATAMART_ACCESS_SPECIFIC = "specificVersion";
	
	/**
	 * The value "datamart" is lowercase, while the metadata type values below are capitalised.
	 */
	public final static String DATASOURCE_TYPE_DATAMART = "datamart";
	
	/**
	 * Metadata type names are capitalised words; "Cube" and "Cubes" differ only by the final
	 * letter, so a prefix test on "Cube" matches both.
	 */
	public final static String METADATA_TYPE_BASE  = "Base";
	public final static String METADATA_TYPE_BASICCUBES  = "BasicCubes";
	public final static String METADATA_TYPE_CUBENAMES  = "CubeNames";
	public final static String METADATA_TYPE_CUBE  = "Cube";
	public final static String METADATA_TYPE_CUBES  = "Cubes";
	public final static String METADATA_TYPE_ALLNAMES = "AllNames";  
	public final static String METADATA_TYPE_DATAMARTS = "DataMarts";  

	/**
	 * Report element names are lowercase or camel case, unlike the capitalised item type names
	 * earlier.
	 */
	public static final String REPORT_ELEMENT_CUBE = "cube";
	
	public static final String REPORT_ELEMENT_LINKED_DATA_MODEL = "linkedDataModel";

	/*
	 * Other constants
	 */
	public static final String NON_UNDOABLE_LABEL_PREFIX = "__DA_NON_UNDOABLE_";
	
	/**
	 * "__DA_" is a prefix of every PROPERTY_NAME_* value below and of NON_UNDOABLE_LABEL_PREFIX,
	 * so startsWith(USER_PROPERTY_NAME_PREFIX) matches all of them. IPORTAL_SESSION starts with
	 * "__" but not with "__DA_", so it does not match.
	 */
	public static final String USER_PROPERTY_NAME_PREFIX = "__DA_";
    /**
     * Each property value is "__DA_" followed by the part of its constant name after
     * PROPERTY_NAME_, for example PROPERTY_NAME_HIDDEN_TEXT holds "__DA_HIDDEN_TEXT".
     */
    public static final String PROPERTY_NAME_USE_DEFAULT_HYPERLINK = "__DA_USE_DEFAULT_HYPERLINK";
    public static final String PROPERTY_NAME_FROM_DEFAULT_HYPERLINK = "__DA_FROM_DEFAULT_HYPERLINK";
    public static final String PROPERTY_NAME_ENABLE_PAGEBREAK = "__DA_ENABLE_PAGEBREAK";
    public static final String PROPERTY_NAME_GRANDTOTALS_DISPLAY_OPTION = "__DA_GRANDTOTALS_DISPLAY_OPTION";
    public static final String PROPERTY_NAME_SUBTOTALS_DISPLAY_OPTION = "__DA_SUBTOTALS_DISPLAY_OPTION";
    public static final String PROPERTY_NAME_HIDDEN_TEXT = "__DA_HIDDEN_TEXT";
	public static final String PROPERTY_NAME_MAX_DRILL_SIZE = "__DA_MAX_DRILL_SIZE";
	public static final String PROPERTY_NAME_CELL_SIZE = "__DA_CELL_SIZE";
	public static final String PROPERTY_NAME_CELL_SIZE_UNIT = "__DA_CELL_SIZE_UNIT";
	public static final String PROPERTY_NAME_ALLOW_GRID = "__DA_ALLOW_GRID";
    /**
     * The display option values carry no "__DA_" prefix, so a prefix test on
     * USER_PROPERTY_NAME_PREFIX keeps them apart from the property names above.
     */
    public static final String DISPLAY_OPTION_BEFORE = "before";
    public static final String DISPLAY_OPTION_AFTER = "after";	
	
	/**
	 * The default size is a double, so joining it to its unit with string concatenation gives
	 * "120.0px", not "120px".
	 */
	public static final double DEFAULT_CELL_SIZE = 120d;
	public static final String DEFAULT_CELL_SIZE_UNIT = "px";
	
	/**
	 * A plain lowercase key, which does not share the "__DA_" prefix used for property names.
	 */
	public static final String CACHE_KEY_COLUMN_BINDINGS = "columnBindings";
	
	/**
	 * Constants for DA iPortal actions
	 */
	public final static String DA_ACTION_REFRESH = "Refresh";
	/**
	 * Action names are capitalised words compared as exact strings, for example "SetTransNo" and
	 * "NotifyPageBreak".
	 */
	public final static String DA_ACTION_SET_TRANSNO = "SetTransNo";
	public final static String DA_ACTION_NOTIFY_PAGEBREAK = "NotifyPageBreak";

	/*
	 * Constants for supported exceptions.
	 */
	public final static int EXCEPTION_INVALID_REPORT_DESIGN = 1;
	/**
	 * Exception codes are not contiguous. Values 3, 6 to 30, 47, 48, 52 to 55, 57, 62, 63, 74 and
	 * 91 to 100 are unused, so code must not treat the codes as a dense range. No two codes share
	 * a value, and each is a constant expression, so all of them can serve together as case labels
	 * in one switch.
	 */
	public final static int EXCEPTION_INVALID_ELEMENT_HANDLE = 2;
	public final static int EXCEPTION_INVALID_REPORT_DOCUMENT = 4;
	public final static int EXCEPTION_INVALID_ELEMENT_ID = 5;

	/**
	 * Codes 31 to 46 run without gaps.
	 */
	public final static int EXCEPTION_DIMENSION_NAME_ISNULL = 31;
	public final static int EXCEPTION_DIMENSION_NAME_INVALID = 32;
	public final static int EXCEPTION_CUBE_LEVEL_NAME_ISNULL = 33;
	public final static int EXCEPTION_CUBE_LEVEL_NAME_INVALID = 34;
	public final static int EXCEPTION_LEVEL_NAME_ISNULL = 35;
	public final static int EXCEPTION_LEVEL_NAME_INVALID = 36;
	public final static int EXCEPTION_MEASURE_NAME_ISNULL = 37;
	public final static int EXCEPTION_MEASURE_NAME_INVALID = 38;
	public final static int EXCEPTION_MEASURE_EXPRESSION_ISNULL = 39;
	public final static int EXCEPTION_COMPUTED_MEASURE_EXPRESSION_INVALID = 40;
	public final static int EXCEPTION_COMPUTED_MEASURE_NAME_INVALID = 41;
	public final static int EXCEPTION_NO_CROSSTAB_VIEW = 42;
	public final static int EXCEPTION_NO_CROSSTAB_MEASURE_VIEWS = 43;
	public final static int EXCEPTION_DATA_COLUMN_BINDING_INVALID = 44;
	public final static int EXCEPTION_FILTER_OPERATOR_ISNULL = 45;
	public final static int EXCEPTION_FILTER_VALUE_INVALID = 46;

	/**
	 * After 49 to 51 the codes skip to 56 and then to 58 through 61.
	 */
	public final static int EXCEPTION_NO_DIMENSION_IN_ROW = 49;
	public final static int EXCEPTION_NO_DIMENSION_IN_COLUMN = 50;
	public final static int EXCEPTION_MEASURE_INDEX_INVALID = 51;
	public final static int EXCEPTION_ADD_SUBTOTAL_IN_INNERMOST_LEVEL = 56;
	public final static int EXCEPTION_DIMENSION_INDEX_INVALID = 58;
	public final static int EXCEPTION_LEVEL_INDEX_INVALID = 59;
	public final static int EXCEPTION_MEASURE_GROUP_NAME_ISNULL = 60;
	public final static int EXCEPTION_MEASURE_GROUP_NAME_INVALID = 61;

	/**
	 * Codes 64 to 73 run without gaps, followed by 75.
	 */
	public final static int EXCEPTION_INVALID_CUBEVIEW = 64;
	public final static int EXCEPTION_CREATE_JSON_RESPONSE = 65;
	public final static int EXCEPTION_INVALID_DATAMART = 66;
	public final static int EXCEPTION_NO_MATERIALIZED_DATAMART_VERSION = 67;
	public final static int EXCEPTION_NO_DATAMART_CUBE_LINKEDDATAMODEL = 68;
	public final static int EXCEPTION_CUBENAME_ISNULL = 69;
	public final static int EXCEPTION_INVALID_CUBENAME = 70;
	public final static int EXCEPTION_LEVEL_DELETION_CANCELED = 71;
	public final static int EXCEPTION_NO_TEMPLATE_FOUND = 72;
	public final static int EXCEPTION_DELETE_COLUMN_USED_BY_OTHER = 73;
	public final static int EXCEPTION_INVALID_AGGREGATE_FUNCTION = 75;
	
	/**
	 * Codes 76 to 79 continue directly into the 80 to 90 block below.
	 */
	public final static int EXCEPTION_NO_CHART_VIEW = 76;
	public final static int EXCEPTION_CHART_VIEW_NO_ACCEPTABLE_VALUE_BINDING = 77;
	public final static int EXCEPTION_DUPLICATE_MEASURE_NAME = 78;
	public final static int EXCEPTION_NOT_SUPPORTED_CHART_VIEW_TYPE = 79;
	
	public final static int EXCEPTION_LAUNCH_BY_INVALID_BOOKMARK = 80;
	public final static int EXCEPTION_INVALID_VIEW_TYPE = 81;
	public final static int EXCEPTION_DATETIME_AXIS_WITH_STACKED_SERIES = 82;
	public final static int EXCEPTION_INVALID_CROSSTAB = 83;
	public static final int EXCEPTION_INCOMPATIBLE_AXIS_TYPE = 84;
	public static final int EXCEPTION_INVALID_CHART_TYPE = 85;
	public static final int EXCEPTION_INVALID_CHART_VIEW_VALUE_SERIES = 86;
	public static final int EXCEPTION_INVALID_CHART_SIZE_UNIT = 87;
	public static final int EXCEPTION_NO_BOOKMARK = 88;
	public static final int EXCEPTION_INVALID_BOOKMARK = 89;
	public static final int EXCEPTION_NO_GADGETID = 90;

	/**
	 * Codes resume at 101 and run without gaps through 114, the highest code here.
	 */
	public final static int EXCEPTION_DELETE_LEVEL_USED_BY_OTHER_BINDING = 101;
	public final static int EXCEPTION_MISSING_LEVEL_FOR_TODATE_FILTER = 102;
	public final static int EXCEPTION_CHART_VIEW_INVALID_MEAUSRE_VIEW = 103;
	public final static int EXCEPTION_LEVEL_ATTRIBUTE_NAME_INVALID = 104;
	public final static int EXCEPTION_FILE_NAME_INVALID = 105;
	public final static int EXCEPTION_DATATYPE_INVALID = 106;
	public final static int EXCEPTION_INVALID_X_AXIS = 107;
	public final static int EXCEPTION_LEVEL_NOT_ADDED_IN_CROSSTAB = 108;

	public final static int EXCEPTION_INVALID_DATA_OBJECT = 109;
	public final static int EXCEPTION_INVALID_FILTER_DATA_BINDING = 110;
	public final static int EXCEPTION_CUBE_LINKEDDATAMODEL_ISNULL = 111;
	public final static int EXCEPTION_INVALID_LINKED_DATA_MODEL_NAME = 112;
	public final static int EXCEPTION_GRAND_TOTAL_NOT_ALLOWED = 113;
	public final static int EXCEPTION_PIVOT_NOT_ALLOWED = 114;
}
