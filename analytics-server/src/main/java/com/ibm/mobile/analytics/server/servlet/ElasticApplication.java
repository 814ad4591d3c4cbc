/*
 * Registers the REST resources and entity providers that make up this JAX-RS application. The
 * constructor fills two sets once, and the runtime then asks for them through getClasses and
 * getSingletons. Resources are listed as classes, so the runtime creates and manages their
 * instances. The JSON body readers and the Swagger listing objects are added as single ready-made
 * instances that every request shares.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.ibm.mobile.analytics.server.alert.elasticsearch.AlertsResource;
import com.ibm.mobile.analytics.server.alert.elasticsearch.NotificationsResource;
import com.ibm.mobile.analytics.server.custom.elasticsearch.CustomCharts;
import com.ibm.mobile.analytics.server.custom.elasticsearch.CustomChartsManager;
import com.ibm.mobile.analytics.server.loadtesting.LoadTesting;
import com.ibm.mobile.analytics.server.rest.AdaptersResource;
import com.ibm.mobile.analytics.server.rest.AdministrationResource;
import com.ibm.mobile.analytics.server.rest.CommonResource;
import com.ibm.mobile.analytics.server.rest.DashboardResource;
import com.ibm.mobile.analytics.server.rest.DevicesResource;
import com.ibm.mobile.analytics.server.rest.IndexManagerResource;
import com.ibm.mobile.analytics.server.rest.NetworkResource;
import com.ibm.mobile.analytics.server.rest.PushResource;
import com.ibm.mobile.analytics.server.rest.SearchResource;
import com.ibm.mobile.analytics.server.rest.SecurityResource;
import com.ibm.mobile.analytics.server.rest.ServersResource;
import com.wordnik.swagger.jaxrs.listing.ApiDeclarationProvider;
import com.wordnik.swagger.jaxrs.listing.ApiListingResourceJSON;
import com.wordnik.swagger.jaxrs.listing.ResourceListingProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ElasticApplication extends Application {

	/**
	 * Instances here are shared by all requests. getSingletons returns this same set object, not a
	 * copy, so anything added to it later is also seen by whoever holds the returned set.
	 */
	protected Set<Object> singletons = new HashSet<Object>();
	protected Set<Class<?>> classes = new HashSet<Class<?>>();

	/**
	 * Both collections are HashSets, so the order of the adds has no meaning and a class added
	 * twice is stored once.
	 */
	public ElasticApplication() {
		// add resource classes
		classes.add(CustomCharts.class);
		classes.add(CustomChartsManager.class);
		classes.add(DashboardResource.class);
		classes.add(CommonResource.class);
		classes.add(AdaptersResource.class);
		classes.add(NetworkResource.class);
		classes.add(DevicesResource.class);
		classes.add(IndexManagerResource.class);
		classes.add(ServersResource.class);
		classes.add(SecurityResource.class);
		classes.add(SearchResource.class);
		classes.add(PushResource.class);
		classes.add(AdministrationResource.class);
		classes.add(DataReceiver.class);
		classes.add(LoadTesting.class);
		classes.add(AlertsResource.class);
		classes.add(NotificationsResource.class);
		
		// Two of these readers handle EventReport bodies: the list reader takes only
		// List<EventReport>, and the single reader takes only load-testing URIs, so their
		// isReadable checks decide which one runs.
		singletons.add(new EventReportListProvider());
		singletons.add(new EventReportProvider());
		singletons.add(new CustomParametersProvider());
		singletons.add(new AlertDefinitionProvider());
		singletons.add(new ApiDeclarationProvider());
		singletons.add(new ApiListingResourceJSON());
		singletons.add(new ResourceListingProvider());
	}

	@Override
	public Set<Class<?>> getClasses() {
		// Returns the live field, so callers see and share the same mutable set.
		return classes;
	}

	@Override
	public Set<Object> getSingletons() {
		return singletons;
	}
}
