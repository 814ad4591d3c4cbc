/*
 * Runs one count-type Elasticsearch search over the custom event type with a terms facet on the
 * configured term, and turns each facet entry into a term and count pair for a pie chart. The
 * facet counts only documents that match both the custom chart filter and the request filter. When
 * CustomChartHelper reports a message filter, the search also carries a filtered query built from
 * the message query and the request filter; otherwise the facet filter alone narrows the counts.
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
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;

/**
 * Pie Chart builder class.
 *
 */
public class PieChartDataBuilder {

	/**
	 * Constructs and returns the data for the pie chart
	 * @param index The ElasticSearch index to use
	 * @param parameters The pie chart parameters
	 * @return The resulting data
	 * @throws AnalyticsException 
	 */
	@SuppressWarnings("rawtypes")
	public static JSONArray getData(String index, CustomParameters parameters) throws AnalyticsException {
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		// The custom filter is extended in place with the request filter, so each facet bucket
		// counts only documents matching both.
		filter.must(parameters.getFilter());
		SearchResponse sr = null;
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		// Both branches build the same facet and differ only in whether the message query
		// restricts the searched documents.
		if (CustomChartHelper.isMessageFilter()) {
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()))
					.setSearchType(SearchType.COUNT)
					.addFacet(FacetBuilders
							.termsFacet("termsAggregation")
							.field(parameters.getTerm())
							.facetFilter(filter))
							.execute().actionGet();
		} else {
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(parameters.getCustomEventType())
					.setSearchType(SearchType.COUNT)
					.addFacet(FacetBuilders
							.termsFacet("termsAggregation")
							.field(parameters.getTerm())
							.facetFilter(filter))
							.execute().actionGet();
		}
		JSONArray facetArray = new JSONArray();
		{
			// The facet is looked up by the same name it was registered under above, so renaming
			// one requires renaming the other.
			TermsFacet facetHits = (TermsFacet) sr.getFacets().facetsAsMap().get("termsAggregation");
			for (TermsFacet.Entry entry : facetHits) {
				JSONObject facetHit = new JSONObject();
				// The term is stored as a string, so numeric terms reach the client as text while
				// counts stay numeric.
				facetHit.put("term", entry.getTerm().toString());
				facetHit.put("count", entry.getCount());
				facetArray.add(facetHit);
			}
		}
		return facetArray;
	}

}
