/*
 * Maps one server_logs event to a ServerLogs record. The timestamp and server IP come from
 * ralsalor_data, while message, source, level, thread, logger and throwable details come from its
 * nested log object. All setters run inside one try block, so the first AnalyticArgumentException
 * is logged, drops the event, and makes processData return an empty list. Missing fields are left
 * unset; unlike the device and security processors, an absent timestamp is not replaced by the
 * current time.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class ServerLogsProcessor implements DataProcessor {

	private static final Logger logger = Logger.getLogger(ServerLogsProcessor.class.getName());

	@Override
	public boolean shouldProcessData(String eventType) {
		// this processor handles events of type server_logs
		if(eventType.equals("server_logs"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public List<EventReportContext> processData(String index, BulkDataParameters params, AnalyticCallback callback) {
		List<EventReportContext> eventList = new ArrayList<EventReportContext>(); 

		EventReportContext eventContext = null;

		// create and process a new Event
		eventContext = processServerLog(params,callback);

		if(eventContext != null){
			eventContext.setIndex(index);
			eventList.add(eventContext);	
		}

		return eventList;
	}

	/**
	 * Returns null when the data or ralsalor_data is missing, or when any setter rejects a value.
	 */
	private EventReportContext processServerLog(BulkDataParameters params, AnalyticCallback callback) 
	{
		JSONObject jsonObject = params.getData();

		if (jsonObject == null) 
		{
			return null;
		}

		JSONObject ralsalorData = (JSONObject) jsonObject.get("ralsalor_data");

		if (ralsalorData == null) 
		{
			return null;
		}

		ServerLogs newLog =  new ServerLogs();

		try 
		{
			// timestamp
			Long timestamp = (Long) ralsalorData.get("timestamp");
			if(timestamp != null)
			{
				newLog.setTimestamp(new Date(timestamp));
			}

			JSONObject log = (JSONObject) ralsalorData.get("log");

			if (log != null) 
			{
				// message string
				newLog.setMessage((String) log.get("message"));

				// source class
				newLog.setSourceClass((String) log.get("sourceClass"));

				// source method name
				newLog.setSourceMethodName((String) log.get("sourceMethodName"));

				// parse logging level
				String levelString = (String) log.get("level");
				// Only exact enum names are accepted here, unlike
				// ProcessorUtilityV1.parseLogLevel. A missing level leaves the field unset, while
				// an unknown one becomes DEBUG.
				if (levelString != null) {
					try {
						Level level = Level.valueOf(levelString);
						newLog.setLevel(level);
					} catch (IllegalArgumentException e) {
						// Unexpected level, fall back to DEBUG
						newLog.setLevel(Level.DEBUG);
					}
				}

				// thread id
				newLog.setThreadID((Long) log.get("threadId"));

				// logger name
				newLog.setLoggerName((String) log.get("loggerName"));

				// stack trace

				JSONObject throwable = (JSONObject) log.get("throwable");

				// The exception message becomes the first entry, followed by the parsed stack
				// lines. If neither is present, an empty array rather than null is stored.
				if (throwable != null) {
					List<String> stacktrace = new ArrayList<String>();

					String message = (String) throwable.get("message");

					if (message != null) {
						stacktrace.add(message);
					}

					String[] stacktraceArray = ProcessorUtilityV1.parseStacktrace(throwable, "stacktrace");

					if (stacktraceArray != null) {
						for (String string : stacktraceArray) {
							stacktrace.add(string);
						}
					}

					newLog.setStacktrace(stacktrace.toArray(new String[stacktrace.size()]));
				}
			}

			// server ip address

			JSONObject serverContext = (JSONObject) ralsalorData.get("serverContext");

			// Reads ip from serverContext, the same nested shape that
			// ProcessorUtilityV1.hasIPAddress checks.
			if (serverContext != null) 
			{
				String ip = (String) serverContext.get("ip");
				newLog.setServerIpAddress(ip);
			}


		} catch (AnalyticArgumentException e) {
			logger.log(java.util.logging.Level.WARNING, 
					AnalyticsServiceResourceBundle.getString(
							"MSAN223W", jsonObject.toString(), "ServerLogs"), e);
			return null;
		}

		// Reached only when every setter succeeded.
		EventReportContext context = new EventReportContext(newLog, callback);
		return context;
	}

}
