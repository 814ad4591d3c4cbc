/*
 * Reads a single JSON object body into an EventReport, but only for requests whose URI contains
 * "loadTesting". isReadable checks the path and the target type, and readFrom parses the body and
 * binds it with Jackson to the requested class. Any parse or binding failure becomes a 400
 * response. For binding failures, the response message names the caller's address. Unlike the list
 * reader, nothing is skipped: one bad body rejects the request.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.EventReport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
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

/**
 * Helper class that converts JSON to EventReport.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class EventReportProvider implements MessageBodyReader<EventReport> {
	private static final Logger logger = Logger.getLogger(EventReportProvider.class.getName());

	@Context
	private HttpServletRequest servletRequest;

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		logger.entering(EventReportProvider.class.getSimpleName(), "isReadable");
		// The check is a plain substring test, so any URI containing "loadTesting" anywhere
		// matches. Every other request is declined and logged at info level on each call.
		if(!servletRequest.getRequestURI().contains("loadTesting")){
			logger.info("The request is not for load testing: " + servletRequest.getRequestURI());
			logger.exiting(EventReportProvider.class.getSimpleName(), "isReadable");
			return false;
		}

		// Subclasses pass as well, so a parameter typed as a concrete report class is accepted.
		if(!EventReport.class.isAssignableFrom(type)){
			logger.info("The payload is of an incorrect type: " + type.getName());
			logger.exiting(EventReportProvider.class.getSimpleName(), "isReadable");
			return false;
		}

		logger.exiting(EventReportProvider.class.getSimpleName(), "isReadable");
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public EventReport readFrom(Class<EventReport> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {

		JSONObject event = null;
		try {
			// A read failure becomes a 400 whose body is the exception's text.
			event = (JSONObject)JSONObject.parse(IOUtils.toString(entityStream));
		} catch (IOException e) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).build());
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

		Class<EventReport> clazz;
		EventReport eventReport = null;
		try {
			// The requested type is looked up again by its name, and the class found is what
			// Jackson binds the body to.
			clazz = (Class<EventReport>) Class.forName(type.getName());
		} catch(ClassNotFoundException e) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).build());
		}
		try {
			eventReport = (EventReport)mapper.readValue(event.toString(), clazz);
		} catch (UnrecognizedPropertyException e) {
			// An unknown property is rejected without logging. Its message carries the remote
			// address and Jackson's own description.
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(String.format("Event reported from %s rejected: unrecognized property %s.", servletRequest.getRemoteAddr(), e.getMessage())).build());
		} catch(IllegalArgumentException | JsonMappingException e) {
			// Invalid values and mapping failures are logged at fine level before being rejected;
			// other IOExceptions pass through the declared throws clause.
			logger.fine(String.format("Event reported from %s rejected: %s.", servletRequest.getRemoteAddr(), e.getMessage()));
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(String.format("Event reported from %s rejected: %s.", servletRequest.getRemoteAddr(), e.getMessage())).build());
		}

		return eventReport;
	}
}
