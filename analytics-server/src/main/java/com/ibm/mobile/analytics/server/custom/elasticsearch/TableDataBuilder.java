/*
 * Builds one page of a table for a custom chart: reads the requested columns, fetches only those
 * fields for documents matching the custom filter and the request filter, sorted and paged, and
 * returns the column labels, the rows, the total hit count and the page size. Each row is a JSON
 * object keyed by column label, in the order the columns were given.
 */
package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.util.AnalyticsException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Table chart builder class.
 *
 */
public class TableDataBuilder {

	private static final Logger logger = Logger.getLogger(TableDataBuilder.class.getName());

	public static JSONObject getData(String index, CustomParameters parameters) throws AnalyticsException {
		JSONArray columns = parameters.getTableColumns();
		JSONArray keys = new JSONArray();
		// With no column definition the method logs and returns null rather than an empty table,
		// so callers must handle null.
		if (columns == null) {
			logger.severe(AnalyticsServiceResourceBundle.getString("MSAN207E"));
			return null;
		}

		List<String> columnList = new ArrayList<String>();
		for (int i = 0; i < columns.size(); i++){
			JSONObject column = (JSONObject) columns.get(i);
			String thisColumn = (String) column.get("column");
			String thisColumnLabel = (String) column.get("columnLabel");
			columnList.add(thisColumn);
			keys.add(thisColumnLabel);
		}
		// Passing this array to addFields makes each hit carry only the requested fields instead
		// of the whole source.
		String[] columnArray = columnList.toArray((new String[0])); 

		BoolFilterBuilder filter = parameters.getCustomFilter();
		filter.must(parameters.getFilter());
		String sortBy = parameters.getSortBy();
		SortOrder sortOrder = parameters.getSortOrder();
		// Size defaults to 10 and offset to 0; both properties are cast to Long, so another
		// numeric type would throw. For example size 25 and offset 50 return hits 51 through 75.
		int size = 10;
		Long sizeProperty = (Long) parameters.getCustomProperty("size");
		if (sizeProperty != null) {
			size = sizeProperty.intValue();
		}

		int offset = 0;
		Long offsetProperty = (Long) parameters.getCustomProperty("offset");
		if (offsetProperty != null) {
			offset = offsetProperty.intValue();
		}

		SearchResponse sr = NodeManager.getClient(index).prepareSearch()
				.setTypes(parameters.getCustomEventType())
				.setIndices(index)
				.addFields(columnArray)
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter))
				.addSort(sortBy, sortOrder)
				.setSize(size)
				.setFrom(offset)
				.execute()
				.actionGet();
		JSONArray values = new JSONArray();
		SearchHit[] results = sr.getHits().getHits();
		// The total counts every matching document, not only this page, so the client can compute
		// how many pages exist.
		Long total = sr.getHits().getTotalHits();
		for (SearchHit result : results) {
			JSONObject hit = new JSONObject();
			for (int i = 0; i < columns.size(); i++) {
				JSONObject column = (JSONObject) columns.get(i);
				String thisColumnValue = (String) column.get("column");
				String thisColumnLabel = (String) column.get("columnLabel");
				SearchHitField field = (SearchHitField)result.getFields().get(thisColumnValue);
				// A column missing from a hit is written as an empty string, so every row has a
				// key for every label.
				if (field != null) {
					hit.put(thisColumnLabel, field.getValue().toString());
				} else {
					hit.put(thisColumnLabel, "");
				}
			}
			values.add(hit);
		}
		JSONObject returnObject = new JSONObject();
		returnObject.put("tableKeys", keys);
		returnObject.put("tableValues", values);
		returnObject.put("total", total);
		// This echoes the requested page size, not the number of rows returned; the last page may
		// hold fewer.
		returnObject.put("size", size);
		return returnObject;
	}

}
