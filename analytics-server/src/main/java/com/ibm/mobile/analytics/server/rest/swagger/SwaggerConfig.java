/*
 * Swagger servlet setup: after the default init, it scans the servlet package for resources, with
 * a base path of the context path plus /data, and registers an override so the SDK EventReport
 * class is documented by the hand-written EVENT_REPORT model.
 */
package com.ibm.mobile.analytics.server.rest.swagger;

import com.wordnik.swagger.converter.ModelConverters;
import com.wordnik.swagger.converter.OverrideConverter;
import com.wordnik.swagger.jaxrs.config.BeanConfig;
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsConfig;

import javax.servlet.ServletConfig;

public class SwaggerConfig extends DefaultJaxrsConfig {

	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig servletConfig) {
		super.init(servletConfig);

		BeanConfig beanConfig = new BeanConfig();
		beanConfig.setBasePath(servletConfig.getServletContext().getContextPath() + "/data");
		beanConfig.setResourcePackage("com.ibm.mobile.analytics.server.servlet");
		beanConfig.setScan(true);

		OverrideConverter converter = new OverrideConverter();
		converter.add("com.ibm.mobile.analytics.sdk.model.EventReport", DataReceiverAPI.EVENT_REPORT);

		ModelConverters.addConverter(converter, true);
	}
}
