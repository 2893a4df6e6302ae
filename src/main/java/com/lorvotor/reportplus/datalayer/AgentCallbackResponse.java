/*
 * Holds the reply to an agent request: the echoed request and agent IDs, the method that was
 * executed, the result data and an optional error. fromJson rebuilds it from a HashMap and toJson
 * produces one, using the same key names. The error is nested as its own map and rebuilt as a
 * ReportPlusError. getHasError is derived from the error field rather than stored.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * This class should not be used streamlined.
 */
public class AgentCallbackResponse {

    private Object _data;

    public Object setData( Object value ) {
        _data = value;
        return value;
    }

    /**
     * Response data.
     *@category Properties
     */
    public Object getData() {
        return _data;
    }

    private String _requestId;

    public String setRequestId( String value ) {
        _requestId = value;
        return value;
    }

    /**
     * Request ID.
     *@category Properties
     */
    public String getRequestId() {
        return _requestId;
    }

    private ReportPlusError _error;

    public ReportPlusError setError( ReportPlusError value ) {
        _error = value;
        return value;
    }

    /**
     * Response error.
     *@category Properties
     */
    public ReportPlusError getError() {
        return _error;
    }

    /**
     * True if the response has an error; otherwise false.
     *@category Properties
     */
    public boolean getHasError() {
        // A response counts as failed exactly when an error object is set; data may still be
        // present alongside it.
        return getError() != null;
    }

    private String _agentId;

    public String setAgentId( String value ) {
        _agentId = value;
        return value;
    }

    /**
     * The agent ID that produced this response.
     *@category Properties
     */
    public String getAgentId() {
        return _agentId;
    }

    /**
    Method Executed
    *@category Properties
    */
    private String _method;
    public String setMethod( String value ) {
        _method = value;
        return value;
    }
    public String getMethod(){
        return _method;
    }


    public static AgentCallbackResponse fromJson( HashMap json) {

        AgentCallbackResponse obj = new AgentCallbackResponse();

        obj.setRequestId( JsonUtility.loadString( json , "RequestId" ) );
        obj.setAgentId( JsonUtility.loadString( json , "AgentId" ) );

        // The error entry is cast to HashMap, so it must be a map when present; when it is absent
        // the error stays null and getHasError returns false.
        HashMap errorJson = (HashMap) JsonUtility.loadObject( json , "Error" );
        if( errorJson != null ) {
            obj.setError( new ReportPlusError( errorJson ) );
        }

        obj.setMethod( JsonUtility.loadString( json , "Method" ) );
        obj.setData( JsonUtility.loadObject( json , "Data" ) );

        return obj;
    }

    public HashMap toJson( ) {

        // Each key is written only when its value is non-null, so a response read by fromJson from
        // a sparse map serializes back without extra keys.
        HashMap json = new HashMap();

        if( getData() != null ) {
            JsonUtility.saveObject( json , "Data" , getData() );
        }
        if( getRequestId() != null ) {
            json.put("RequestId" , getRequestId() );
        }
        if( getAgentId() != null ) {
            json.put("AgentId" , getAgentId() );
        }
        if( getError() != null ) {
            json.put("Error" , getError().toJson() );
        }
        if( getMethod() != null ) {
            json.put("Method" , getMethod() );
        }

        return json;
    }
}
