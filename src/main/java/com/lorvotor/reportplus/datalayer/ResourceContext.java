/*
 * DashboardContext subtype that adds no state; both constructors only delegate to the parent.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

public class ResourceContext extends DashboardContext {
	public ResourceContext() {
		super();
	}

	public ResourceContext(HashMap json) {
		super(json);
	}
}
