/*
 * Writes analytics events into Elasticsearch through a node client and groups them into one bulk
 * request per index. storeEvent wraps a single event in a list and passes it to storeEvents.
 * storeEvents turns each event into either an update (upsert) request or a create-only index
 * request and adds it to the bulk builder for that event's index. It then runs the builders one
 * after another and waits for each response. Custom-data events first push a mapping for their
 * string fields. getInstance hands out one shared instance.
 */
package com.ibm.mobile.analytics.server.node.elasticsearch;

import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Implements AnalyticsDataStore using Elasticsearch going directly to an ES node using a Java client API.
 */
public class ElasticSearchLocalDataStore implements AnalyticsDataStore {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	protected static ElasticSearchLocalDataStore singleton = null;
    private static final Logger logger = Logger.getLogger(ElasticSearchLocalDataStore.class.getName());

    /**
     * Synchronized so that two first calls at the same time cannot each build an instance.
     */
    public static synchronized ElasticSearchLocalDataStore getInstance() {
        if (singleton == null) {
            singleton = new ElasticSearchLocalDataStore();
        }
        return singleton;
    }

    @Override
    public void storeEvent(EventReportContext event) throws Exception {
	    // Checked here because a null inside the wrapper list would pass the list checks and then
	    // fail when its index is read.
	    if (event == null) {
		    throw new IllegalArgumentException("Attempt to send a null event");
	    }

	    //We are doing storeEvents anyway, so let's just use this
	    List<EventReportContext> eventList = new ArrayList<>();
	    eventList.add(event);
	    storeEvents(eventList);
    }

    @Override
    public void storeEvents(List<EventReportContext> eventList) throws Exception {
		// A null list and an empty list are both rejected, with the same message used for a null
		// single event.
		if (eventList == null || eventList.size() == 0) {
			throw new IllegalArgumentException("Attempt to send a null event");
		}

	    // go through each event and add an equivalent request to the BulkRequest
	    // associated with the event's index
	    HashMap<String, BulkRequestBuilder> bulkRequestMap = new HashMap<>();
	    for (EventReportContext event : eventList) {
		    String index = event.getIndex();
		    // A client is looked up for every event, but an index's bulk builder comes from the
		    // client of the first event seen for that index, and later events reuse it.
		    Client localClient = NodeManager.getClient(index);

		    BulkRequestBuilder bulkRequest = bulkRequestMap.get(index);
		    if (bulkRequest == null) {
			    bulkRequest = localClient.prepareBulk();
			    bulkRequestMap.put(index, bulkRequest);
		    }

		    // The event is serialized once and then used as the upsert document, the partial doc
		    // or the indexed source, depending on the branch below.
		    String eventString = event.getOriginalEvent().toJSONObject().toString();

		    if (event.isUpsert()) {
			    if (event.getDocumentID() == null || event.getDocumentID().isEmpty()) {
				    // Do not send to ElasticSearch if upsert and no document id specified
				    logger.severe(AnalyticsServiceResourceBundle.getString("MSAN215E", event.getType()));
				    continue;
			    }

			    UpdateRequestBuilder updateRequest;
			    updateRequest = localClient.prepareUpdate(event.getIndex(), event.getType(), event.getDocumentID());
			    // In the script branch, the JSON is inserted as it is only when no document with
			    // this id exists yet; an existing document is changed by the script instead.
			    if (event.getUpsertScript() != null) {
				    // if upsertScript is set, use it to update (e.g. counter)
				    updateRequest.setUpsert(eventString);
				    updateRequest.setScript(event.getUpsertScript());
			    } else {
				    // no upsertScript set, we will upsert the provided document
				    updateRequest.setDoc(eventString);
				    // docAsUpsert makes the partial doc itself the inserted document when the id
				    // is new, so one request covers both insert and merge.
				    updateRequest.setDocAsUpsert(true);
			    }

			    // add each of the update params specified by upsert call
			    for (String key : event.getUpdateParams().keySet()) {
				    // Each update parameter is passed to the request under its own key.
				    updateRequest.addScriptParam(key, event.getUpdateParams().get(key));
			    }

			    // Up to 10 retries on a version conflict, which concurrent upserts to the same id
			    // can cause.
			    updateRequest.setRetryOnConflict(10);
			    bulkRequest.add(updateRequest);
		    } else {    // not upsert, index as new
			    // Custom data carries per-event keys, so the mapping is extended for every such
			    // event before its document is queued.
			    if (event.getType().equals(CustomDataConstants.MAPPING_TYPE)) {
				    // string fields of custom data are mapped as not analyzed
				    CustomData data = (CustomData) event.getOriginalEvent();
				    Map<String, Object> customData = data.getCustomDataMap();
				    // Builds {type: {properties: {key: {type: string, index: not_analyzed}}}} with
				    // one entry per key whose value is a String; other values get no entry here.
				    XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject().startObject(CustomDataConstants.MAPPING_TYPE).startObject("properties");

				    for (String key : customData.keySet()) {
					    if (customData.get(key) instanceof String) {
						    contentBuilder.startObject(key).field("type", "string").field("index", "not_analyzed").endObject();
					    }
				    }
				    contentBuilder.endObject().endObject().endObject();

				    // Runs synchronously and outside the bulk, so the mapping exists before the
				    // document arrives; if it throws, storeEvents exits before any bulk is sent.
				    localClient.admin().indices().preparePutMapping(new String[] {event.getIndex()}).setType(CustomDataConstants.MAPPING_TYPE).setSource(contentBuilder).execute().actionGet();
			    }

			    // With OpType CREATE, a document whose id already exists is rejected instead of
			    // overwritten.
			    IndexRequestBuilder indexRequest = localClient.prepareIndex(event.getIndex(),event.getType()).setSource(eventString).setOpType(IndexRequest.OpType.CREATE);
			    // Without an id, Elasticsearch generates one, so sending the same event twice
			    // stores it twice.
			    if (event.getDocumentID() != null && !event.getDocumentID().isEmpty()) {
				    indexRequest.setId(event.getDocumentID());
			    }

			    bulkRequest.add(indexRequest);

		    }

	    }

	    try {
		    synchronized (bulkRequestMap) {
			    for (BulkRequestBuilder bulkRequest : bulkRequestMap.values()) {
				    // get() blocks on each bulk in turn, so the call returns only after every
				    // index's bulk has answered or one of them throws.
				    BulkResponse bulkResponse = bulkRequest.execute().get();

					// Per-item failures, such as a CREATE on an existing id, do not throw; they
					// are only logged at fine level and the call returns normally.
					if (bulkResponse.hasFailures()) {
						logger.fine(bulkResponse.buildFailureMessage());
					}
				}
			}
	    } catch (Exception e) {
		    e.printStackTrace();
		    // The error is logged and rethrown, and bulks already executed for earlier indexes
		    // stay written.
		    logger.log(Level.SEVERE, AnalyticsServiceResourceBundle.getString("MSAN216E"), e);
		    throw e;
	    }

    }

}
