/*
 * Turns a JSON request body into CustomParameters by reading the whole entity stream into one
 * string and handing it to CustomParameters.valueOf, which alone decides how the text is parsed.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.ibm.mobile.analytics.server.rest.params.CustomParameters;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

@Provider
@Consumes(value={"application/json"})
public class CustomParametersProvider implements MessageBodyReader<CustomParameters> {
	private static final Logger logger = Logger.getLogger(CustomParametersProvider.class.getName());
	@Context private HttpServletRequest servletRequest;

	// ////////////////////////////////////////////////
	// //// MessageBodyReader overrides //////////////
	// ////////////////////////////////////////////////
	@Override
	public boolean isReadable(Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType)
	{
		logger.entering(CustomParametersProvider.class.getSimpleName(), "isReadable");
		// Accepts every class, generic type and media type, so which bodies reach readFrom is left
		// to the CustomParameters type parameter and the application/json @Consumes.
		return true;
	}
	
	@Override
	public CustomParameters readFrom(Class<CustomParameters> type, Type type1, Annotation[] annotations, MediaType mediaType,
		MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException
	{
		// The stream is read to its end with the platform default charset before parsing starts,
		// so large bodies are held fully in memory.
		return CustomParameters.valueOf(IOUtils.toString(entityStream));

	}

}
