/*
 * Gives metadata provider requests their own context type; adds nothing to BaseRequestContext.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.BaseRequestContext;

public class MetadataProviderRequestContext extends BaseRequestContext {
}
