package com.ibm.mobile.analytics.server.servlet;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.Devices;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.processors.v1.AppActivityProcessor;
import com.ibm.mobile.analytics.server.processors.v1.BulkDataParameters;
import com.ibm.mobile.analytics.server.processors.v1.ClientLogsProcessor;
import com.ibm.mobile.analytics.server.processors.v1.DataProcessor;
import com.ibm.mobile.analytics.server.processors.v1.DeviceProcessor;
import com.ibm.mobile.analytics.server.processors.v1.NotificationActivityProcessor;
import com.ibm.mobile.analytics.server.processors.v1.SecurityValidationProcessor;
import com.ibm.mobile.analytics.server.processors.v1.ServerLogsProcessor;
import com.ibm.mobile.analytics.server.processors.v2.DevicesProcessor;
import com.ibm.mobile.analytics.server.processors.v2.ServerNetworkTransactionsProcessor;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/")
public class DataReceiver {
	
	private static final Logger logger = Logger.getLogger(DataReceiver.class.getName());
	private static final String DEFAULT_APPID = "ralsalor";
	private ArrayList<DataProcessor> processors = new ArrayList<DataProcessor>();

	@Context
	HttpServletRequest servletRequest;
	
	/**
	 * Each callback wakes one thread waiting on the owning DataReceiver's monitor, whatever the
	 * outcome: error, ignored or success.
	 */
	protected class DataReceiverAnalyticCallback implements AnalyticCallback {

		public DataReceiverAnalyticCallback() {
		}
		
		@Override
		public void handleError(JSONArtifact arg0, Exception arg1) {
			logger.fine("Data Receiver error: " + arg1.getMessage());
			synchronized (DataReceiver.this) { DataReceiver.this.notify(); }
		}

		@Override
		public void handleIgnored(JSONArtifact arg0) {
			synchronized (DataReceiver.this) { DataReceiver.this.notify(); }
		}

		@Override
		public void handleSuccess(JSONArtifact arg0) {
			logger.fine("Data Receiver success: " + arg0);
			synchronized (DataReceiver.this) { DataReceiver.this.notify(); }
		}
		
	}

	// ////////////////////////////////////////////////
	// /////// DataReceiver Endpoint methods /////////
	// ////////////////////////////////////////////////

	public DataReceiver() {
		// Every processor whose shouldProcessData accepts a type gets that record, in the order
		// listed here.
		processors.add(new AppActivityProcessor());
		processors.add(new DeviceProcessor());
		processors.add(new ClientLogsProcessor());
		processors.add(new SecurityValidationProcessor());
		processors.add(new ServerLogsProcessor());
		processors.add(new NotificationActivityProcessor());
	}

	/**
	 * Reports analytics event(s) to default Index
	 * 
	 * Need to pass in a list of event(s). Each event is a JSON object, of which
	 * there are two forms
	 * 
	 * - form one is for reporting one specific event type per JSON object,
	 * there is only one required field:
	 * 
	 * {"_type": "abc"}
	 * 
	 * * type: event type id - available types can be obtained from
	 * /common/apps/{appId}/eventTypes,
	 * 
	 * each eventType has different set of fields that can be defined for each
	 * event i.e. {"_type": "xyz", "fieldA": "valueA", "fieldB": "valueB" }
	 * 
	 * the fields for an eventType can be obtained from it's definition
	 * /common/apps/{appId}/eventTypeDefinition/{eventType} - form two is for
	 * reporting client logs data that might be recorded as more than one
	 * EventType, it is not valid to use form one for ClientLogData
	 * 
	 * {"ralsalor_data":{...}, "client_logs": [ {}, {} ] }
	 * 
	 * * ralsalor_data: data common to all the event(s) reported in
	 * client_logs, * client_logs: client logs data
	 * 
	 * the fields for this event can be obtained from
	 * /common/apps/{appId}/eventTypeDefinition/ClientLogData
	 * 
	 * @param queryBody
	 *            A list of events to report
	 */
	@POST
	public Response processDataLegacy(String queryBody, @QueryParam("tenant") String tenant) {
		logger.entering(DataReceiver.class.getName(),"processDataLegacy");
		logger.exiting(DataReceiver.class.getName(),"processDataLegacy");
		// Legacy entry point: the request is handled as if the appId were DEFAULT_APPID.
		return processData( queryBody, DEFAULT_APPID, tenant );
	}
	
