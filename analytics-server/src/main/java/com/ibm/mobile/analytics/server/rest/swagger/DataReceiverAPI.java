/*
 * Holds string constants used by Swagger annotations and configuration for the data-receiver
 * endpoint: a hand-written model for event reports, plus the V2 group's name, base path, parameter
 * and operation text, and a sample request body. ClientLogData exists only as a model class whose
 * getters expose the two keys of the second event form. Every member is a static constant or a
 * model type, so nothing here carries state between calls.
 */
package com.ibm.mobile.analytics.server.rest.swagger;

import com.ibm.mobile.analytics.server.processors.v1.ClientLogsProcessor;
import com.wordnik.swagger.annotations.ApiModelProperty;

public class DataReceiverAPI {
	
	/**
	 * Swagger model in JSON that SwaggerConfig registers in place of the model it would derive for
	 * the SDK EventReport class; it declares only _type (string) and timestamp (long), both
	 * required, so fields specific to an event type do not appear in the model.
	 */
	public final static String EVENT_REPORT = "{" 
			+ "  \"id\": \"EventReport\","
			+ "  \"properties\": {"
			+ "    \"_type\": {"
			+ "      \"required\": true,"
			+ "      \"description\": \"EventType\","
			+ "      \"type\": \"string\""
			+ "    },"
			+ "    \"timestamp\": {"
			+ "      \"required\": true,"
			+ "      \"description\": \"timestamp\","
			+ "      \"type\": \"long\""
			+ "    }"
			+ "  }"
			+ "}";
	
	public static class V2 {

		public final static String VALUE = "DataReceiverV2";
		/**
		 * BASE_PATH is declared below, but the qualified reference is legal and, being a
		 * compile-time constant, is inlined, so the description ends with the real path rather
		 * than null.
		 */
		public final static String DESCRIPTION = "Endpoint for Capella (v7.1) and beyond - path: " + V2.BASE_PATH;
		public final static String BASE_PATH = "/analytics-service/v2";

		/**
		 * Sample request body with one event per form: four single-type events, then one
		 * ralsalor_data plus client_logs object.
		 */
		public final static String QUERY_BODY_EX = "[" 
				+ "\n"
				+ "\t{\"_type\" : \"CustomData\", \"timestamp\" : 1439164800009, \"customDataMap\": { \"key1\": \"value1\", \"key2\": \"value2\" } },"
				+ "\n"
				+ "\t{\"_type\" : \"ServerLogs\", \"timestamp\" : 1439164800009, \"level\" : \"ERROR\", \"message\" : \"Some message\"},"
				+ "\n"
				+ "\t{\"_type\" : \"MfpAppLogs\", \"timestamp\" : 1439164800009, \"mfpAppName\" : \"My App\"},"
				+ "\n"
				+ "\t{\"_type\" : \"ServerNetworkTransactions\", \"timestamp\" : 1439164800009, \"bytesSent\": 3234},"
				+ "\n"
				+ "\t{"
				+ "\n"
				+ "\t\t\t\"ralsalor_data\":{\"timestamp\":1436390535439,\"appName\":\"mfpApp\"},"
				+ "\n"
				+ "\t\t\t\"client_logs\": ["
				+ "\n"
				+ "\t\t\t\t\t{"
				+ "\n"
				+ "\t\t\t\t\t\t\"timestamp\": \"08-07-2015 21:21:12:060\","
				+ "\n"
				+ "\t\t\t\t\t\t\"level\": \"DEBUG\","
				+ "\n"
				+ "\t\t\t\t\t\t\"metadata\": {"
				+ "\n"
				+ "\t\t\t\t\t\t\t\t\"$line\": 47,"
				+ "\n"
				+ "\t\t\t\t\t\t\t\t\"$method\": \"+[WLAFHTTPClientWrapper requestWithURL:]\","
				+ "\n"
				+ "\t\t\t\t\t\t\t\t\"rating\": 4," + "\n" + "\t\t\t\t\t\t\t\t\"locationName\": \"Casper Park\"" + "\n"
				+ "\t\t\t\t\t\t}" + "\n" + "\t\t\t\t\t}" + "\n" + "\t\t\t]" + "\n" + "\t}" + "\n" + "]";

		public final static String PARAM_EVENTS = "List of events to report";

		public final static String REPORT_DEFAULT_APP_ID = "Reports analytics event(s) to default appId";
		public final static String REPORT = "Reports analytics event(s)";
		/**
		 * The notes end with QUERY_BODY_EX, a constant declared earlier, so any edit to the sample
		 * body also changes this text.
		 */
		public final static String REPORT_NOTES = "Need to pass in a list of event(s). Each event is a JSON object, of which there are two forms.\n\nThe first form is for reporting one specific event type per JSON object:\n\n"
				+ "{\n\t    \"_type\": \"\",\n\t    \"timestamp\": 0\n}"
				+ "\n\nRequired fields are:\n_type: EventType to report - available types obtainable from /common/apps/{appId}/eventTypes,\ntimestamp: timestamp of when event took place\n\nIn addition to the required fields, each event can have fields specific to that EventType.\nFields for an EventType (it's definition) can be obtained from /common/apps/{appId}/eventTypeDefinition/{eventType}\n\nThe second form is for reporting client logs data that might be recorded as more than one EventType:\n\n"
				+ "{\n" + "\t\t\t\"ralsalor_data\":{},\n" + "\t\t\t\"client_logs\": [ {} ]\n" + "}" + "\n\nRequired fields are:\nralsalor_data: data common to all the event(s) reported in client_logs,\nclient_logs: client logs data\n\nThe fields for this event can be obtained from /common/apps/{appId}/eventTypeDefinition/ClientLogData\n\n\nAn example query body:\n\n"
				+ QUERY_BODY_EX;

		/**
		 * Swagger model for the second event form; the getter names match the JSON keys
		 * ralsalor_data and client_logs, which gives the documented property names.
		 */
		public static class ClientLogData {

			/**
			 * Both fields start as empty instances, so the getters never return null even though
			 * nothing in this class assigns them.
			 */
			private ClientLogsProcessor.ClientLog clientLogs = new ClientLogsProcessor.ClientLog();
			private ClientLogsProcessor.RalsalorData ralsalorData = new ClientLogsProcessor.RalsalorData();

			public ClientLogsProcessor.RalsalorData getralsalor_data() {
				return ralsalorData;
			}

			/**
			 * Only client_logs gets a description; ralsalor_data is documented by its name alone.
			 */
			@ApiModelProperty("list of client logs")
			public ClientLogsProcessor.ClientLog getclient_logs() {
				return clientLogs;
			}

		}

	}

}
