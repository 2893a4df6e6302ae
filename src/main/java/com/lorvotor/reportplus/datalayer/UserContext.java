/*
 * Mutable holder for a user id and arbitrary user data, exposed through IDataLayerUserContext;
 * each setter returns the value it stored.
 */
package com.lorvotor.reportplus.datalayer;

public class UserContext implements IDataLayerUserContext {

    private String _userId;
    public String setUserId(String value) { return _userId = value; }
    public String getUserId() { return _userId; }

    private Object _userData;
    public Object setUserData(Object value) { return _userData = value; }
    public Object getUserData() { return _userData; }

}
