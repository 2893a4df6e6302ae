package com.lorvotor.reportplus.datalayer;

/**
 * Request context for verify service
 * */
public class VerifyRequestContext extends BaseRequestContext {

}
