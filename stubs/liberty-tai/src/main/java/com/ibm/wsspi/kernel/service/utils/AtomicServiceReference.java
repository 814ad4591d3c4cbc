/*
 * Stand-in for WebSphere Liberty's AtomicServiceReference: holds the reference a declarative services component
 * is bound to, and locates the service through the component's context once the component is active.
 */
package com.ibm.wsspi.kernel.service.utils;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class AtomicServiceReference<T> {

	private final String referenceName;
	private final AtomicReference<ServiceReference<T>> reference = new AtomicReference<ServiceReference<T>>();
	private final AtomicReference<ComponentContext> context = new AtomicReference<ComponentContext>();

	public AtomicServiceReference(String referenceName) {
		this.referenceName = referenceName;
	}

	public void activate(ComponentContext componentContext) {
		context.set(componentContext);
	}

	public void setReference(ServiceReference<T> serviceReference) {
		reference.set(serviceReference);
	}

	public boolean unsetReference(ServiceReference<T> serviceReference) {
		return reference.compareAndSet(serviceReference, null);
	}

	/**
	 * @throws IllegalStateException if the component is not active or the service can not be located
	 */
	public T getServiceWithException() {
		ComponentContext componentContext = context.get();
		ServiceReference<T> serviceReference = reference.get();
		T service = null;
		if (componentContext != null && serviceReference != null) {
			service = componentContext.locateService(referenceName, serviceReference);
		}
		if (service == null) {
			throw new IllegalStateException("Located service is null: " + referenceName);
		}
		return service;
	}
}
