/*
 * Builds the data for a flow chart centred on one value, term, with a single count-only search.
 * One filter bucket takes events whose source field equals term and groups them by their dest
 * value, which gives where flow goes next. The other takes events whose dest field equals term and
 * groups them by source, which gives where flow came from. The buckets become a graph whose node 0
 * is term, with links that refer to nodes by position, plus a flat source/dest/count table of the
 * same edges.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.util.AnalyticsException;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

public class FlowChartDataBuilder {
	/**
	 * index names both the Elasticsearch index and the client to fetch; the result has the form
	 * {flowData:{nodes,links}, tableData}.
	 */
	public static JSONObject getData(String index, CustomParameters parameters) throws AnalyticsException {
		String sourceKey = parameters.getSource();
		String destKey = parameters.getDest();
		String term = parameters.getTerm();
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		SearchResponse searchResponse = null;
		// The request's own filter is added as a must clause to the custom filter, so the
		// aggregation counts only events that match both.
		filter.must(parameters.getFilter());
		// Both the source and dest sub-aggregations hang under this filter bucket, so both
		// directions are counted over the same filtered events.
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFacet").filter(filter);
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		// The helper takes no arguments, so its answer comes from state held in CustomChartHelper;
		// when true, the message query string and the request filter also narrow the top-level
		// query.
		if(CustomChartHelper.isMessageFilter()){
			// SearchType.COUNT returns only aggregations and no hits.
			searchResponse = NodeManager.getClient(index).prepareSearch()
						.setIndices(index)
						.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()))
						.setTypes(parameters.getCustomEventType())
						.setSearchType(SearchType.COUNT)
						.addAggregation(
							aggregationFilter
								.subAggregation(AggregationBuilders.filter("sourceFilter").filter(FilterBuilders.termFilter(sourceKey, term)).subAggregation(AggregationBuilders.terms("sourceValue").field(destKey)))
								.subAggregation(AggregationBuilders.filter("destFilter").filter(FilterBuilders.termFilter(destKey, term)).subAggregation(AggregationBuilders.terms("destValue").field(sourceKey)))
						)
						.execute()
						.actionGet();
		} else {
			// Same aggregations without a top-level query, so only the aggregation filter narrows
			// the events of the given type.
			searchResponse = NodeManager.getClient(index).prepareSearch()
						.setIndices(index)
						.setTypes(parameters.getCustomEventType())
						.setSearchType(SearchType.COUNT)
						.addAggregation(
							aggregationFilter
								.subAggregation(AggregationBuilders.filter("sourceFilter").filter(FilterBuilders.termFilter(sourceKey, term)).subAggregation(AggregationBuilders.terms("sourceValue").field(destKey)))
								.subAggregation(AggregationBuilders.filter("destFilter").filter(FilterBuilders.termFilter(destKey, term)).subAggregation(AggregationBuilders.terms("destValue").field(sourceKey)))
						)
						.execute()
						.actionGet();
		}

		JSONArray tableData = new JSONArray();
		JSONArray nodes = new JSONArray();
		JSONArray links = new JSONArray();
		// term is node 0, and linkIndex is always the position the next appended node will take,
		// because each added node raises it by one.
		int sourceIndex = 0;
		int linkIndex = 1;

		JSONObject node = new JSONObject();
		node.put("name", term);
		nodes.add(node);

		Filter aggregationFilterResponse = searchResponse.getAggregations().get("aggregationFacet");

		Filter destFilter = aggregationFilterResponse.getAggregations().get("destFilter");
		Terms destTerms = destFilter.getAggregations().get("destValue");
		for(Terms.Bucket bucket : destTerms.getBuckets()){
			String name = bucket.getKey();
			// A neighbour equal to term is skipped, so term never links to itself or appears
			// twice; a name found in both directions still becomes two separate nodes.
			if(name.equals(term)){
				continue;
			}

			JSONObject sourceNode = new JSONObject();
			sourceNode.put("name", name);
			nodes.add(sourceNode);

			JSONObject link = new JSONObject();
			// Incoming edge: for term A with destValue buckets B:5, A:2, C:3, the nodes are
			// [A,B,C] and the links are 1→0 with value 5 and 2→0 with value 3.
			link.put("source", linkIndex);
			link.put("target", sourceIndex);
			link.put("value", bucket.getDocCount());
			links.add(link);
			linkIndex++;

			JSONObject tableObject = new JSONObject();
			tableObject.put("source", name);
			tableObject.put("dest", term);
			tableObject.put("count", bucket.getDocCount());
			tableData.add(tableObject);
		}

		Filter sourceFilter = aggregationFilterResponse.getAggregations().get("sourceFilter");
		Terms sourceTerms = sourceFilter.getAggregations().get("sourceValue");
		for(Terms.Bucket bucket : sourceTerms.getBuckets()){
			String name = bucket.getKey();
			if(name.equals(term)){
				continue;
			}

			JSONObject destNode = new JSONObject();
			destNode.put("name", name);
			nodes.add(destNode);

			JSONObject link = new JSONObject();
			// Outgoing edge: continuing that example, a sourceValue bucket D:4 adds node D at
			// position 3 and the link 0→3 with value 4.
			link.put("source", sourceIndex);
			link.put("target", linkIndex);
			link.put("value", bucket.getDocCount());
			links.add(link);
			linkIndex++;

			JSONObject tableObject = new JSONObject();
			tableObject.put("source", term);
			tableObject.put("dest", name);
			tableObject.put("count", bucket.getDocCount());
			tableData.add(tableObject);
		}
		// The nodes and links arrays are nested under flowData, and the table rows sit beside them
		// as tableData.
		JSONObject flow = new JSONObject();
		flow.put("nodes", nodes);
		flow.put("links", links);
		JSONObject returnedData = new JSONObject();
		returnedData.put("flowData", flow);
		returnedData.put("tableData", tableData);
		return returnedData;
	}
}
