/*
 * Holds one shared instance per service type, registered with addService and returned by
 * getService.
 */
package com.lorvotor.reveal.servicelocator;

import com.lorvotor.reveal.core.IServiceLocator;

import java.util.HashMap;

public class ServiceLocator implements IServiceLocator {
	private HashMap singletonServices = new HashMap();

	public void addService(Class<?> type, Object instance) {
		// Keyed by simple class name, so same-named types in different packages share one slot;
		// the later registration replaces the earlier one.
		singletonServices.put(type.getSimpleName(), instance);
	}

	@Override
	public Object getService(Class<?> type) {
		Object res = singletonServices.get(type.getSimpleName());
		if(res != null) {
			return res;
		}

		// A type with no registration, or one registered with null, ends here.
		throw new RuntimeException("No service for " + type);
	}
}
