package com.ibm.mobile.analytics.server.servlet;

import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.server.AnalyticsSDKSingleton;
import com.ibm.mobile.analytics.server.processors.v2.DataProcessor;
import com.ibm.mobile.analytics.server.processors.v2.DefaultProcessor;
import com.ibm.mobile.analytics.server.processors.v2.DevicesProcessor;
import com.ibm.mobile.analytics.server.processors.v2.MobileUsersProcessor;
import com.ibm.mobile.analytics.server.processors.v2.ServerNetworkTransactionsProcessor;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Consumes(value = { "application/json" })
@Api( value = "DataReceiverV2", description = "Endpoint for Capella (v7.1) and beyond - path: /analytics-service/v2", basePath = "/analytics-service/v2" )
public class DataReceiverV2 {

	private static final Logger logger = Logger.getLogger(DataReceiverV2.class.getName());
	private static final String DEFAULT_APPID = "ralsalor";
	private ArrayList<DataProcessor> processors = new ArrayList<DataProcessor>();


	// ////////////////////////////////////////////////
	// /////// DataReceiver Endpoint methods /////////
	// ////////////////////////////////////////////////

	public DataReceiverV2() {
		// Every processor gets each event whose simple class name it accepts. flush is then called
		// on all of them, in this order.
		processors.add(new DefaultProcessor());
		processors.add(new DevicesProcessor());
		processors.add(new MobileUsersProcessor());
		processors.add(new ServerNetworkTransactionsProcessor());
	}

	/**
	 * Reports analytics event(s) to default appId
	 * 
	 * Need to pass in a list of event(s). Each event is a JSON object, of which there are two forms.
	 * 
	 * The first form is for reporting one specific event type per JSON object:
	 * 
	 * {
	 * 	    "_type": "",
	 * 	    "timestamp": 0
	 * }
	 * 
	 * Required fields are:
	 * _type: EventType to report - available types obtainable from /common/apps/{appId}/eventTypes,
	 * timestamp: timestamp of when event took place
	 * 
	 * In addition to the required fields, each event can have fields specific to that EventType.
	 * Fields for an EventType (it's definition) can be obtained from /common/apps/{appId}/eventTypeDefinition/{eventType}
	 * 
	 * The second form is for reporting client logs data that might be recorded as more than one EventType:
	 * 
	 * {
	 * 			"ralsalor_data":{},
	 * 			"client_logs": [ {} ]
	 * }
	 * 
	 * Required fields are:
	 * ralsalor_data: data common to all the event(s) reported in client_logs,
	 * client_logs: client logs data
	 * 
	 * The fields for this event can be obtained from /common/apps/{appId}/eventTypeDefinition/ClientLogData
	 * 
	 * 
	 * An example query body:
	 * 
	 * [
	 * 	{"_type" : "CustomData", "timestamp" : 1439164800009, "customDataMap": { "key1": "value1", "key2": "value2" } },
	 * 	{"_type" : "ServerLogs", "timestamp" : 1439164800009, "level" : "ERROR", "message" : "Some message"},
	 * 	{"_type" : "MfpAppLogs", "timestamp" : 1439164800009, "mfpAppName" : "My App"},
	 * 	{"_type" : "ServerNetworkTransactions", "timestamp" : 1439164800009, "bytesSent": 3234},
	 * 	{
	 * 			"ralsalor_data":{"timestamp":1436390535439,"appName":"mfpApp"},
	 * 			"client_logs": [
	 * 					{
	 * 						"timestamp": "08-07-2015 21:21:12:060",
	 * 						"level": "DEBUG",
	 * 						"metadata": {
	 * 								"$line": 47,
	 * 								"$method": "+[WLAFHTTPClientWrapper requestWithURL:]",
	 * 								"rating": 4,
	 * 								"locationName": "Casper Park"
	 * 						}
	 * 					}
	 * 			]
	 * 	}
	 * ]
	 * 
	 * @param events A list of events to report
	 * @return 201 CREATED. 
	 */
	@POST
	@Consumes(value = { MediaType.APPLICATION_JSON })
	@ApiOperation( value = "Reports analytics event(s) to default appId",
                   notes = "Need to pass in a list of event(s). Each event is a JSON object, of which there are two forms.\n\n" +
					       "The first form is for reporting one specific event type per JSON object:\n\n" +
                           "{\n\t    \"_type\": \"\",\n\t    \"timestamp\": 0\n}\n\n" +
					       "Required fields are:\n" + 
						   "_type: EventType to report - available types obtainable from /common/apps/{appId}/eventTypes,\n" + 
						   "timestamp: timestamp of when event took place\n\n" + 
						   "In addition to the required fields, each event can have fields specific to that EventType.\n" +
					       "Fields for an EventType (it's definition) can be obtained from /common/apps/{appId}/eventTypeDefinition/{eventType}\n\n" +
						   "The second form is for reporting client logs data that might be recorded as more than one EventType:\n\n" +
						   "{\n\t\t\t\"ralsalor_data\":{},\n\t\t\t\"client_logs\": [ {} ]\n}\n\n" + 
						   "Required fields are:\n" + 
						   "ralsalor_data: data common to all the event(s) reported in client_logs,\n" +
						   "client_logs: client logs data\n\n" + 
						   "The fields for this event can be obtained from /common/apps/{appId}/eventTypeDefinition/ClientLogData\n\n\n" +
						   "An example query body:\n\n" +
						   "[\n\t{\"_type\" : \"CustomData\", \"timestamp\" : 1439164800009, \"customDataMap\": { \"key1\": \"value1\", \"key2\": \"value2\" } },\n" +
						   "\t{\"_type\" : \"ServerLogs\", \"timestamp\" : 1439164800009, \"level\" : \"ERROR\", \"message\" : \"Some message\"},\n" + 
						   "\t{\"_type\" : \"MfpAppLogs\", \"timestamp\" : 1439164800009, \"mfpAppName\" : \"My App\"},\n" + 
						   "\t{\"_type\" : \"ServerNetworkTransactions\", \"timestamp\" : 1439164800009, \"bytesSent\": 3234},\n" + 
						   "\t{\n\t\t\t\"ralsalor_data\":{\"timestamp\":1436390535439,\"appName\":\"mfpApp\"},\n" + 
						   "\t\t\t\"client_logs\": [\n" +
					       "\t\t\t\t\t{\n" + 
						   "\t\t\t\t\t\t\"timestamp\": \"08-07-2015 21:21:12:060\",\n" + 
						   "\t\t\t\t\t\t\"level\": \"DEBUG\",\n" + 
						   "\t\t\t\t\t\t\"metadata\": {\n" + 
						   "\t\t\t\t\t\t\t\t\"$line\": 47,\n" + 
						   "\t\t\t\t\t\t\t\t\"$method\": \"+[WLAFHTTPClientWrapper requestWithURL:]\",\n" + 
						   "\t\t\t\t\t\t\t\t\"rating\": 4,\n" + 
						   "\t\t\t\t\t\t\t\t\"locationName\": \"Casper Park\"\n" + 
						   "\t\t\t\t\t\t}\n" + 
						   "\t\t\t\t\t}\n" + 
						   "\t\t\t]\n" +
						   "\t}\n" +
						   "]")
    public Response report(@ApiParam( value="List of events to report", required = true ) List<EventReport> events) {
		logger.entering(DataReceiverV2.class.getName(), "report");
		logger.exiting(DataReceiverV2.class.getName(), "report");
		// Reports to DEFAULT_APPID. DataReceiver calls the two-argument report directly, passing
		// the tenant in the appId position.
		return report(DEFAULT_APPID, events);
	}