	/**
	 * Reports analytics event(s)
	 * 
	 * Need to pass in a list of event(s). Each event is a JSON object, of which
	 * there are two forms
	 * 
	 * - form one is for reporting one specific event type per JSON object,
	 * there is only one required field:
	 * 
	 * {"_type": "abc"}
	 * 
	 * * type: event type id - available types can be obtained from
	 * /common/apps/{appId}/eventTypes,
	 * 
	 * each eventType has different set of fields that can be defined for each
	 * event i.e. {"_type": "xyz", "fieldA": "valueA", "fieldB": "valueB" }
	 * 
	 * the fields for an eventType can be obtained from it's definition
	 * /common/apps/{appId}/eventTypeDefinition/{eventType} - form two is for
	 * reporting client logs data that might be recorded as more than one
	 * EventType, it is not valid to use form one for ClientLogData
	 * 
	 * {"ralsalor_data":{...}, "client_logs": [ {}, {} ] }
	 * 
	 * * ralsalor_data: data common to all the event(s) reported in
	 * client_logs, * client_logs: client logs data
	 * 
	 * the fields for this event can be obtained from
	 * /common/apps/{appId}/eventTypeDefinition/ClientLogData
	 * 
	 * @param data
	 *            A list of events to report
	 * @param appId
	 *            The Index used to filter events. The appid identifier is used if
	 *            running on Bluemix, it is not used with an on-premise server
	 * @return HTTP status
	 */
	@POST
	@Path("/{appId}")
	public Response processData(String data,
			@PathParam("appId") String appId, @QueryParam("tenant") String tenant ) {
		logger.entering(DataReceiver.class.getName(),"processData");
		
		
		// The tenant is resolved through ESUtility before use, and the resolved value is passed to
		// both the v1 and v2 paths.
		tenant = ESUtility.getTenant(tenant);
		
		String versionHeader = servletRequest.getHeader("x-mfp-analytics-version");
		
		// Only a header value of exactly "2" switches to the v2 JSON list format. A missing header
		// or any other value uses the line-based v1 format.
		if( versionHeader != null && versionHeader.equals("2") )
		{
			// The body is turned back into bytes with the platform default charset and then parsed
			// by the v2 reader.
			InputStream stream = new ByteArrayInputStream(data.getBytes());
			EventReportListProvider provider = new EventReportListProvider(servletRequest);
			List<EventReport> eventsToReport = provider.readFrom( null, null, null, null, null, stream );
			
			DataReceiverV2 receiver = new DataReceiverV2();
			return receiver.report(tenant, eventsToReport);
			
		}
		
		Map<String, EventReportContext> eventsMap = new HashMap<String, EventReportContext>();
		
		// The v1 body is read as pairs of lines, with parsing handled in BulkDataParameters. A
		// trailing odd line never starts a pair and is ignored. For example, 5 lines give pairs at
		// indexes 0 and 2, and line 4 is dropped.
		String[] objects = data.split("\n"); 
		for(int i=0; i < objects.length-1; i+=2) {
			BulkDataParameters params = null;
			try {
				params = new BulkDataParameters(objects, i, tenant, appId);
			} catch (IOException e) {
				// The pair is not parseable, so it is logged with both lines joined and skipped.
				// The rest of the batch is still processed.
				String invalid = objects[i] + objects[i + 1];
		
				logger.log(
						Level.SEVERE,
						AnalyticsServiceResourceBundle
								.getString(
										"MSAN227E", invalid), e);
				continue;
			}
			
			for(DataProcessor processor: processors){
				if(processor.shouldProcessData(params.getType()))
				{
					List<EventReportContext> eventList = processor.processData(tenant, params, new DataReceiverAnalyticCallback());
					for (EventReportContext eventContext : eventList) {
						// Devices and network transaction contexts are merged into eventsMap
						// instead of being reported at once, so several records for the same
						// document are written as one.
						if (eventContext.getOriginalEvent() instanceof Devices) {
							DevicesProcessor.processDevicesContextWithMap(eventContext, eventsMap);
						} else if (eventContext.getOriginalEvent() instanceof ServerNetworkTransactions) {
							DevicesProcessor.processDevicesContextWithMap(eventContext, eventsMap);
							ServerNetworkTransactionsProcessor.processNetworkContextWithMap(eventContext, eventsMap);
						} else {
							try {
								// Events that are not merged are reported one by one. An invalid
								// event is logged and does not stop the batch.
								AnalyticsSDKSingleton.getInstance(null).reportEvent(eventContext);
							} catch (InvalidEventException e) {
								logger.log(Level.WARNING,
										AnalyticsServiceResourceBundle
												.getString("MSAN221W"),
										e);
							}
						}
					}
				}
			}
		}
		// Reports the merged contexts once every pair has been processed.
		Iterator<Map.Entry<String, EventReportContext>> it = eventsMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, EventReportContext> entry = it.next();
			EventReportContext context = entry.getValue();
			if (context.getOriginalEvent() instanceof ServerNetworkTransactions) {
			  ServerNetworkTransactions networkTransaction = (ServerNetworkTransactions) context.getOriginalEvent();
			  // Network transactions are written as an upsert: the script fills fields on the
			  // stored document, and the update parameter "doc" carries this batch's values.
			  context.setUpsertScript(generateServerNetworkTransactionsUpsertScript(networkTransaction));
              context.addUpdateParam("doc", networkTransaction.toJSONObject());
			}
	        try {
				AnalyticsSDKSingleton.getInstance(null).reportEvent(context);
			} catch (InvalidEventException e) {
				// Failures at this stage are logged at FINE, while the per-event path above logs
				// them at WARNING.
				logger.log(Level.FINE,
						AnalyticsServiceResourceBundle
								.getString("MSAN221W"),
						e);
			}
		}
		logger.exiting(DataReceiver.class.getName(),"processData");
		// Returns 201 even when pairs were skipped or events were rejected.
		return Response.status(Response.Status.CREATED).entity("{}").build();
	}

	
	/**
	 * Builds an update script that fills only fields that are missing or null in the stored
	 * document, so whichever half of a transaction arrives first is not overwritten. It then sets
	 * roundTripTime to inbound minus outbound once both timestamps are present. For example, 1500
	 * - 1200 = 300.
	 */
	public static String generateServerNetworkTransactionsUpsertScript(ServerNetworkTransactions transaction) {
		String ctxPrefix = "ctx._source.";
		String paramPrefix = "doc.";
		String inboundTimeKey = "inboundTimestamp";
		String outboundTimeKey = "outboundTimestamp";
		String roundTripKey = "roundTripTime";
		String resourceURLKey = "resourceURL";
		String inboundRequestURLKey = "inboundRequestURL";
		StringBuffer buffer = new StringBuffer();
		JSONObject jsonObject = transaction.toJSONObject();
		for (Object keyObject : jsonObject.keySet()) {
			String key = (String) keyObject;
			// Field names are put into the script unescaped, so every key of toJSONObject must be
			// usable as a script identifier.
			buffer.append("if (!" + ctxPrefix + "containsKey(\"" + key + "\") || (" + ctxPrefix + key +" == null)) { " + ctxPrefix + key + " = " + paramPrefix + key + " } ;");
		}
		buffer.append("if (ctx._source.containsKey(\"" + inboundTimeKey + "\") && " +
                "ctx._source." + inboundTimeKey + " != null && " +
                "ctx._source.containsKey(\"" + outboundTimeKey + "\") && " +
				"ctx._source." + outboundTimeKey + " != null) { " + 
                "ctx._source." + roundTripKey + " = " +
				"(ctx._source." + inboundTimeKey + " - ctx._source." + outboundTimeKey + ") };");
		// If the resourceURL does not start with http and the stored inboundRequestURL ends with it,
		// the inboundRequestURL becomes the resourceURL
		buffer.append("docValue = (!" + ctxPrefix + "containsKey(\"" + resourceURLKey + "\")) ? null : " + ctxPrefix + resourceURLKey + ";" +
				      "paramValue = (!" + paramPrefix + "containsKey(\"" + resourceURLKey + "\")) ? null : " + paramPrefix + resourceURLKey + ";" +
				      "docIBURLValue = (!" + ctxPrefix + "containsKey(\"" + inboundRequestURLKey + "\")) ? null : " + ctxPrefix + inboundRequestURLKey + ";" +
					  "paramIBURLValue = (!" + paramPrefix + "containsKey(\"" + inboundRequestURLKey + "\")) ? null : " + paramPrefix + inboundRequestURLKey + ";" +
				      "if (docValue == null) { docValue = paramValue };" +
				      "if (docValue == null) { docValue = paramIBURLValue };" + // in case the accompanying inboundRequestURL has come in first
				      "if (docValue == null) { docValue = docIBURLValue };" +
				      "if (docValue != null && !docValue.startsWith(\"http\") && (docIBURLValue != null && docIBURLValue.endsWith(docValue))) { "
				      + ctxPrefix + resourceURLKey + " = docIBURLValue }");
		return buffer.toString();
	}
}
