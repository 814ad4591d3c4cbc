package com.ibm.mobile.analytics.server.migration.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.CustomCharts;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.node.elasticsearch.IndexManager;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.processors.v1.AppActivityProcessor;
import com.ibm.mobile.analytics.server.processors.v1.ProcessorUtilityV1;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * This class migrates stored event data to the v7 event and data
 * definitions.
 * 
 */
public class MigrateDataV7 {

	/**
	 * The log handler for this class
	 */
	private final static Logger logger = Logger
			.getLogger(MigrateDataV7.class.getName());

	/**
	 * Instance of the {@link MigrateDataV7} object
	 */
	private static MigrateDataV7 instance = null;

	/**
	 * The migration status of the server
	 */
	private JSONObject migrationStatus = new JSONObject();

	/**
	 * The constant that defines how many objects are grabbed from each scroll
	 * of the search perfrormed
	 */
	private final int MIGRATE_INCREMENT_AMT = 2000;

	/**
	 * The constant that defines the length of the scroll search
	 */
	private final String SCROLL_AMT = "1h";

	/**
	 * Constant holding the index to migrate
	 */
	private final String INDEX = "index";

	/**
	 * Constant for the migration status key
	 */
	private final String MIGRATION_IN_PROGRESS = "migrationInProgress";

	/**
	 * Constant for if migration can be performed
	 */
	private final String CAN_PERFORM_MIGRATION = "canPerformMigration";

	/**
	 * Constant for the number of migratable documents key
	 */
	private final String NUM_MIGRATABLE_DOCUMENTS = "numMigratableDocuments";

	/**
	 * Constant for the total number of documents to migrate
	 */
	private final String TOTAL_DOCUMENTS_TO_MIGRATE = "totalDocsToMigrate";

	/**
	 * Constant for the key noting the number of documents migrated
	 */
	private final String TOTAL_DOCUMENTS_MIGRATED = "totalDocsMigrated";

	/**
	 * Class which is responsible for keeping track of how many events were
	 * properly reported.
	 * 
	 */
	public class EventCounter {
		/**
		 * This value is the number of events that were processed.
		 */
		private int currentNumEvents = 0;
		/**
		 * This value is the total number of events that were sent for
		 * processing.
		 */
		private int totalEvents = 0;
		/**
		 * This value is the number of events that were dropped.
		 */
		private int dropped = 0;

		/**
		 * Sets the total number of events to be processed, thereby allowing the
		 * report event to know when the last event has been processed.
		 * 
		 * @param totalEvents
		 */
		public void setTotalEvents(int totalEvents) {
			// Not synchronized, but the migration loop calls it before any event in the batch is
			// reported, so no callback can be counting yet.
			this.totalEvents = totalEvents;
		}

		/**
		 * Reports a single event processed for the EventCounter instance. Once all events are processed, the caller
		 * that is waiting at {@link EventCounter#wait(long)} is sent a notification.
		 */
		public synchronized void reportEventCompleted() {
			currentNumEvents++;
			// Uses >= rather than == so that a completion arriving after the total is reached
			// still wakes the waiting scroll loop.
			if (currentNumEvents >= totalEvents) {
				synchronized (this) {
					notify();
				}
			}
		}

		/**
		 * Reports a single event dropped for the EventCounter instance.
		 */
		public synchronized void reportEventDropped() {
			// Dropped events are counted but do not advance currentNumEvents. A batch that has
			// ignored events therefore waits out the full timeout.
			dropped++;
		}

	}

	/**
	 * Retrieves the singleton instance of {@link MigrateDataV7}
	 * 
	 * @return the instance of {@link MigrateDataV7}.
	 */
	public synchronized static MigrateDataV7 getInstance() {
		// Synchronized so that concurrent first calls cannot create two instances with separate
		// status objects.
		if (instance == null) {
			instance = new MigrateDataV7();
		}
		return instance;
	}

	/**
	 * Returns the status of the migration progress.
	 * 
	 * @return the status of the migration progress.
	 */
	public JSONObject getMigrationStatus() {
		// Lazily seeds the status so a caller never sees an empty object before the first
		// migration.
		synchronized (migrationStatus) {
			if (migrationStatus.size() == 0) {
				migrationStatus.put(MIGRATION_IN_PROGRESS, false);
			}
			JSONObject statusCopy = new JSONObject();
			statusCopy.putAll(migrationStatus);
			return statusCopy;
		}
	}

	/**
	 * Returns whether the server is currently in the middle of a migration.
	 * 
	 * @return whether the server is currently in the middle of a migration.
	 */
	public Boolean isMigrationInProgress() {
		Boolean migrationInProgress;
		synchronized (migrationStatus) {
			migrationInProgress = (Boolean) migrationStatus
					.get(MIGRATION_IN_PROGRESS);
		}
		// The flag is absent only before any status has been written, and that case counts as not
		// in progress.
		if (migrationInProgress == null) {
			return false;
		}
		return migrationInProgress;
	}