	/**
	 * Reports analytics event(s)
	 * 
	 * Need to pass in a list of event(s). Each event is a JSON object, of which there are two forms.
	 * 
	 * The first form is for reporting one specific event type per JSON object:
	 * 
	 * {
	 * 	    "_type": "",
	 * 	    "timestamp": 0
	 * }
	 * 
	 * Required fields are:
	 * _type: EventType to report - available types obtainable from /common/apps/{appId}/eventTypes,
	 * timestamp: timestamp of when event took place
	 * 
	 * In addition to the required fields, each event can have fields specific to that EventType.
	 * Fields for an EventType (it's definition) can be obtained from /common/apps/{appId}/eventTypeDefinition/{eventType}
	 * 
	 * The second form is for reporting client logs data that might be recorded as more than one EventType:
	 * 
	 * {
	 * 			"ralsalor_data":{},
	 * 			"client_logs": [ {} ]
	 * }
	 * 
	 * Required fields are:
	 * ralsalor_data: data common to all the event(s) reported in client_logs,
	 * client_logs: client logs data
	 * 
	 * The fields for this event can be obtained from /common/apps/{appId}/eventTypeDefinition/ClientLogData
	 * 
	 * 
	 * An example query body:
	 * 
	 * [
	 * 	{"_type" : "CustomData", "timestamp" : 1439164800009, "customDataMap": { "key1": "value1", "key2": "value2" } },
	 * 	{"_type" : "ServerLogs", "timestamp" : 1439164800009, "level" : "ERROR", "message" : "Some message"},
	 * 	{"_type" : "MfpAppLogs", "timestamp" : 1439164800009, "mfpAppName" : "My App"},
	 * 	{"_type" : "ServerNetworkTransactions", "timestamp" : 1439164800009, "bytesSent": 3234},
	 * 	{
	 * 			"ralsalor_data":{"timestamp":1436390535439,"appName":"mfpApp"},
	 * 			"client_logs": [
	 * 					{
	 * 						"timestamp": "08-07-2015 21:21:12:060",
	 * 						"level": "DEBUG",
	 * 						"metadata": {
	 * 								"$line": 47,
	 * 								"$method": "+[WLAFHTTPClientWrapper requestWithURL:]",
	 * 								"rating": 4,
	 * 								"locationName": "Casper Park"
	 * 						}
	 * 					}
	 * 			]
	 * 	}
	 * ]
	 * 
	 * @param appId The Index used to filter events. The appId identifier is used if running on Bluemix, it is not used with an on-premise server
	 * @param events A list of events to report
	 * @return HTTP status
	 */
	@POST
	@Path("/{appId}")
	@Consumes(value = { MediaType.APPLICATION_JSON })
	@ApiOperation( value = "Reports analytics event(s)",
                   notes = "Need to pass in a list of event(s). Each event is a JSON object, of which there are two forms.\n\n" +
					       "The first form is for reporting one specific event type per JSON object:\n\n" +
                           "{\n\t    \"_type\": \"\",\n\t    \"timestamp\": 0\n}\n\n" +
					       "Required fields are:\n" + 
						   "_type: EventType to report - available types obtainable from /common/apps/{appId}/eventTypes,\n" + 
						   "timestamp: timestamp of when event took place\n\n" + 
						   "In addition to the required fields, each event can have fields specific to that EventType.\n" +
					       "Fields for an EventType (it's definition) can be obtained from /common/apps/{appId}/eventTypeDefinition/{eventType}\n\n" +
						   "The second form is for reporting client logs data that might be recorded as more than one EventType:\n\n" +
						   "{\n\t\t\t\"ralsalor_data\":{},\n\t\t\t\"client_logs\": [ {} ]\n}\n\n" + 
						   "Required fields are:\n" + 
						   "ralsalor_data: data common to all the event(s) reported in client_logs,\n" +
						   "client_logs: client logs data\n\n" + 
						   "The fields for this event can be obtained from /common/apps/{appId}/eventTypeDefinition/ClientLogData\n\n\n" +
						   "An example query body:\n\n" +
						   "[\n\t{\"_type\" : \"CustomData\", \"timestamp\" : 1439164800009, \"customDataMap\": { \"key1\": \"value1\", \"key2\": \"value2\" } },\n" +
						   "\t{\"_type\" : \"ServerLogs\", \"timestamp\" : 1439164800009, \"level\" : \"ERROR\", \"message\" : \"Some message\"},\n" + 
						   "\t{\"_type\" : \"MfpAppLogs\", \"timestamp\" : 1439164800009, \"mfpAppName\" : \"My App\"},\n" + 
						   "\t{\"_type\" : \"ServerNetworkTransactions\", \"timestamp\" : 1439164800009, \"bytesSent\": 3234},\n" + 
						   "\t{\n\t\t\t\"ralsalor_data\":{\"timestamp\":1436390535439,\"appName\":\"mfpApp\"},\n" + 
						   "\t\t\t\"client_logs\": [\n" +
					       "\t\t\t\t\t{\n" + 
						   "\t\t\t\t\t\t\"timestamp\": \"08-07-2015 21:21:12:060\",\n" + 
						   "\t\t\t\t\t\t\"level\": \"DEBUG\",\n" + 
						   "\t\t\t\t\t\t\"metadata\": {\n" + 
						   "\t\t\t\t\t\t\t\t\"$line\": 47,\n" + 
						   "\t\t\t\t\t\t\t\t\"$method\": \"+[WLAFHTTPClientWrapper requestWithURL:]\",\n" + 
						   "\t\t\t\t\t\t\t\t\"rating\": 4,\n" + 
						   "\t\t\t\t\t\t\t\t\"locationName\": \"Casper Park\"\n" + 
						   "\t\t\t\t\t\t}\n" + 
						   "\t\t\t\t\t}\n" + 
						   "\t\t\t]\n" +
						   "\t}\n" +
						   "]")
	public Response report(
			@ApiParam( value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")",
			 		   required=true) @PathParam("appId") String appId,
			@ApiParam( value="List of events to report", required = true ) List<EventReport> events) {
		logger.entering(DataReceiverV2.class.getName(), "report");

		// Initialize the Analytics SDK
		AnalyticsSDKSingleton.getInstance(null);

		// Collect the events to send
		for (EventReport event : events) {
			// Processors are matched on the event's simple class name, so a subclass with a
			// different name matches none of them.
			String type = event.getClass().getSimpleName();
			for (DataProcessor processor : processors) {
				if (processor.shouldProcessData(type)) {
					processor.processData(appId, event);
				}
			}
		}

		// Report all the collected events
		for (DataProcessor processor : processors) {
			// Events are only collected while the loop runs. Nothing is reported until flush, so a
			// flush that is skipped or fails loses that processor's events.
			processor.flush();
		}

		logger.exiting(DataReceiverV2.class.getName(), "report");
		// Returns 201 without checking what the processors accepted or flushed.
		return Response.status(Response.Status.CREATED).build();
	}

}
