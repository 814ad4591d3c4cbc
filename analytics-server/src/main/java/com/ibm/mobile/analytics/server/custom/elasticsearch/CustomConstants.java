package com.ibm.mobile.analytics.server.custom.elasticsearch;

public class CustomConstants {

	// The title of the new chart
	public static final String TITLE = "title";

	// The event type to be used in the chart
	public static final String EVENT_TYPE = "customEventType";

	// The chart type, e.g. BARGRAPH, LINEGRAPH, PIECHART, TABLE, FLOWCHART or METRICGROUP
	public static final String CHART_TYPE = "customChartType";

	// The property name for the x axis.  (Flow charts instead pass in a "term")
	public static final String X_AXIS = "customXAxis";

	// What the Y axis is measuring: count, average, or (unique) cardinality
	public static final String Y_AXIS = "customYAxis";

	// The ID of the chart
	public static final String ID = "id";

	public static final String ID_PREFIX = "cc";

	// The term value if creating a flow chart, otherwise the name of the property
	public static final String TERM = "term";

	public static final String TERM_LABEL = "termLabel";

	// The source of a flow chart
	public static final String SOURCE = "source";

	// The destination of a flow chart
	public static final String DEST = "dest";

	public static final String SORT_BY = "sortBy";

	public static final String SORT_ORDER = "sortOrder";
	public static final String DESC = "desc";
	public static final String ASC = "asc";

	public static final String SIZE = "size";
	public static final String OFFSET = "offset";

	public static final String CUSTOM_TITLE = "customTitle";

	public static final String TABLE_COLUMNS = "tableColumns";

	public static final String CHART_PROPERTIES = "chartProperties";

	public static final String FILTERS = "filters";

	public static final String METRICS = "metrics";

	public static final String FILTER = "filter";
	public static final String FILTER_LABEL = "filterLabel";
	public static final String FILTER_VALUE = "filterValue";
	public static final String FILTER_OPERATOR = "filterOperator";
	public static final String FILTER_OPERATOR_LABEL = "filterOperatorLabel";

	public static final String CUSTOM_KEY = "customKey";

	public static final String OP_EQUALS = "equals";
	public static final String OP_NOT_EQUALS = "not_equals";
	public static final String OP_EXISTS = "exists";
	public static final String OP_NOT_EXISTS = "not_exists";
	public static final String OP_GREATER_THAN = "greater_than";
	public static final String OP_GREATER_THAN_OR_EQUAL = "greater_than_or_equal";
	public static final String OP_LESS_THAN = "less_than";
	public static final String OP_LESS_THAN_OR_EQUAL = "less_than_or_equal";
	public static final String METRIC_TYPE = "metricType";
	public static final String METRIC_TYPE_LABEL = "metricTypeLabel";
	public static final String COLUMN = "column";
	public static final String COLUMN_LABEL = "columnLabel";
	public static final String TABLE_KEYS = "tableKeys";
	public static final String TABLE_VALUES = "tableValues";
	public static final String CUSTOM_FILTER = "customFilter";
	public static final String FLOW_DATA = "flowData";
	public static final String TABLE_DATA = "tableData";
	public static final String GRID_LINES = "gridLines";
	public static final String AVERAGE = "average";
	public static final String CARDINALITY = "unique";
	public static final String CHART_TIMESTAMP = "timestamp";
	public static final String TIMELINE = "timeline";
	public static final String COUNT = "count";
	public static final String KEYS = "keys";
	public static final String CHART = "chart";
	public static final String CHART_DATA = "chartData";
}