	/**
	 * Returns the information about the indices antecedent to v7 which will be migrated to a v7
	 * compliant index.
	 * 
	 * @return the information about the indices antecedent to v7 which will be migrated to a v7
	 * compliant index.
	 */
	public JSONArray getMigrationInfo() {
		JSONArray migrationInfo = new JSONArray();

		List<String> indicies = IndexManager.getIndicesList();
		for (String index : indicies) {
			CountResponse cr = NodeManager.getClient(index)
					.prepareCount()
					.setIndices(index)
					.setTypes(Constants.eventTypesV7).execute().actionGet();

			Long docCount = cr.getCount();

			boolean canPerformMigration = false;

			// Indices with a count of zero are still listed, with canPerformMigration false.
			if (docCount > 0) {
				// Only set to true if at lest one document exists.
				canPerformMigration = true;
			}

			JSONObject documentObj = new JSONObject();
			documentObj.put(INDEX, index);
			documentObj.put(NUM_MIGRATABLE_DOCUMENTS, docCount);
			documentObj.put(CAN_PERFORM_MIGRATION, canPerformMigration);
			migrationInfo.add(documentObj);
		}
		return migrationInfo;
	}

	/**
	 * Performs the migration of every index that has migratable documents.
	 */
	public void performMigration() {
		// Clearing first means status readers see only the current index's counters while the
		// migration runs.
		synchronized (migrationStatus) {
			migrationStatus.clear();
			migrationStatus.put(MIGRATION_IN_PROGRESS, true);
		}
		try {

		// The counts are taken once up front, so documents added during the migration are not
		// reflected in totalDocsToMigrate.
		JSONArray indicies = getMigrationInfo();
		for (Object index : indicies) {
			JSONObject indexObject = (JSONObject) index;
			Long numMigratableDocuments = (Long) indexObject
					.get(NUM_MIGRATABLE_DOCUMENTS);
			String indexString = (String) indexObject.get(INDEX);
			Boolean canPerformMigration = (Boolean) indexObject
					.get(CAN_PERFORM_MIGRATION);
			// Indices with no documents of the v7 event types are skipped entirely, and their
			// mappings are left in place.
			if (!canPerformMigration) {
				continue;
			}
			synchronized (migrationStatus) {
				migrationStatus.put(INDEX, indexString);
				migrationStatus.put(TOTAL_DOCUMENTS_TO_MIGRATE,
						numMigratableDocuments);
				migrationStatus.put(TOTAL_DOCUMENTS_MIGRATED, 0L);
			}

			// The mapping is deleted only after migrateEventType returns normally; if that method
			// fails it throws, and the mapping is left in place.
			for (String event : Constants.eventTypesV7) {
				// Migrate the event, then delete the old mapping of the
				// event type.
				migrateEventType(indexString, indexString, event);
				IndexManager.deleteMapping(NodeManager.getClient(indexString),
						indexString, event);
			}

		}
		} finally {
		// The status is reset when the run ends, whether it completes or fails; per-index
		// progress is not kept afterwards.
		synchronized (migrationStatus) {
			migrationStatus.clear();
			migrationStatus.put(MIGRATION_IN_PROGRESS, false);
		}
		}

	}

