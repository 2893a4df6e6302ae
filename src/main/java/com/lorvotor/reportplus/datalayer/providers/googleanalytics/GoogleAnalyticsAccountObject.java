/*
 * Holds one analytics account's id, name, kind and starred flag, which the constructor fills and
 * getter and setter pairs expose. Each setter returns the value it was given, so a call can serve
 * as an expression.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsAccountObject {
    private String _accountId;
    private String _accountName;
    private String _accountKind;
    private boolean _accountStarred;

    public String setAccountId(String value) { _accountId = value; return value; }
    public String getAccountId() { return _accountId; }
    public String setAccountName(String value) { _accountName = value; return value; }
    public String getAccountName() { return _accountName; }
    public String setAccountKind(String value) { _accountKind = value; return value; }
    public String getAccountKind() { return _accountKind; }
    public boolean setAccountStarred(boolean value) { _accountStarred = value; return value; }
    public boolean getAccountStarred() { return _accountStarred; }

    /**
     * Routes each argument through its setter, storing nulls as given.
     */
    public GoogleAnalyticsAccountObject(String accId, String accName, String accKind, boolean accStarred) {
        setAccountId(accId);
        setAccountName(accName);
        setAccountKind(accKind);
        setAccountStarred(accStarred);
    }
}
