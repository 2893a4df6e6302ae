/*
 * Caches session data per key and runs session refreshes through a task execution service.
 * executeWithSession reads the cache first and answers at once when the delegate accepts the
 * cached value. Otherwise it submits an operation, keyed by the session key, that checks the cache
 * again and, if the session is still invalid, asks the delegate to refresh it and stores the
 * result. All map access goes through the same lock object, and storing null clears an entry so
 * the next call refreshes it.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.HashMap;

public class SessionManager  {
    
    private static ILogger logger = LoggerFactory.getInstance().getLogger("SessionManager");

    /**
     * Monitor passed to NativeDataLayerUtility.lock; every read and write of _sessions goes
     * through it.
     */
    private Object _lock = new Object();
    private HashMap _sessions = new HashMap();

    public SessionManager() {
    }

    /**
     * Mutable holder for the nested callbacks, which can only capture final locals. The completion
     * block is filled in only when the operation runs.
     */
    class ExecuteWithSessionState {
        public String sessionKey;
        public SessionManagerExecuteDelegate delegate;
        public TEUniqueOperationCompletionBlock completionBlock;
        }

    public TaskHandle executeWithSession(final ITaskExecutionService taskExecSrv, final SessionManagerExecuteDelegate delegate, final ObjectBlock sessionReadyBlock, final ObjectBlock sessionFailureBlock) {
        final ExecuteWithSessionState state = new ExecuteWithSessionState();
        state.delegate = delegate;
        state.sessionKey = state.delegate.getSessionKey();

        {
            // Fast path: a valid cached session invokes the ready block synchronously on the
            // caller's thread and returns null, so the caller gets no handle in that case.
            Object sessionData = getSessionData(state.sessionKey);
            if (state.delegate.isValidSession(sessionData)) {
                logger.debug("Session found for {}", state.sessionKey);
                sessionReadyBlock.invoke(sessionData);

                return null;
            }
        }

        // The operation is keyed by the session key. The ready and failure blocks go to the task
        // service, and the operation reports its outcome through the completion block: true with
        // the session data, or false with a CloudError.
        TaskHandle executeHandle = taskExecSrv.execute(state.sessionKey, new TEUniqueOperationBlock() {
            public void invoke(TEUniqueOperationCompletionBlock completion) {
                state.completionBlock = completion;

                // Checked again because the cache can be filled between the fast-path check and
                // the moment this operation runs, which avoids a second refresh.
                Object sessionData = getSessionData(state.sessionKey);
                if (state.delegate.isValidSession(sessionData)) {
                    logger.debug("Session found for {}", state.sessionKey);
                    state.completionBlock.invoke(true, sessionData);
                } else {
                    state.delegate.refreshSession(new ObjectBlock() {
                        @Override
                        public void invoke(Object data) {
                            logger.debug("Session refreshed for {}", state.sessionKey);
                            // The session is stored before completion so that later callers take
                            // the fast path; a null result removes the key instead.
                            setSessionData(state.sessionKey, data);
                            state.completionBlock.invoke(true, data);
                        }
                    }, new CloudErrorBlock() {
                        @Override
                        public void invoke(CloudError e) {
                            state.completionBlock.invoke(false, e);
                        }
                    }
                    );
                }
            }
        }, sessionReadyBlock, sessionFailureBlock);

        return executeHandle;
    }

    class GetSessionDataState {
        Object data;
        String key;
        
    }
    
    /**
     * Returns the cached value for key, or null when it is absent, read under the lock. A holder
     * is used because the lock block cannot assign to a local variable.
     */
    private Object getSessionData(String key) {
        final GetSessionDataState state = new GetSessionDataState();
        state.key = key;
        
        state.data = null;
        NativeDataLayerUtility.lock(_lock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                state.data = (_sessions.containsKey(state.key)) ? _sessions.get(state.key) : null;
            }
        });
        return state.data;
    }
    
    class SetSessionDataState {
        String key;
        Object sessionData;
        
    }

    public void setSessionData(final String key, final Object sessionData) {
        
        final SetSessionDataState state = new SetSessionDataState();
        
        state.key = key;
        state.sessionData = sessionData;
        NativeDataLayerUtility.lock(_lock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                if (state.sessionData == null) {
                    _sessions.remove(state.key);
                } else {
                    _sessions.put(state.key, state.sessionData);
                }
            }
        });
    }
}
