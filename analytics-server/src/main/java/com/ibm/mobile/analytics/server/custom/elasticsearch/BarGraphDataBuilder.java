/*
 * Builds the JSON series for bar and line custom charts by running one Elasticsearch search per
 * request against the given index and event type. getData picks a query shape from the x-axis and
 * y-axis pair. The three timeline variants nest a date histogram inside a filter aggregation named
 * aggregationFilter, then read the buckets back through ESResponseWrapper by those same names and
 * emit one JSON object per bucket. The term variant uses a terms facet instead. Every variant
 * combines CustomChartHelper's custom filter with the request filter, and when CustomChartHelper
 * reports a message filter it also sets a filtered message query.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.RestResource;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.util.AnalyticsException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;

public class BarGraphDataBuilder {
	private final static Logger logger = Logger.getLogger(RestResource.class.getName());
	
	/**
	 * Get data for the provided custom chart
	 * 
	 * @param index
	 * @param parameters
	 * @return
	 * @throws AnalyticsException
	 */
	public static JSONArray getData(String index, CustomParameters parameters) throws AnalyticsException{
		String xAxis = parameters.getCustomXAxis();
		String yAxis = parameters.getCustomYAxis();
		
		// Both axes are required; if either is missing the error is logged and null is returned
		// rather than an empty array, so callers must handle null.
		if(xAxis == null || yAxis == null){
			logger.severe( AnalyticsServiceResourceBundle.getString("MSAN201E") );
			return null;	
		}
			
		// Only four axis pairs are supported, matched case-sensitively; any other pair, for
		// example term with average, falls through to the null return below.
		if(xAxis.equals("timeline") && yAxis.equals("count"))
			return getBarGraphTimelineCount(index, parameters);
		else if(xAxis.equals("timeline") && yAxis.equals("average"))
			return getBarGraphTimelineAverage(index, parameters);
		else if(xAxis.equals("timeline") && yAxis.equals("unique"))
			return getBarGraphTimelineCardinality(index, parameters);
		else if(xAxis.equals("term") && yAxis.equals("count"))
			return getBarGraphTermCount(index, parameters);

		return null;

	}
	
	/**
	 * Gets event count by date
	 * 
	 * @param index
	 * @param parameters
	 * @return
	 * @throws AnalyticsException
	 */
	private static JSONArray getBarGraphTimelineCount(String index, CustomParameters parameters) throws AnalyticsException{

		// The parameters' own filter is added as a must clause on top of the custom filter, so
		// aggregated documents have to satisfy both.
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		
		SearchRequestBuilder searchRequest = null;

		// The names aggregationFilter and dateHistogram are the keys used to read the result back
		// below; renaming one here requires renaming it there too.
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
		
		DateHistogramBuilder dateHistogramAgg = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
		
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		
		// SearchType.COUNT asks for counts and aggregations without returning hits, since the
		// result is built from the histogram alone.
		searchRequest = NodeManager.getClient(index).prepareSearch()
				.setIndices(index)
				.setTypes(parameters.getCustomEventType())
				.setSearchType(SearchType.COUNT)
				.addAggregation(aggregationFilter.subAggregation(dateHistogramAgg));
		// With a message filter active, the query itself is limited to the message query plus the
		// request filter; otherwise the search matches all documents of the type and only the
		// filter aggregation narrows them.
		if(CustomChartHelper.isMessageFilter())
			searchRequest.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()));
		
		// Unlike the average and unique variants, this call has no try block around it, so a
		// failing search propagates to the caller.
		ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, index, parameters.getCustomEventType(), true);
		
		ESResponseWrapper.Aggregation aggregationFilterResult = searchResponse.getAggregations().get("aggregationFilter");
		ESResponseWrapper.Aggregation dateHistogram = aggregationFilterResult.get("dateHistogram");
	
		
		List<ESResponseWrapper.Aggregation> buckets = dateHistogram.getBuckets();
		
		// The bucket list is passed to ESUtility.extendHistogram before it is read, so the loop
		// sees the list in whatever state that call leaves it.
		ESUtility.extendHistogram(buckets, parameters);
		
		JSONArray jsonArray = new JSONArray();
		for( ESResponseWrapper.Aggregation bucket : buckets){
			JSONObject facetHit = new JSONObject();
			// Each entry pairs the bucket key, the histogram's epoch-millisecond date, with the
			// bucket's document count.
			facetHit.put("date", bucket.getLong("key"));
			facetHit.put("count", bucket.getLong("doc_count"));
			jsonArray.add(facetHit);
		}
		return jsonArray;	
	}
	
	
	/**
	 * Gets the average of the term by date
	 * 
	 * @param index
	 * @param parameters
	 * @return
	 * @throws AnalyticsException
	 */
	private static JSONArray getBarGraphTimelineAverage(String index, CustomParameters parameters) throws AnalyticsException{

		String term = parameters.getTerm();
		// A missing term yields an empty array, not null, in contrast to getData's
		// unsupported-axis case.
		if(term == null)
			return new JSONArray();
		
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		
		SearchRequestBuilder sr = null;
		
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
		DateHistogramBuilder dateHistogramAgg = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
		
		ESResponseWrapper response = null;
		
		JSONArray facetArray = new JSONArray();
		
		// For custom events the averaged field becomes whatever appendTerm returns for the _number
		// suffix; this runs after the null check, so it only happens when a term is present.
		if(parameters.isCustomEvent())
			term = parameters.appendTerm("_number");
		// Any exception while building or running the search is logged and turned into an empty
		// array, so a failed query looks like a chart with no data.
		try{
			// The avg aggregation named average sits inside each date bucket, giving one mean of
			// the term field per interval.
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.addAggregation(aggregationFilter.subAggregation(dateHistogramAgg.subAggregation(AggregationBuilders.avg("average").field(term))));
			
			if(CustomChartHelper.isMessageFilter())
				sr.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()));
			
			response = ESUtility.performSearchRequest(sr, index, parameters.getCustomEventType(), false);

			
		}catch(Exception e){ 
			logger.log(Level.SEVERE,  AnalyticsServiceResourceBundle.getString("MSAN203E"), e);
			return facetArray;
		}
		
		ESResponseWrapper.Aggregation aggregationFilterResult = response.getAggregations().get("aggregationFilter");
		ESResponseWrapper.Aggregation dateHistogram = aggregationFilterResult.get("dateHistogram");
		List<ESResponseWrapper.Aggregation> buckets = dateHistogram.getBuckets();
		ESUtility.extendHistogram(buckets, parameters);
		
		for(ESResponseWrapper.Aggregation bucket : buckets){
			JSONObject thisDay = new JSONObject();
			Long date = bucket.getLong("key");
			Double average = bucket.get("average").getDoubleValue();
			// Buckets whose average is NaN are dropped, so the result can have fewer entries than
			// buckets and gaps in dates; three buckets with a NaN middle one produce two objects.
			if(!Double.isNaN(average)){
				thisDay.put("average", average);
				thisDay.put("date", date);
				facetArray.add(thisDay);
			}
		}		

		return facetArray;	
		
	}
	
	
	/**
	 * Gets the unique count of the term by date
	 * 
	 * @param index
	 * @param parameters
	 * @return
	 * @throws AnalyticsException
	 */
	private static JSONArray getBarGraphTimelineCardinality(String index, CustomParameters parameters) throws AnalyticsException{

		String term = parameters.getTerm();
		if(term == null)
			return new JSONArray();
		
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		
		SearchRequestBuilder sr = null;
		
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFilter").filter(filter);
		DateHistogramBuilder dateHistogramAgg = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
		
		ESResponseWrapper response = null;
		
		JSONArray facetArray = new JSONArray();
		
		try{
			// The cardinality aggregation counts distinct values of the term field per date
			// bucket; unlike the average variant, the field name is used as given, with no _number
			// suffix for custom events.
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.addAggregation(aggregationFilter.subAggregation(dateHistogramAgg.subAggregation(AggregationBuilders.cardinality("cardinality").field(term))))
					;  
			if(CustomChartHelper.isMessageFilter())
				sr.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()));
					
			response = ESUtility.performSearchRequest(sr, index, parameters.getCustomEventType(), false);
					
		}catch(Exception e){ 
			logger.log(Level.SEVERE,  AnalyticsServiceResourceBundle.getString("MSAN203E"), e);
			return facetArray;
		}

		ESResponseWrapper.Aggregation aggregationFilterResult = response.getAggregations().get("aggregationFilter");
		ESResponseWrapper.Aggregation dateHistogram = aggregationFilterResult.get("dateHistogram");
		List<ESResponseWrapper.Aggregation> buckets = dateHistogram.getBuckets();
		ESUtility.extendHistogram(buckets, parameters);

		// There is no NaN check here, so the output has exactly one entry per bucket in the list.
		for(ESResponseWrapper.Aggregation bucket : buckets){
			JSONObject thisDay = new JSONObject();
			
			Long date = bucket.getLong("key");
			Long card = bucket.get("cardinality").getLongValue();

			thisDay.put("unique", card);
			thisDay.put("date", date);
			
			facetArray.add(thisDay);
		}
		
		return facetArray;	
		
	}
	
	/**
	 * Gets event count per term value
	 * 
	 * @param index
	 * @param parameters
	 * @return
	 * @throws AnalyticsException
	 */
	private static JSONArray getBarGraphTermCount(String index, CustomParameters parameters) throws AnalyticsException {

		String term = parameters.getTerm();
		if (term == null)
			return new JSONArray();

		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());

		// This variant uses the terms facet API and runs the search directly with
		// execute().actionGet(), bypassing ESUtility.performSearchRequest and its wrapper.
		SearchResponse sr = null;

		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);

		if(CustomChartHelper.isMessageFilter()){
			// facetFilter applies the combined custom filter only to the facet counts, while the
			// query, when set, narrows which documents are searched at all.
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()))
					.addFacet(FacetBuilders.termsFacet("termsAggregation").field(term).facetFilter(filter)) 
					.execute().actionGet();
		}else{
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.addFacet(FacetBuilders.termsFacet("termsAggregation").field(term).facetFilter(filter)) 
					.execute().actionGet();			
		}
		
	
		JSONArray facetArray = new JSONArray();

		// The facet is looked up by the same name, termsAggregation, given when it was added; the
		// cast relies on it being a terms facet.
		TermsFacet facetHits = (TermsFacet) sr.getFacets().facetsAsMap().get("termsAggregation");

		for (TermsFacet.Entry entry : facetHits) {
			JSONObject facetHit = new JSONObject();
			// Each term is converted to a string, so numeric term values come out as text
			// alongside their document count.
			facetHit.put("term", entry.getTerm().toString());
			facetHit.put("count", entry.getCount());
			facetArray.add(facetHit);
		}
		return facetArray;
	}

	
}
