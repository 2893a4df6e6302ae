/*
 * Resolves host names as an identity mapping, returning the given server name unchanged, null
 * included.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IHostNameResolver;

public class NullHostNameResolver implements IHostNameResolver {
    public String resolveHostName(String serverName) {
        return serverName;
    }
}
