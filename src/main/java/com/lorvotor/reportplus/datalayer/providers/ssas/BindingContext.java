/*
 * Pairs a dashboard context with a set of data-spec bindings and answers questions about those
 * bindings; both values are plain holders set by callers.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.ParameterBindingSource;
import com.lorvotor.reportplus.datalayer.DashboardContext;

import java.util.ArrayList;

public class BindingContext {  
	private DataSpecBindings _bindings;
	public DataSpecBindings setBindings(DataSpecBindings value) { _bindings = value; return value; }
	public DataSpecBindings getBindings() { return _bindings; }

	private DashboardContext _context;
	public DashboardContext setContext(DashboardContext value) { _context = value; return value; }
	public DashboardContext getContext() { return _context; }
	
	/**
	 * Filters out bindings whose source is a parameter and keeps the rest in order. A null
	 * bindings object or list yields an empty list rather than null.
	 */
	public ArrayList<Binding> getOnlyFieldBindings() {
		ArrayList<Binding> result = new ArrayList<Binding>();
		if (getBindings() != null && getBindings().getBindings() != null)
		for (Binding binding : getBindings().getBindings()) {
			if (!(binding.getSource() instanceof ParameterBindingSource))
				result.add(binding);
		}
		return result;
	}
	public boolean hasBindings() {
		// False when either level is null or the list is empty.
		return getBindings() != null && getBindings().getBindings() != null && getBindings().getBindings().size() > 0;	
	}
}
