/*
 * Turns a JSON array request body into a list of EventReport objects. isReadable accepts only a
 * List<EventReport> parameter, and readFrom then parses the body and handles each element in turn.
 * Elements that carry client logs are expanded through ClientLogsProcessor. Other elements must
 * name a model class in "_type"; that name is resolved inside the sdk model package and the
 * element is bound to that class with Jackson. A malformed element is logged with the caller's
 * address and skipped, so one bad event does not reject the batch. Only unreadable input or a
 * Jackson I/O failure ends the request with 400.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.server.processors.v1.ClientLogsProcessor;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class EventReportListProvider implements MessageBodyReader<List<EventReport>> {
	private static final Logger logger = Logger.getLogger(EventReportListProvider.class.getName());

	/**
	 * The injected request is used only to put the caller's remote address into warning messages.
	 */
	@Context
	private HttpServletRequest servletRequest;

	public EventReportListProvider() {
	}

	/**
	 * A reader used outside JAX-RS gets the request the body came with.
	 */
	public EventReportListProvider(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}
	
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// only parameterized types can be a List<EventReport>
		if (!(genericType instanceof ParameterizedType)) {
			return false;
		}
		// For a List<EventReport> parameter the first type argument is EventReport. A raw List is
		// not a ParameterizedType and is already rejected above.
		Type parameterType= ((ParameterizedType) genericType).getActualTypeArguments()[0];
		// Both checks compare references exactly, so an ArrayList<EventReport> parameter or a list
		// of an EventReport subclass is not accepted.
		return type == List.class && parameterType == EventReport.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EventReport> readFrom(Class<List<EventReport>> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
		List<EventReport> results = new ArrayList<EventReport>();
		JSONArray events = null;
		try {
			// The whole body is read into one string before parsing. A read failure rejects the
			// entire request with 400.
			events = (JSONArray)JSONArray.parse(IOUtils.toString(entityStream));
		} catch (IOException e) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		// The results keep the order of the input array, with skipped elements simply left out.
		for(int i = 0; i < events.size(); i++) {
			JSONObject currEvent = null;
			try {
				// Elements that are not JSON objects, such as numbers, strings or nested arrays,
				// are logged and skipped.
				currEvent = (JSONObject)events.get(i);
			} catch(ClassCastException ex) {
				logger.warning(AnalyticsServiceResourceBundle.getString("MSAN230W", servletRequest.getRemoteAddr(), events.get(i).toString()));
				continue;
			}
			// This check runs before the "_type" check, so an element that has both keys is always
			// treated as client logs, and each parsed context adds its original event.
			if (currEvent.containsKey("client_logs")) {
				List<EventReportContext> eventContexts = ClientLogsProcessor.parseClientLogs(currEvent);
				for (EventReportContext context : eventContexts) {
					results.add(context.getOriginalEvent());
				}
				continue;
			}
			if (!currEvent.containsKey("_type")) {
				logger.warning(AnalyticsServiceResourceBundle.getString("MSAN231W", servletRequest.getRemoteAddr()));
				continue;
			}
			String eventType;
			try {
				// The key is removed rather than just read, which keeps it out of the JSON that
				// Jackson binds below.
				eventType = (String)currEvent.remove("_type");
			} catch(ClassCastException ex) {
				logger.warning(AnalyticsServiceResourceBundle.getString("MSAN232W", servletRequest.getRemoteAddr(), events.get(i).toString()));
				continue;
			}
			Class<EventReport> clazz;
			try {
				// For example, "_type":"X" resolves to com.ibm.mobile.analytics.sdk.model.X. A
				// name with no matching class is logged and the element is skipped.
				clazz = (Class<EventReport>)Class.forName("com.ibm.mobile.analytics.sdk.model." + eventType);
			} catch(ClassNotFoundException e) {
				logger.warning(AnalyticsServiceResourceBundle.getString("MSAN233W", servletRequest.getRemoteAddr()));
				continue;
			}
			try {
				// For the custom-data type, "$logActivity" is moved under customDataMap:
				// {"$logActivity":"login"} becomes {"customDataMap":{"activity":"login"}}. A
				// missing or null value leaves the element unchanged.
				if (eventType.equals(CustomDataConstants.MAPPING_TYPE)) {
					Object value = currEvent.remove("$logActivity");
					if (value != null) {
						JSONObject customDataMap = new JSONObject();
						customDataMap.put("activity", value);
						currEvent.put("customDataMap", customDataMap);
					}
				}		
				results.add((EventReport)mapper.readValue(currEvent.toString(), clazz));
			} catch (UnrecognizedPropertyException e) {
				logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN234W", servletRequest.getRemoteAddr(), e.getMessage()));
				continue;
			} catch(IllegalArgumentException e) {
				logger.warning(AnalyticsServiceResourceBundle.getString("MSAN235W", servletRequest.getRemoteAddr(), e.getMessage()));
				continue;
			} catch (IOException e) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
		return results;
	}
}