	/**
	 * Goes through the events for the given event type, migrates the data and
	 * puts it into the new index.
	 * 
	 * @param fromIndex
	 * @param toIndex
	 * @param eventType event type to migrate
	 */
	@SuppressWarnings("unused")
	protected void migrateEventType(String fromIndex, String toIndex,
			String eventType) {

		try {
			// SCAN with a one hour keep-alive. Each scroll request renews the hour, so one batch
			// of processing must finish well within it.
			SearchResponse scrollResp = NodeManager.getClient(fromIndex)
					.prepareSearch().setIndices(fromIndex).setTypes(eventType)
					.setSearchType(SearchType.SCAN).setScroll(SCROLL_AMT)
					.setQuery(QueryBuilders.matchAllQuery())
					.setSize(MIGRATE_INCREMENT_AMT).execute().get();

			// The first SCAN response carries no hits, only a scroll ID, so the loop fetches the
			// next page before processing anything. The do-while ends once a page comes back
			// empty.
			do {
				scrollResp = NodeManager.getClient(fromIndex)
						.prepareSearchScroll(scrollResp.getScrollId())
						.setScroll(SCROLL_AMT).execute().actionGet();

				//Create list to store all the events that will be migrated
				List<EventReportContext> migratedEvents = new ArrayList<>();
				/*
				 * Each event gets a callback that reports to this counter
				 */
				EventCounter counter = new EventCounter();
				for (SearchHit hit : scrollResp.getHits()) {
					AnalyticCallback callback = createCallback(counter);
					List<EventReportContext> eventList = migrateSingleEvent(
							eventType, hit, callback);
					if (eventList != null) {
						migratedEvents.addAll(eventList);
					}
				}

				// The total is set only after every hit in the batch has been turned into
				// contexts. One hit can expand into several contexts, as devices do, so the total
				// counts contexts, not hits.
				counter.setTotalEvents(migratedEvents.size());
				// A context rejected with InvalidEventException is logged and skipped, and the
				// rest of the batch is still reported. The counter total still includes the
				// rejected contexts, so the wait below then runs to its timeout.
				for (EventReportContext context : migratedEvents) {
					try {
						context.setIndex(toIndex);
						AnalyticsSDKSingleton.getInstance(null).reportEvent(
								context);
					} catch (InvalidEventException e) {
						logger.log(Level.WARNING, AnalyticsServiceResourceBundle
								.getString("MSAN208W", eventType), e);
					}
				}

				// Waits only while events are still unacknowledged, and for at most 20 seconds per
				// batch. If some callbacks never arrive, such as those for dropped events, the
				// batch moves on after the timeout. The check runs under the counter's monitor, so
				// a completion that lands before the wait cannot be missed.
				synchronized (counter) {
					if (counter.currentNumEvents < counter.totalEvents) {
						/*
						 * we have to wait for all events to be created into the
						 * index before we quit the scan
						 */
						counter.wait(20000);
					}
				}

				// Progress is counted in source hits, not in migrated contexts. For example, a
				// page of 2000 hits adds 2000 even if some hits failed or a device hit produced
				// three contexts.
				int currentAmount = scrollResp.getHits().getHits().length;
				// The key is reset to 0L for each index in performMigration, so the null fallback
				// only matters if this method is called on its own.
				synchronized (migrationStatus) {
				Long totalDocumentsMigrated = (Long) (migrationStatus
						.get(TOTAL_DOCUMENTS_MIGRATED) == null ? Integer
						.valueOf(0) : migrationStatus
						.get(TOTAL_DOCUMENTS_MIGRATED));

				migrationStatus.put(TOTAL_DOCUMENTS_MIGRATED, currentAmount
						+ totalDocumentsMigrated);
				}

			} while (scrollResp.getHits().getHits().length != 0); // Zero hits
																	// mark the
																	// end of
																	// the scan
		} catch (Exception e) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN209W"), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a data from the event type, migrates it and returns it in a list
	 * 
	 * @param event the event type of the data object
	 * @param searchHit the search hit that represents an individual event of a
	 *            particular type.
	 * @param callback The callback that is sent with the event to be processed.
	 * 		  If null, no callback is sent in the event.
	 * @return a list of EventReportContext objects if successful, null if not
	 */
	protected List<EventReportContext> migrateSingleEvent(String event, SearchHit searchHit,
			AnalyticCallback callback) {
		// These are rejected with an exception rather than logged, unlike bad document content,
		// which only yields null.
		if (event == null || searchHit == null) {
			/*
			 * Check for null values prior to migration of data since the event
			 * is used to migrate the data and the search hit provides the data
			 * to be migrated.
			 */
			throw new IllegalArgumentException(
					"Event and data passed into migration must not be null");
		}

		String data = searchHit.getSourceAsString();
		String documentId = searchHit.getId();
		try {
			JSONObject dataObject = JSONObject.parse(data);

			if (event.equals("app_activities")) {
				return migrateAppActivity(dataObject, documentId, callback);
			} else if (event.equals("network_activities")) {
				return migrateNetworkActivity(dataObject, documentId, callback);
			} else if (event.equals("server_logs")) {
				return migrateServerLogs(dataObject, documentId, callback);
			} else if (event.equals("client_logs")) {
				return migrateClientLogs(dataObject, documentId, callback);
			} else if (event.equals("custom_charts")) {
				return migrateCustomChart(dataObject, documentId, callback);
			} else if (event.equals("custom_activities")) {
				return migrateCustomData(dataObject, documentId, callback);
			} else if (event.equals("notification_activities")) {
				return migrateNotificationActivity(dataObject, documentId, callback);
			} else if (event.equals("devices")) {
				return migrateDevice(dataObject, documentId, callback);
			} else if (event.equals("security_validations")) {
				return migrateSecurityValidation(dataObject, documentId, callback);
			} else {
				/*
				 * So, if the event type is not one of the known event types in the migration, we will not
				 * attempt to migrate the event.
				 */
				logger.warning(AnalyticsServiceResourceBundle.getString(
						"MSAN210W", event));
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN211W", data, event), e);
		} catch (Exception e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN212W", data, event), e);
		}
		// A null result means the hit was skipped. The scroll loop ignores it, but the hit is
		// still counted as migrated.
		return null;
	}

	/**
	 * Migrates the data object to the v7 app activity object.
	 * 
	 * @param data a data object that will be migrated to the v7 app activity object.
	 * @param documentId the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 app activity object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateAppActivity(JSONObject data,
			String documentId, AnalyticCallback callback) {
		EventReportContext context = AppActivityProcessor.processAppActivity(
				data, callback);
		context.setDocumentID(documentId);
		List<EventReportContext> results = new ArrayList<EventReportContext>();
		results.add(context);
		return results;
	}

	/**
	 * Migrates the data object to the v7 Network Activity object the
	 * inboundRequestURL is set in the migration.
	 * 
	 * @param data a data object that will be migrated to the v7 {@link ServerNetworkTransactions}
	 *        object.
	 * @param documentId the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 Network Activity object.
	 */
	protected List<EventReportContext> migrateNetworkActivity(JSONObject data,
			String documentId, AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		// Checks containsKey before casting. A present but non-object value would still throw
		// ClassCastException, which migrateSingleEvent logs as a generic failure.
		JSONObject ralsalorData = data.containsKey("ralsalor_data") ?
				(JSONObject) data.get("ralsalor_data") : null;

		if (ralsalorData == null) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}

		String deviceID = (String) ralsalorData.get("deviceId");
		Long timestamp = (Long) ralsalorData.get("timestamp");
		String adapterName = (String) ralsalorData.get("adapter");
		String procedureName = (String) ralsalorData.get("procedure");
		Long bytesReceived = (Long) ralsalorData.get("bytesReceived");
		String mfpAppName = (String) ralsalorData.get("gadgetName");
		String mfpAppVersion = (String) ralsalorData.get("gadgetVersion");
		String deviceModel = (String) ralsalorData.get("deviceModel");
		String deviceOS = (String) ralsalorData.get("environment");
		String deviceOSversion = (String) ralsalorData.get("deviceOs");
		String trackingID = (String) ralsalorData.get("trackingid");
		String inboundRequestURL = (String) ralsalorData.get("path");
		Long outboundTimestamp = (Long) ralsalorData.get("startTime"); //OutboundTimestamp = startTime
		Long inboundTimestamp = (Long) ralsalorData.get("endTime");//InboundTimestamp = endTime
		Long processingTime = (Long) ralsalorData.get("responseTime"); //ProcessingTime = responseTime

		// A missing timestamp is only logged. The transaction is still built, and getDate passes
		// null to setTimestamp.
		if (timestamp == null) {
			logger.log(Level.WARNING,
					AnalyticsServiceResourceBundle.getString(
							"MSAN214W", timestamp, "timestamp", data
									.toString()));
		}

		ServerNetworkTransactions serverTransaction = new ServerNetworkTransactions();
		String appID = (String) data.get("appID");
		serverTransaction.setAppID(appID == null || appID.isEmpty() ? "ralsalor" : appID);
		serverTransaction.setDeviceID(deviceID);
		try {
			serverTransaction.setTimestamp(getDate(timestamp));
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", timestamp, "timestamp", data
					.toString()), e);
		}
		serverTransaction.setAdapterName(adapterName);
		serverTransaction.setProcedureName(procedureName);
		try {
			serverTransaction.setBytesReceived(bytesReceived);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", bytesReceived, "bytesReceived", data
					.toString()), e);
		}
		serverTransaction.setMfpAppName(mfpAppName);
		serverTransaction.setMfpAppVersion(mfpAppVersion);
		serverTransaction.setDeviceModel(deviceModel);
		serverTransaction.setDeviceOS(deviceOS);
		serverTransaction.setDeviceOSversion(deviceOSversion);
		try {
			serverTransaction.setTrackingID(trackingID);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", trackingID, "trackingID", data
					.toString()), e);
		}
		serverTransaction.setInboundRequestURL(inboundRequestURL);
		try {
			serverTransaction.setServerProcessingTime(processingTime);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", processingTime, "processingTime", data
					.toString()), e);
		}
		// Sets bytesReceived again with the same value used earlier.
		try {
			serverTransaction.setBytesReceived(bytesReceived);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", bytesReceived, "bytesReceived", data
					.toString()), e);
		}
		try {
			serverTransaction.setOutboundTimestamp(getDate(outboundTimestamp));
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", outboundTimestamp, "outboundTimestamp", data
					.toString()), e);
		}
		try {
			serverTransaction.setInboundTimestamp(getDate(inboundTimestamp));
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", inboundTimestamp, "inboundTimestamp", data
					.toString()), e);
		}

		EventReportContext context = new EventReportContext(serverTransaction,
				callback);
		// The tracking ID is preferred as the document ID and the write is an upsert. Records that
		// share a tracking ID merge into one v7 document instead of duplicating.
		String docID = trackingID != null ? trackingID : documentId;
		context.setDocumentID(docID);
		context.setUpsert(true);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 Client Logs
	 * 
	 * @param data a data object that will be migrated to the v7 {@link MfpAppLogs} object.
	 * @param documentId the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 MfpAppLogs object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateClientLogs(JSONObject data,
			String documentId, AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		//Get the app id
		String appID = (String) data.get("appID");
		
		// A null or empty appID falls back to "ralsalor". The same rule applies in each migrate
		// method that reads an appID.
		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}

		JSONObject ralsalorData = (JSONObject) data
				.get("ralsalor_data");

		if (ralsalorData == null) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}

		Long timestamp = (Long) ralsalorData.get("timestamp");
		String mfpAppName = (String) ralsalorData.get("gadgetName");
		String mfpAppVersion = (String) ralsalorData.get("gadgetVersion");
		// Client logs read the stacktrace under the "$stacktrace" key, while server logs read it
		// from throwable under "stacktrace".
		String[] stacktrace = ProcessorUtilityV1.parseStacktrace(ralsalorData, "$stacktrace");
		String deviceID = (String) ralsalorData.get("deviceId");
		String deviceModel = (String) ralsalorData.get("deviceModel");
		String deviceOS = (String) ralsalorData.get("environment");
		String deviceOSversion = (String) ralsalorData.get("deviceOs");
		com.ibm.mobile.analytics.sdk.model.Level level = ProcessorUtilityV1.parseLogLevel(ralsalorData);
		String myPackage = (String) ralsalorData.get("package");
		String message = (String) ralsalorData.get("message");

		if (timestamp == null) {
			logger.log(Level.WARNING,
					AnalyticsServiceResourceBundle.getString(
							"MSAN214W", timestamp, "timestamp", data
									.toString()));
		}

		MfpAppLogs log = new MfpAppLogs();
		log.setAppID(appID);
		log.setMfpAppName(mfpAppName);
		log.setMfpAppVersion(mfpAppVersion);
		log.setStacktrace(stacktrace);
		log.setDeviceID(deviceID);
		log.setDeviceModel(deviceModel);
		log.setDeviceOS(deviceOS);
		log.setDeviceOSversion(deviceOSversion);
		log.setLevel(level);
		log.setPkg(myPackage);
		log.setMessage(message);
		// The timestamp is set only when present, so a missing one leaves the model's default in
		// place rather than passing null.
		if (timestamp != null) {
			try {
				log.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data
								.toString()), e);
			}
		}

		EventReportContext context = new EventReportContext(log, callback);
		context.setDocumentID(documentId);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 Server Logs
	 * 
	 * @param data a data object that will be migrated to the v7 {@link ServerLogs} object.
	 * @param documentId  the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 Server Logs object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateServerLogs(JSONObject data, String documentId,
			AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		//Get the app id
		String appID = (String) data.get("appID");

		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}

		JSONObject ralsalorData = (JSONObject) data.get("ralsalor_data");
		if (ralsalorData == null) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}

		Long timestamp = (Long) ralsalorData.get("timestamp");

		if (timestamp == null) {
			logger.log(Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN214W",
							timestamp, "timestamp", data.toString()));
		}
		String methodName = null;
		com.ibm.mobile.analytics.sdk.model.Level level = null;
		String loggerName = null;
		Long threadId = null;
		String message = null;
		String sourceClass = null;
		String[] stacktrace = null;
		String stacktraceMessage = null;

		// Each log field stays null when the nested "log" object is missing. The event is still
		// produced with only appID and timestamp.
		JSONObject log = (JSONObject) ralsalorData.get("log");
		if (log != null) {
			methodName = (String) log.get("sourceMethodName");
			loggerName = (String) log.get("loggerName");
			message = (String) log.get("message");
			sourceClass = (String) log.get("sourceClass");
			threadId = (Long) log.get("threadId");
			level = ProcessorUtilityV1.parseLogLevel(log);
			/*
			 * Parse the stacktrace from this throwable
			 */
			JSONObject throwable = (JSONObject) log
					.get("throwable");
			if (throwable != null) {
				stacktrace = ProcessorUtilityV1.parseStacktrace(throwable, "stacktrace");
				stacktraceMessage = (String) throwable.get("message");
			}

		}
		JSONObject serverContext = (JSONObject) ralsalorData.get("serverContext");
		String ipAddress = null;
		if (serverContext != null) {
			ipAddress = (String) serverContext.get("ip");
		}

		ServerLogs newLog = new ServerLogs();
		newLog.setAppID(appID);
		newLog.setSourceMethodName(methodName);
		newLog.setLevel(level);
		newLog.setLoggerName(loggerName);
		newLog.setMessage(message);
		newLog.setSourceClass(sourceClass);
		newLog.setStacktrace(stacktrace);
		newLog.setStacktraceMessage(stacktraceMessage);
		try {
			newLog.setThreadID(threadId);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString(
					"MSAN214W", threadId, "threadID", data.toString()), e);
		}
		if (timestamp != null) {
			try {
				newLog.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data.toString()), e);
			}
		}
		try {
			newLog.setServerIpAddress(ipAddress);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W", ipAddress, "serverIpAddress", data.toString()), e);
		}

		EventReportContext context = new EventReportContext(newLog, callback);
		context.setDocumentID(documentId);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 Notification Activity
	 * 
	 * @param data a data object that will be migrated to the v7 
	 * 	{@link ServerPushNotifications} object.
	 * @param documentId the ID  of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 Notification Activity object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateNotificationActivity(JSONObject data,
			String documentId, AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		String appID = (String) data.get("appID");
		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}
		JSONObject ralsalorData = (JSONObject) data.get("ralsalor_data");
		if (ralsalorData == null) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}

		Long timestamp = (Long) ralsalorData.get("timestamp");
		if (timestamp == null) {
			logger.log(Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN214W",
							timestamp, "timestamp", data.toString()));
		}
		JSONObject serverContext = (JSONObject) ralsalorData.get("serverContext");
		String ipAddress = null;
		if (serverContext != null) {
			ipAddress = (String) serverContext.get("ip");
		}

		ServerPushNotifications notification = new ServerPushNotifications();
		notification.setAppID(appID);
		notification.setMfpAppName((String) ralsalorData.get("gadgetName"));
		notification.setMfpAppVersion((String) ralsalorData.get("gadgetVersion"));
		notification.setDestNumber((String) ralsalorData.get("destNumber"));
		notification.setSenderID((String) ralsalorData.get("senderId"));
		notification.setEventSource((String) ralsalorData.get("eventSource"));
		notification.setSubscriptionProperties((String) ralsalorData.get("subscriptionProperties"));
		notification.setMediator((String) ralsalorData.get("mediator"));
		try {
			notification.setServerIpAddress(ipAddress);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W", ipAddress, "serverIpAddress", data
							.toString()), e);
		}

		if (timestamp != null) {
			try {
				notification.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data
								.toString()), e);
			}
		}

		try {
			// The value is read again for the log message, so a non-Long messageCount throws
			// ClassCastException before reaching the setter.
			notification.setMessageCount((Long) ralsalorData.get("messageCount"));
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W",
							(Long) ralsalorData.get("messageCount"),
							"messageCount", data.toString()), e);
		}

		EventReportContext context = new EventReportContext(notification, callback);
		context.setDocumentID(documentId);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 custom data
	 * 
	 * @param data a data object that will be migrated to the v7 
	 * 			{@link CustomData} object.
	 * @param documentId the ID  of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 custom data object.
	 * @throws AnalyticArgumentException if any of the v7 object's values are not valid
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateCustomData(JSONObject data,
			String documentId, AnalyticCallback callback) throws AnalyticArgumentException {
		List<EventReportContext> events = new ArrayList<>();
		String appID = (String) data.get("appID");
		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}
		JSONObject ralsalorData = (JSONObject) data
				.get("ralsalor_data");
		if (ralsalorData == null) {
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}
		String deviceID = (String) ralsalorData.get("deviceId");
		String deviceModel = (String) ralsalorData.get("deviceModel");
		String deviceOS = (String) ralsalorData.get("environment");
		String deviceOSversion = (String) ralsalorData.get("deviceOs");
		String appName = (String) ralsalorData.get("gadgetName");
		String appVersion = (String) ralsalorData.get("gadgetVersion");
		Long timestamp = (Long) ralsalorData.get("timestamp");

		CustomData customData = new CustomData();
		customData.setAppID(appID);
		customData.setDeviceID(deviceID);
		customData.setDeviceModel(deviceModel);
		customData.setDeviceOS(deviceOS);
		customData.setDeviceOSversion(deviceOSversion);
		customData.setMfpAppName(appName);
		customData.setMfpAppVersion(appVersion);
		if (timestamp != null) {
			try {
				customData.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data
								.toString()), e);
			}
		}
		/*
		 * Add all the custom data (those that are not listed above)
		 */
		for (Object key : ralsalorData.keySet()) {
			String keyString = (String) key;
			if (!CustomData.isDefaultKey(keyString)) {
				customData.addCustomData(keyString, ralsalorData.get(keyString));
			}
		}

		EventReportContext context = new EventReportContext(customData, callback);
		context.setDocumentID(documentId);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 custom chart
	 * 
	 * @param data a data object that will be migrated to the v7 {@link CustomCharts} object.
	 * @param documentId the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 custom chart object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateCustomChart(JSONObject data, String documentId,
			AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		String appID = (String) data.get("appID");
		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}

		// Custom charts read their fields from the top-level document, with no ralsalor_data
		// wrapper.
		JSONArray tableColumns = (JSONArray) data.get("tableColumns");
		JSONArray filters = (JSONArray) data.get("filters");

		String customChartType = (String) data.get("customChartType");
		JSONObject chartProperties = (JSONObject) data.get("chartProperties");
		String customEventType = (String) data.get("customEventType");
		// The event type is converted first because convertTerm below takes the converted type
		// together with the term.
		customEventType = CustomChartsMigrationHelperV7.convertEventType(customEventType);
		String customYAxis = (String) data.get("customYAxis");
		String customXAxis = (String) data.get("customXAxis");
		Long timestamp = (Long) data.get("timestamp");
		String title = (String) data.get("title");
		String flowDestination = (String) data.get("dest");
		String flowSource = (String) data.get("source");
		String term = (String) data.get("term");
		JSONArray metrics = (JSONArray) data.get("metrics");

		CustomCharts customChart = new CustomCharts();
		customChart.setAppID(appID);
		customChart.setChartProperties(CustomChartsMigrationHelperV7.convertChartProperties(chartProperties));
		customChart.setCustomEventType(customEventType);
		customChart.setCustomXAxis(customXAxis);
		customChart.setCustomYAxis(customYAxis);
		customChart.setTitle(title);
		customChart.setFlowDestination(CustomChartsMigrationHelperV7.convertTerm(flowDestination));
		customChart.setFlowSource(CustomChartsMigrationHelperV7.convertTerm(flowSource));
		customChart.setTerm(CustomChartsMigrationHelperV7.convertTerm(customEventType, term));
		customChart.setFilters(CustomChartsMigrationHelperV7.convertFilters(filters));
		customChart.setMetrics(CustomChartsMigrationHelperV7.convertMetrics(metrics));
		customChart.setTableColumns(CustomChartsMigrationHelperV7.convertTableColumns(tableColumns));
		try {
			customChart.setCustomChartType(CustomCharts.CustomChartType.fromString(customChartType));
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W", customChartType, "customChartType", data
							.toString()), e);
		}
		if (timestamp != null) {
			try {
				customChart.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data
								.toString()), e);
			}
		}

		EventReportContext context = new EventReportContext(customChart, callback);
		context.setDocumentID(documentId);
		events.add(context);
		return events;
	}

	/**
	 * Migrates the data object to the v7 devices, one per app version
	 * 
	 * @param data a data object that will be migrated to the v7 {@link Devices} objects.
	 * @param documentId the ID of the old object
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 device objects.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateDevice(JSONObject data, String documentId,
			AnalyticCallback callback) {
		List<EventReportContext> events = new ArrayList<>();
		String appID = (String) data.get("appID");
		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}

		String deviceID = (String) data.get("deviceId");
		String deviceModel = (String) data.get("deviceModel");
		String deviceOS = (String) data.get("environment");
		String deviceOSversion = (String) data.get("deviceOs");

		JSONObject gadgets = (JSONObject) data.get("gadgets");
		JSONObject versions = (JSONObject) data.get("versions");
		// Without both versions and gadgets, an empty list is returned rather than null, so
		// nothing is reported for the hit.
		if ((versions != null) && (gadgets != null)) {
			for (Object versionObj : versions.keySet()) {
				String key = (String) versionObj;

				String mfpAppName = null;
				String mfpAppVersion = "";
				Long firstAccess = null;

				JSONObject versionAccesses = (JSONObject) versions.get(key);
				if (versionAccesses != null) {
						firstAccess = (Long) versionAccesses.get("firstAccess");
				}

				// A version key is an app name and version parts joined by underscores. For
				// example, "myapp_1_2_0" gives the name part "myapp" and the version "1.2.0".
				String[] versionParts = key.split("_");
				for (Object gadgetObj : gadgets.keySet()) {
					String appName = (String) gadgetObj;
					// The first part is matched against each gadget name in lower case. If several
					// match, the last one wins; if none match, the app name stays null.
					if (versionParts[0].equals(appName.toLowerCase())) {
						mfpAppName = appName;
					}
				}

				for (int i = 1; i < versionParts.length; i++) {
					mfpAppVersion += versionParts[i];
					if (i != versionParts.length - 1) {
						mfpAppVersion += ".";
					}
				}

				Devices device = new Devices();
				device.setAppID(appID);
				device.setDeviceID(deviceID);
				device.setDeviceModel(deviceModel);
				device.setDeviceOS(deviceOS);
				device.setDeviceOSversion(deviceOSversion);
				device.setMfpAppName(mfpAppName);
				// A key with no underscore gives an empty version, which is stored as null.
				mfpAppVersion = mfpAppVersion.equals("") ? null : mfpAppVersion;
				device.setMfpAppVersion(mfpAppVersion);
				if (firstAccess != null) {
					try {
						device.setFirstAccessTimestamp(getDate(firstAccess));
					} catch (AnalyticArgumentException e) {
						logger.log(Level.WARNING, AnalyticsServiceResourceBundle
								.getString("MSAN214W", firstAccess,
										"firstAccessTimestamp", data.toString()), e);
					}
				}

				EventReportContext context = new EventReportContext(device, callback);
				// The document ID is built from device, app and version, so re-running the
				// migration overwrites the same device documents. For example, "d1_MyApp_1.2.0",
				// or "d1_null_null" when the name and version are absent.
				context.setDocumentID(device.getDeviceID() + "_" + device.getMfpAppName() + "_"
						+ device.getMfpAppVersion());
				events.add(context);
			}
		}
		return events;
	}

	/**
	 * Migrates the data object to the v7 security validation
	 * 
	 * @param data a data object that will be migrated to the v7 {@link ServerNetworkTransactions}
	 * 		object.
	 * @param documentId the ID of the old object 
	 * @param callback The callback that will be sent with the event to be processed. If null, then
	 *        no callback is sent.
	 * @return the migrated v7 security validation object.
	 */
	@SuppressWarnings("unchecked")
	protected List<EventReportContext> migrateSecurityValidation(JSONObject data, String documentId,
			AnalyticCallback callback) {

		List<EventReportContext> events = new ArrayList<>();

		String appID = (String) data.get("appID");

		if (appID == null || appID.isEmpty()) {
			/*
			 * Fall back to the default app ID
			 */
			appID = "ralsalor";
		}

		JSONObject ralsalorData = (JSONObject) data.get("ralsalor_data");

		if (ralsalorData == null) {
			//there is no ralsalor data
			logger.log(
					Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN213W",
							data.toString()));
			return null;
		}

		Long timestamp = (Long) ralsalorData.get("timestamp");
		String trackingID = (String) ralsalorData.get("globalTrackingId");
		String clientID = (String) ralsalorData.get("clientId");
		String resourceUrl = (String) ralsalorData.get("resourceUrl");
		Boolean success = (Boolean) ralsalorData.get("success");

		String validationCodeString = (String) ralsalorData.get("validationCode");
		ServerNetworkTransactions.SecurityValidationCode validationCode = null;
		if (validationCodeString != null) {
			try {
				// valueOf needs an exact, case-sensitive constant name. An unknown code is logged
				// and leaves validationCode null.
				validationCode = ServerNetworkTransactions.SecurityValidationCode.valueOf(validationCodeString);
			} catch (java.lang.IllegalArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", validationCodeString, "validationCode", data
								.toString()), e);
			}
		}

		String realmName = (String) ralsalorData.get("realmName");
		String loginModule = (String) ralsalorData.get("loginModule");
		String loginModuleName = (String) ralsalorData.get("loginModuleName");
		String authenticator = (String) ralsalorData.get("authenticator");
		String deviceID = (String) ralsalorData.get("deviceId");
		String deviceModel = (String) ralsalorData.get("deviceModel");
		String deviceOS = (String) ralsalorData.get("environment");
		String deviceOSversion = (String) ralsalorData.get("deviceOs");
		String appName = (String) ralsalorData.get("gadgetName");
		String appVersion = (String) ralsalorData.get("gadgetVersion");
		String sessionID = (String) ralsalorData.get("sessionId");
		JSONObject serverContext = (JSONObject) ralsalorData.get("serverContext");
		String ipAddress = null;
		// The server context is optional; without it no IP address is set.
		if (serverContext != null) {
			ipAddress = (String) serverContext.get("ip");
		}

		if (timestamp == null) {
			logger.log(Level.WARNING,
					AnalyticsServiceResourceBundle.getString("MSAN214W",
							timestamp, "timestamp", data.toString()));
		}

		ServerNetworkTransactions validation = new ServerNetworkTransactions();
		validation.setAppID(appID);
		if (timestamp != null) {
			try {
				validation.setTimestamp(getDate(timestamp));
			} catch (AnalyticArgumentException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle
						.getString("MSAN214W", timestamp, "timestamp", data
								.toString()), e);
			}
		}
		try {
			validation.setTrackingID(trackingID);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W", trackingID, "trackingID", data
							.toString()), e);
		}
		validation.setClientID(clientID);
		validation.setInboundRequestURL(resourceUrl);
		validation.setAuthSuccess(success);
		validation.setValidationCode(validationCode);
		validation.setRealmName(realmName);
		validation.setLoginModule(loginModule);
		validation.setLoginModuleName(loginModuleName);
		validation.setAuthenticator(authenticator);
		validation.setDeviceID(deviceID);
		validation.setDeviceModel(deviceModel);
		validation.setDeviceOS(deviceOS);
		validation.setDeviceOSversion(deviceOSversion);
		validation.setMfpAppName(appName);
		validation.setMfpAppVersion(appVersion);
		validation.setSessionID(sessionID);
		try {
			validation.setServerIpAddress(ipAddress);
		} catch (AnalyticArgumentException e) {
			logger.log(Level.WARNING, AnalyticsServiceResourceBundle
					.getString("MSAN214W", ipAddress, "serverIpAddress", data.toString()), e);
		}

		//build the event from the EventReportContext, then add it to the events list
		EventReportContext context = new EventReportContext(validation, callback);
		// Like network activities, the tracking ID becomes the document ID and the write is an
		// upsert. A validation and a network transaction with the same tracking ID merge into one
		// document.
		String docID = trackingID != null ? trackingID : documentId;
		context.setDocumentID(docID);
		context.setUpsert(true);
		events.add(context);
		return events;
	}

	/**
	 * Each context in a batch gets its own callback, and all of them feed the same counter.
	 */
	private AnalyticCallback createCallback(EventCounter eventCounter) {
		AnalyticCallback callback = new AnalyticCallback() {
			@Override
			public void handleSuccess(JSONArtifact event) {
				eventCounter.reportEventCompleted();
			}

			@Override
			public void handleError(JSONArtifact event, Exception e) {
				// Errors count as completed, the same as successes, so one failed write cannot
				// hold up the batch.
				eventCounter.reportEventCompleted();
			}

			@Override
			public void handleIgnored(JSONArtifact event) {
				// Ignored events never reach the completion count.
				eventCounter.reportEventDropped();
			}
		};
		return callback;
	}

	
	/**
	 * Returns a new date object if timestamp != null, otherwise null.
	 * @param timestamp the timestamp to set the date to
	 * @return a new date object set to timestamp, or null.
	 */
	private Date getDate(Long timestamp) {
		// A null timestamp gives a null date instead of throwing. Otherwise the value is taken as
		// epoch milliseconds.
		Date date = null;
		if (timestamp != null) {
			date = new Date(timestamp);
		}
		return date;
	}
}
