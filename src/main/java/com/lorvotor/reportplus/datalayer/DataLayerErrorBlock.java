/*
 * Error callback that receives the ReportPlusError for a failed operation.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerErrorBlock {
	public abstract void invoke(ReportPlusError error);
}
