/*
 * Represents a request sent to a data-layer agent: the method to run, its content map, the request
 * and agent IDs, a signature, optional authentication and data source maps, and a user context.
 * One constructor parses a CPJSONObject, converting each nested object to a HashMap only when its
 * key is present. The other constructor builds a request directly from its parts. toJson writes
 * the request back out under the same keys, and the static strings name the operations the method
 * field can carry.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;

import java.util.HashMap;

/**
 * This class should not be used streamlined.
 * It is connected with AgentCallbackResponse.
 * It holds data from request. The content of the request.
 */
public class AgentRequest {

    /**
     * Operation names that a request's Method field can hold, one per agent operation.
     */
    public static String getDataForWidget="GetDataForWidget";
    public static String getResourceForWidget="GetResourceForWidget";
    public static String verifyConnection="VerifyConnection";
    public static String getRoot="GetRoot";
    public static String getChildren="GetChildren";
    public static String getFieldData="GetFieldData";
    public static String getSchema="GetSchema";
    public static String getParameters="GetParameters";
    public static String getParameterValues="GetParameterValues";
    public static String getGlobalFilter="GetGlobalFilter";
    public static String createWidget="CreateWidget";
    public static String getCubeInfo="GetCubeInfo";
    public static String getDimensions="GetDimensions";
    public static String getMeasures="GetMeasures";
    public static String getHierarchies="GetHierarchies";
    public static String getSets="GetSets";
    public static String getHierarchyLevels="GetHierarchyLevels";
    public static String searchDimensionElements="SearchDimensionElements";
    public static String filtersQuick="FiltersQuick";

    /**
     * Key names shared by the parsing constructor and toJson, so both sides read and write the
     * same entries.
     */
    private static final String AUTHENTICATION_INFO = "AuthenticationInfo";
    private static final String DATASOURCE = "DataSource";

    private String _method;

    public String setMethod( String value ) {
        _method = value;
        return value;
    }

    /**
     * Request method to execute.
     *@category Properties
     */
    public String getMethod() {
        return _method;
    }

    private HashMap _content;

    public HashMap setContent( HashMap value ) {
        _content = value;
        return value;
    }

    /**
     * Request JSON data.
     *@category Properties
     */
    public HashMap getContent() {
        return _content;
    }

    private HashMap _dataSourceJson;

    /**
     * Private setter, so the data source map can only be set through the constructors; the same
     * holds for the authentication info.
     */
    private HashMap setDataSourceJson( HashMap value ) {
        _dataSourceJson = value;
        return value;
    }

    /**
     * Get JSON data source
     *@category Properties
     */
    public HashMap getDataSourceJson() {
        return _dataSourceJson;
    }

    private String _requestId;

    public String setRequestId( String value ) {
        _requestId = value;
        return value;
    }

    /**
     * Request ID. Will be echoed back in the response
     *@category Properties
     */
    public String getRequestId() {
        return _requestId;
    }

    private String _signature;

    public String setSignature( String value ) {
        _signature = value;
        return value;
    }

    /**
     * Signature key.
     *@category Properties
     */
    public String getSignature() {
        return _signature;
    }

    private String _agentId;

    public String setAgentId( String value ) {
        _agentId = value;
        return value;
    }

    /**
     * Agent ID. Will be echoed in the callback response.
     *@category Properties
     */
    public String getAgentId() {
        return _agentId;
    }

    /**
     * Splits the request ID on '/', takes the second segment, splits it on '|' and returns the
     * first piece; for example 'x/abc|def' gives 'abc'. A null request ID gives an empty string,
     * and a non-null one is expected to contain a '/'.
     */
    public String getUniqueId() {

        String id = "";

        if ( getRequestId() != null ) {
            String[] requestUrlSplit = NativeStringUtility.split( getRequestId() , "/" );
            String[] container = NativeStringUtility.split(requestUrlSplit[1] , "|" );

            id = container[0];
        }

        return id;
    }

    /**
     * Held only in memory: neither constructor sets it and toJson does not write it.
     */
    private IDataLayerUserContext _userContext;

    public IDataLayerUserContext setUserContext( IDataLayerUserContext value ) {
        _userContext = value;
        return value;
    }

    /**
     * DataLayerUserContext contains information used by IDataLayerAgent to filter results to the user.
     *@category Properties
     */
    public IDataLayerUserContext getUserContext() {
        return _userContext;
    }

    private HashMap _authenticationInfo;

    private HashMap setAuthenticationInfo(HashMap value) {
        _authenticationInfo = value;
        return value;
    }

    /**
     * Authentication info JSON.
     *@category Properties
     */
    public HashMap getAuthenticationInfo() {
        return _authenticationInfo;
    }

    public AgentRequest( CPJSONObject json ){

        // Content, authentication info and data source are converted only when their keys exist;
        // an absent key leaves that field null.
        if( json.containsKey( "Content" ) ) {
            setContent( NativeJSONUtility.convertJsonObjectToDictionary(json.resolveObjectForKey("Content")) );
        }
        // The string fields are read unconditionally; what resolveStringForKey returns for a
        // missing key is decided by CPJSONObject.
        setMethod( json.resolveStringForKey( "Method" ) );
        setSignature( json.resolveStringForKey( "Signature" ) );
        setRequestId( json.resolveStringForKey("RequestId") );
        setAgentId( json.resolveStringForKey("AgentId") );
        if( json.containsKey( AUTHENTICATION_INFO ) ) {
            setAuthenticationInfo( NativeJSONUtility.convertJsonObjectToDictionary(json.resolveObjectForKey( AUTHENTICATION_INFO )) );
        }
        if( json.containsKey( DATASOURCE ) ) {
            setDataSourceJson( NativeJSONUtility.convertJsonObjectToDictionary(json.resolveObjectForKey( DATASOURCE )) );
        }
    }

    /**
     * Builds a request with no signature, agent ID or user context; those stay null until they are
     * set.
     */
    public AgentRequest( String requestId , String method , HashMap content , HashMap authInfoJson , HashMap dataSourceJson ){

        setRequestId( requestId );
        setContent( content );
        setMethod( method );
        setAuthenticationInfo( authInfoJson );
        setDataSourceJson( dataSourceJson );
    }

    public HashMap toJson() {

        HashMap json = new HashMap();

        // Content and DataSource always go through JsonUtility.saveObject, even when null, while
        // the other keys are put only when they are non-null.
        JsonUtility.saveObject( json , "Content" , getContent() );
        if( getMethod() != null ) {
            json.put("Method" , getMethod() );
        }
        if( getRequestId() != null ) {
            json.put("RequestId" , getRequestId() );
        }
        if( getSignature() != null ) {
            json.put("Signature" , getSignature() );
        }
        if( getAgentId() != null ) {
            json.put("AgentId" , getAgentId() );
        }
        if ( getAuthenticationInfo() != null) {
            json.put( AUTHENTICATION_INFO, getAuthenticationInfo() );
        }
        JsonUtility.saveObject(json, DATASOURCE, getDataSourceJson());
        return json;
    }
}
