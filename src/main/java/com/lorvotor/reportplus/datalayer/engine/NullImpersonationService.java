/*
 * Reports the fixed user name "anonymous" on every call, without looking up any real user.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IImpersonationService;

public class NullImpersonationService implements IImpersonationService {
    public String getCurrentUserName() {
        return "anonymous";
    }
}
