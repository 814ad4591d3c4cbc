/*
 * Collects the string keys used to read Elasticsearch responses and to name aggregations, facets
 * and script paths, along with bucket-size limits for aggregation queries. All members are static
 * final constants, so there is no state and no call order.
 */
package com.ibm.mobile.analytics.server.constants;

public class ES {

    public static final String AGGREGATIONS = "aggregations";
    public static final String FACETS = "facets";
    public static final String TERMS = "terms";
    public static final String ENTRIES = "entries";
    public static final String COUNT = "count";
    public static final String TOTAL = "total";
    public static final String TIME = "time";
    public static final String TERM = "term";
    public static final String VALUE = "value";
    public static final String KEY = "key";
    public static final String HITS = "hits";
    /**
     * SOURCE and ID keep the leading underscore of Elasticsearch's metadata field names "_source"
     * and "_id", unlike plain response keys such as "hits".
     */
    public static final String SOURCE = "_source";
    public static final String BUCKETS = "buckets";
    public static final String FIELDS = "fields";
    public static final String TOOK = "took"; // time taken to run elastic query
    public static final String DOC_COUNT = "doc_count";
    public static final String ID = "_id";

    // Aggregations
    public static final String CARDINALITY = "cardinality";
    public static final String DATE_HISTOGRAM = "dateHistogram";
    // 2 sub levels templates
    public static final String DATE_HISTOGRAM_2 = "dateHistogram2";
    public static final String AGGREGATION_FILTER = "aggregationFilter";
    public static final String AGGREGATION_FILTER_2 = "aggregationFilter2";
    public static final String FILTER = "filter"; // terms filter

    public static final String AVERAGE = "average";
    public static final String MAX = "max";
    public static final String STATS = "stats";
    public static final String DATE = "date";
    public static final String TERMS_AGGREGATION = "termsAggregation";
    // 2 sub levels templates
    public static final String TERMS_AGGREGATION_2 = "termsAggregation2";

    public static final String COUNT_AGGREGATION = "countAggregation";
    public static final String AVERAGE_AGGREGATION = "averageAggregation";

    // Facets
    public static final String AGG_FACET = "aggregationFacet";
    public static final String HISTOGRAM_FACET = "histogramFacet";
    public static final String RANGE_FACET = "rangeFacet";

    //script properties
    public static final String CTX_SOURCE = "ctx._source.";
    public static final String MESSAGE_RAW = "message.raw";

    // constant buckets size is used for certain queries which return all data points without limit
    // ES limits data to 10 buckets by default.
    public static final int BUCKETS_SIZE_MAX = Integer.MAX_VALUE;
    public static final int BUCKETS_SIZE_ES_DEFAULT = 10;
    /**
     * The A0 to F0 sizes rise through 50, 100, 200, 500 and 1000 to 1000000, and each is above the
     * Elasticsearch default of 10.
     */
    public static final int BUCKETS_SIZE_DEFAULT_A0 = 50;
    public static final int BUCKETS_SIZE_DEFAULT_B0 = 100;
    public static final int BUCKETS_SIZE_DEFAULT_C0 = 200;
    public static final int BUCKETS_SIZE_DEFAULT_D0 = 500;
    public static final int BUCKETS_SIZE_DEFAULT_E0 = 1000;
    public static final int BUCKETS_SIZE_DEFAULT_F0 = 1000000;
}
