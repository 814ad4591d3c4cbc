/*
 * Keeps three containers for migration progress: one JSON object for the index being migrated and
 * two lists of JSON objects for waiting and finished indices. clear empties all three in place,
 * and getStatus returns a new JSONObject on each call.
 */
package com.ibm.mobile.analytics.server.migration.elasticsearch;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the status of data migrations for ElasticSearch
 */
public class MigrationStatus {

	private JSONObject currentMigratingIndex = new JSONObject();
	private List<JSONObject> indiciesToMigrate = new ArrayList<JSONObject>();
	private List<JSONObject> completedIndicies = new ArrayList<JSONObject>();
	
	public void addIndexToMigrate(String index, Long documentCount) {
		
	}

	public JSONObject getStatus() {
		JSONObject result = new JSONObject();
		
		return result;
	}

	public void clear() {
		currentMigratingIndex.clear();
		indiciesToMigrate.clear();
		completedIndicies.clear();
	}
	
}
