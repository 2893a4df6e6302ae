/*
 * Downloads an OData service's $metadata document and turns it into an ODataServiceMetadata model.
 * It also offers static mappings between Edm type names and dashboard or property descriptor
 * types. The authenticating getMetadata resolves credentials and then calls the credentialed
 * overload. That overload checks a static in-memory cache keyed by service URL and, when it needs
 * a fetch, calls getMetadataFromServer, which sends the HTTP request, captures the version header
 * and parses the XML on the task executor. Anonymous callbacks share state through small closure
 * classes whose fields are filled before the request or lookup starts, except the fields the
 * callbacks themselves set later.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.ProcessHeadersBlock;
import com.lorvotor.controls.RQHTTPUtils;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheUtility;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ODataMetadataParser {

	/**
	 * Bounds of the accepted version range; parse rejects anything below V3 or above V4.
	 */
	private static final double ODATA_V4 = 4.0;
	private static final double ODATA_V3 = 3.0;
	/**
	 * Sentinel meaning no version header was found, which lets parse fall back to the versions
	 * declared inside the document.
	 */
	private static final double ODATA_UNKNOWN_VERSION = 0.0;
    
    /**
     * Namespace URIs used only to resolve whatever prefixes a V3 document binds for the edmx and
     * metadata attributes, so lookups work whatever prefix text the service chose.
     */
    private static final String NS_V3_EDMX = "http://schemas.microsoft.com/ado/2007/06/edmx";
    private static final String NS_V3_METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    
    /**
     * Static, so every parser instance shares one store and a URL fetched by one instance can be
     * served to another.
     */
    private static IObjectCacheStorage _cache = new InMemoryCacheStorage("OData Metadata");
    
    /**
     * Carries the arguments of the authenticating getMetadata into the anonymous block that runs
     * once authentication info is available.
     */
    class GetMetadataClosure
    {
	    public ODataMetadataParser metadataParser;
		public IDataLayerContext context;
		public IDataLayerRequestContext requestContext;
		public BaseDataSource ds;
		public RequestCacheSettings cacheSettings;
		public String serviceUrl;
		public ObjectBlock successHandler;
		public DataLayerErrorBlock errorHandler;
    }
    /**
     * Entry point for callers without credentials; the result arrives only through successHandler
     * or errorHandler, never as a return value. The authentication handler's task is registered as
     * an internal task of the caller's task.
     */
    public void getMetadata(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, RequestCacheSettings cacheSettings, final String serviceUrl, TaskHandle task, ObjectBlock successHandler, DataLayerErrorBlock errorHandler)
    {
    	final GetMetadataClosure closure = new GetMetadataClosure();
		closure.context = context;
		closure.requestContext = requestContext;
		closure.ds = ds;
		closure.cacheSettings = cacheSettings;
		closure.serviceUrl = serviceUrl;
		closure.successHandler = successHandler;
		closure.errorHandler = errorHandler;
    	
    	closure.metadataParser = this;
    	
    	task.addInternalTask(ODataAuthenticationHandler.runWithAuthenticationInfo(closure.context, closure.requestContext, closure.ds,
    	        new DataLayerAuthenticatedSuccessBlock() {
    	            @Override
    	            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
    	                // A fresh handle is created and returned to the authentication handler;
    	                // the credentialed overload adds its own server work to this handle as
    	                // internal tasks.
    	                TaskHandle innerTask = new TaskHandle();
    	                closure.metadataParser.getMetadata(closure.context, closure.requestContext, closure.cacheSettings, closure.serviceUrl, closure.ds, authenticationInfo,
    	                    innerTask, closure.successHandler, closure.errorHandler);
    	                return innerTask;
    	            }
    	    }, closure.errorHandler));
   }

    /**
     * Besides the call arguments, block and cachedMetadata are filled in later by the cache
     * callbacks so the nested anonymous classes can reach them.
     */
    class GetMetadataWithCredentialsClosure
    {
	    public ODataMetadataParser metadataParser;
		public IDataLayerContext context;
		public IDataLayerRequestContext requestContext;
		public String serviceUrl;
		public BaseDataSource ds;
		public AuthenticationInfo credentials;
		public TaskHandle task;
		public ObjectBlock successHandler;
		public DataLayerErrorBlock errorHandler;

		public TEUniqueOperationCompletionBlock block;
		public Object cachedMetadata;
    }
    /**
     * Wraps the server fetch in a cache lookup and always delivers the metadata asynchronously
     * through successHandler.
     */
    public void getMetadata(IDataLayerContext context, IDataLayerRequestContext requestContext, RequestCacheSettings cacheSettings, final String serviceUrl, final BaseDataSource ds, final AuthenticationInfo credentials, final TaskHandle task, ObjectBlock successHandler, DataLayerErrorBlock errorHandler) 
    {
    	final GetMetadataWithCredentialsClosure closure = new GetMetadataWithCredentialsClosure();
		closure.context = context;
		closure.requestContext = requestContext;
		closure.serviceUrl = serviceUrl;
		closure.ds = ds;
		closure.credentials = credentials;
		closure.task = task;
		closure.successHandler = successHandler;
		closure.errorHandler = errorHandler;

		closure.metadataParser = this;
		
    	// Only the URL forms the key, so the same URL reached with different credentials or data
    	// sources shares one entry; for a serviceUrl S the key is "odata_service_metadata_"
    	// followed by S.
    	String key = "odata_service_metadata_" + closure.serviceUrl;
    	CacheUtility.getInstance().getCachedObject(_cache, closure.context.getTaskExecutor(), cacheSettings, key, new TEUniqueOperationBlock() {
    		public void invoke(TEUniqueOperationCompletionBlock block) {
                // Saved so the success and error blocks below, which run later, can complete the
                // cache operation.
                closure.block = block;
    			closure.task.addInternalTask(closure.metadataParser.getMetadataFromServer(closure.context, closure.requestContext, closure.serviceUrl, closure.ds, 
    					closure.credentials, 
	    					new DataLayerObjectSuccessBlock() {
	    	
	    						public void invoke(Object metadata) {
	                                // true tells the cache utility the operation produced
	                                // metadata.
	                                closure.block.invoke(true, metadata);
	    						}
	    					}, new DataLayerErrorBlock() {
	    						@Override
	    						public void invoke(ReportPlusError e) {
	                                // false passes the error instead of metadata back to the cache
	                                // utility.
	                                closure.block.invoke(false, e);
	    	                    }
	    				}));
    		}
    	}, new ObjectBlock() {
    		public void invoke(Object cachedMetadata) {
    		    // hand the result over asynchronously
                closure.cachedMetadata = cachedMetadata;
                // Running successHandler through the executor keeps it out of the cache callback;
                // a failure inside that async block is routed to errorHandler.
                closure.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
                    @Override
                    public void invoke() {
                        closure.successHandler.invoke(closure.cachedMetadata);
                    }
                }, closure.errorHandler);
    		}
    	}, closure.errorHandler);
    }

    /**
     * request starts null and is set only after buildAndExecute returns; odataVersion is written
     * by the header callback and read when the response is parsed.
     */
    class GetMetadataFromServerClosure
    {
        public IRequest request;
        public ODataMetadataParser metadataParser;
        public Number odataVersion;
        public IDataLayerContext context;
        public BaseDataSource ds;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;

        public Object response;
    }
    
    /**
     * Issues one GET for "/$metadata" relative to serviceUrl and returns a handle whose
     * cancellation aborts that request; the parsed model or an error arrives through the handlers.
     */
    public TaskHandle getMetadataFromServer(IDataLayerContext context, IDataLayerRequestContext requestContext, String serviceUrl, BaseDataSource ds, AuthenticationInfo credentials, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
    	final GetMetadataFromServerClosure closure = new GetMetadataFromServerClosure();
    	closure.context = context;
    	closure.ds = ds;
    	closure.successHandler = successHandler;
    	closure.errorHandler = errorHandler;
    	
    	closure.request = null;
    	TaskHandle mainTask = new TaskHandle(new DataLayerAsyncBlock() {
    		@Override
			public void invoke() {
    			if(closure.request != null)
    			{
    				closure.request.cancel(); 
    			}
    		}	
		});
		
		closure.metadataParser = this;
		// Reset so a missing header leaves the version null, which parse treats as unknown and
		// then reads from the document.
		closure.odataVersion = null;
		
        HttpRequestBuilder builder = ODataJSONClient.createHttpRequestBuilder(requestContext, serviceUrl, "/$metadata", SessionResponseType.XML, credentials, null, null,
            new ProcessHeadersBlock() {
                @Override
                public boolean invoke(int statusCode, HashMap headers) {
                    // Only the version is captured here; the status code and other headers are not
                    // used.
                    closure.odataVersion = getODataVersion(headers);
                    return false;
                }
            }, closure.ds.preemptiveAuthentication(), new RequestSuccessBlock() {
        	@Override
        	public void invoke(RequestBase r, Object response) {
                closure.response = response;
                closure.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
                    @Override
                    public void invoke() {
                        // $metadata response is expected to be XML
                        ODataServiceMetadata metadata = closure.metadataParser.parse(closure.odataVersion, (NativeXmlProxy) closure.response, closure.errorHandler);
                        if (metadata != null) {
                            closure.successHandler.invoke(metadata);
                        }
                    }
                }, closure.errorHandler);
        	}
        }, new RequestErrorBlock()
        {
			@Override
			public void invoke(RequestBase r, CloudError error) {
	           // A 404 most likely means the URL does not point at an OData service, so it gets a
	           // localized bad-URL message; other failures are converted with the data source id
	           // attached.
	           if (error.getErrorCode() == 404) {
                   String message = NativeDataLayerLocalizeUtil.localize("OData.BadServiceUrl");
                   closure.errorHandler.invoke(new ReportPlusError(message));
               }
               else {
                   closure.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, closure.ds.getId()));
               }
			}
        });
        
        closure.request = builder.buildAndExecute();
        
        return mainTask;
    }
    
    /**
     * Reads the V3-style DataServiceVersion header first and falls back to OData-Version; returns
     * null when neither is present. For a header value "3.0;" the trailing semicolon is removed,
     * leaving "3.0", which parses to 3.0 and is returned wrapped.
     */
    private Number getODataVersion(HashMap response)
    {
    	String version = RQHTTPUtils.getHeaderValue(response, "DataServiceVersion");
    	if(version == null)
            version = RQHTTPUtils.getHeaderValue(response, "OData-Version");
    	
    	if(version == null)
    	{
    		return null;
    	}
    	
    	// Only one trailing semicolon is stripped; text after any other separator would reach
    	// parseNumber unchanged.
    	if(NativeStringUtility.endsWith(version, ";"))
    	{
    		version = NativeStringUtility.substring(version,0, version.length()-1);
    	}
    	
    	return NativeDataLayerUtility.wrapDouble(NativeStringUtility.parseNumber(version));
    }
    
  
    /**
     * Resolves the protocol version, rejects unsupported ones by calling errorHandler and
     * returning null, and otherwise builds the model schema by schema.
     */
    public ODataServiceMetadata parse(Number odataVersion, NativeXmlProxy xml, DataLayerErrorBlock errorHandler)
    {
        double dataServiceVersion = 0;
        double maxDataServiceVersion = 0;
        double version;
        if(NativeDataLayerUtility.isNullDouble(odataVersion))
        {
            version = ODATA_UNKNOWN_VERSION;
        }
        else
        {
            version = NativeDataLayerUtility.unwrapDouble(odataVersion);
        }
        String mPrefix = null;
    	// Below 4 covers both a V3 header and the unknown sentinel, so the DataServices attributes
    	// are read only then; for a 4.0 header they are skipped and both document versions stay 0.
    	if(version < ODATA_V4)
        {
	        String edmxPrefix = xml.resolvePrefixForNamespace(NS_V3_EDMX);
	        
	        // find DataServices
	        NativeXmlElementProxy dataServices = xml.findFirstElementByName(addXmlnsPrefixToName(edmxPrefix, "DataServices"));
	
	        // check data services versions
	        mPrefix = dataServices.resolvePrefixForNamespace(NS_V3_METADATA);
	        
	        String dataServiceVersionStr = dataServices.getElementAttribute(addXmlnsPrefixToName(mPrefix, "DataServiceVersion"));
	        if (dataServiceVersionStr != null)
	        	dataServiceVersion = NativeStringUtility.parseNumber(dataServiceVersionStr);
	        
	        String maxDataServiceVersionStr = dataServices.getElementAttribute(addXmlnsPrefixToName(mPrefix, "MaxDataServiceVersion"));
	        if (maxDataServiceVersionStr != null)
	        	maxDataServiceVersion = NativeStringUtility.parseNumber(maxDataServiceVersionStr);
        }
        
        // Precedence: a positive MaxDataServiceVersion wins, then the header, then
        // DataServiceVersion. Examples: header 2.0 with Max 3.0 gives 3.0; Max 5.0 is capped to
        // 4.0; header 3.0 with only DataServiceVersion 1.0 stays 3.0.
        if (maxDataServiceVersion > 0)
        {
        	// if aquired max version - use it as the version
	        if (maxDataServiceVersion > ODATA_V4)
	        {
	        	// cap it at the highest supported version
	        	version = ODATA_V4;
	        }
	        else version = maxDataServiceVersion;
        }
        else if (version == ODATA_UNKNOWN_VERSION)
        {
        	// if no version came from the headers - use DataServiceVersion from $metadata
	        if (dataServiceVersion > 0)
	        {
	        	version = dataServiceVersion;
	        }
        }
        
        // The accepted range is 3.0 to 4.0 inclusive; for example, no header, no Max and
        // DataServiceVersion 2.0 leave version at 2.0 and produce the localized not-supported
        // error with that number.
        if (version < ODATA_V3 || version > ODATA_V4)
        {
        	String message = NativeDataLayerLocalizeUtil.localize("OData_VersionNotSupported", NativeStringUtility.convertNumberToString(version));
        	errorHandler.invoke(new ReportPlusError(message));
        	return null;
        }
        
        // The resolved version is stored so later steps, such as parseFunctionImport, can choose
        // V3 or V4 parsing through getIsVersion4.
        ODataServiceMetadata metadata = new ODataServiceMetadata(version);
        
        // Schemas are processed in document order, and several steps below depend on what earlier
        // schemas added.
        ArrayList schemas = xml.findElementsByName("Schema");
        for (int j = 0; j < schemas.size(); j++) 
        {
	        NativeXmlElementProxy schema = (NativeXmlElementProxy)schemas.get(j);
	    	String schemaNamespace = schema.getElementAttribute("Namespace");
	    	
	        // gather all the types
            String alias = schema.getElementAttribute("Alias");
            if (alias != null) {
                // Schemas without an Alias attribute register no alias.
                metadata.addAlias(alias, schemaNamespace);
            }

            // Entity and complex types are added before processBaseTypes runs so that the lookups
            // there can see every type declared in this schema.
            ArrayList elements = schema.findElementsByName("EntityType");
            for (int i = 0; i < elements.size(); i++) {
                metadata.addEntityType(parseEntityType(schemaNamespace, (NativeXmlElementProxy)elements.get(i)));
            }

            elements = schema.findElementsByName("ComplexType");
            for (int i = 0; i < elements.size(); i++) {
                metadata.addComplexType(parseComplexType(schemaNamespace, (NativeXmlElementProxy)elements.get(i)));
            }
            
            // process base types after parsing all other types, in order to guarantee that all base types are found
            processBaseTypes(metadata);
            
            // get associations
            elements = schema.findElementsByName("Association");
            for (int i = 0; i < elements.size(); i++) {
            	// parseAssociation returns null when an association does not have exactly two
            	// ends, and that null is passed on as is.
            	metadata.addAssociation(parseAssociation(schemaNamespace, (NativeXmlElementProxy)elements.get(i)));
            }
            
            // get all functions
            elements = schema.findElementsByName("Function");
            for (int i = 0; i < elements.size(); i++) {
            	// Functions must be added before the entity container is parsed, because V4
            	// function imports look their function up by name in metadata and can only find
            	// those from this or earlier schemas.
            	metadata.addFunction(parseFunction(schemaNamespace, (NativeXmlElementProxy)elements.get(i)));
            }
            
            // get entity container
            NativeXmlElementProxy entityContainerElement = schema.findFirstChildByName("EntityContainer");
            if (entityContainerElement != null) {
                ODataEntityContainer entityContainer = parseEntityContainer(schemaNamespace, entityContainerElement, metadata, mPrefix);
                metadata.addEntityContainer(entityContainer);
                // set default entity container
                if (entityContainer.getIsDefautEntityContainer()) {
                	metadata.setDefaultEntityContainer(entityContainer);
                }
            }
        }
        
        return metadata;
    }
    
	/**
	 * Builds an entity type from its Name and BaseType attributes, an OpenType flag that defaults
	 * to false, key names taken from the Key element's PropertyRef children, and its properties
	 * and navigation properties. BaseType is kept only as a name here and resolved later by
	 * processBaseTypes.
	 */
	private ODataEntityType parseEntityType(String schemaNamespace, NativeXmlElementProxy elementProxy) 
    {
        String name = elementProxy.getElementAttribute("Name");
        ODataEntityType entityType = new ODataEntityType(schemaNamespace, name);
        // base type name
        entityType.setBaseTypeName(elementProxy.getElementAttribute("BaseType"));
        // is open type
        boolean isOpenType = false;
        String isOpenTypeStr = elementProxy.getElementAttribute("OpenType");
        if (isOpenTypeStr != null)
        	isOpenType = NativeDataLayerUtility.toBoolean(isOpenTypeStr);
        entityType.setIsOpenType(isOpenType);
        
        // Add keys
        NativeXmlElementProxy keyProxy = elementProxy.findFirstChildByName("Key");
        if (keyProxy != null) {
            ArrayList keyPropertyRefs = keyProxy.findElementsByName("PropertyRef");
            for (int i = 0; i < keyPropertyRefs.size(); i++) {
                NativeXmlElementProxy propertyRefProxy = (NativeXmlElementProxy)keyPropertyRefs.get(i);
                // Only the Name of each PropertyRef is stored, in document order.
                entityType.addKey(propertyRefProxy.getElementAttribute("Name"));
            }
        }
        
        // Add properties
        ArrayList properties = elementProxy.findElementsByName("Property");
        for (int i = 0; i < properties.size(); i++) {
            entityType.addProperty(parseProperty((NativeXmlElementProxy)properties.get(i)));
        }

        // Add navigation properties
        ArrayList navigationProperties = elementProxy.findElementsByName("NavigationProperty");
        for (int i = 0; i < navigationProperties.size(); i++) {
            entityType.addNavigationProperty(parseNavigationProperty((NativeXmlElementProxy)navigationProperties.get(i)));
        }
        return entityType;
    }
	
	/**
	 * Same as parseEntityType without keys or navigation properties; BaseType is likewise resolved
	 * later by processBaseTypes.
	 */
	private ODataComplexType parseComplexType(String schemaNamespace, NativeXmlElementProxy elementProxy) 
    {
        String name = elementProxy.getElementAttribute("Name");
        ODataComplexType complexType = new ODataComplexType(schemaNamespace, name);
        // base type name
        complexType.setBaseTypeName(elementProxy.getElementAttribute("BaseType"));
        // is open type
        boolean isOpenType = false;
        String isOpenTypeStr = elementProxy.getElementAttribute("OpenType");
        if (isOpenTypeStr != null)
        	isOpenType = NativeDataLayerUtility.toBoolean(isOpenTypeStr);
        complexType.setIsOpenType(isOpenType);
        // Add properties
        ArrayList properties = elementProxy.findElementsByName("Property");
        for (int i = 0; i < properties.size(); i++) {
        	complexType.addProperty(parseProperty((NativeXmlElementProxy)properties.get(i)));
        }
        return complexType;
    }
	
	/**
	 * Keeps only Name and Type; the type stays a raw string such as Edm.Int32, ready for the
	 * static mapping methods below.
	 */
	private ODataProperty parseProperty(NativeXmlElementProxy propertyProxy) 
	{
	        String name = propertyProxy.getElementAttribute("Name");
	        String type = propertyProxy.getElementAttribute("Type");
	        return new ODataProperty(name, type);
	}

	/**
	 * The presence of a Type attribute decides the form: V4 navigation properties carry Type and
	 * Partner, V3 ones carry Relationship, ToRole and FromRole.
	 */
	private ODataBaseNavigationProperty parseNavigationProperty(NativeXmlElementProxy propertyProxy)
	{
	        String name = propertyProxy.getElementAttribute("Name");
	        // if Type is specified, it is OData v4 - if not, it is OData v3
	        String type = propertyProxy.getElementAttribute("Type");
	        
	        if (type != null) {
	        	String partner = propertyProxy.getElementAttribute("Partner");
	        	return new ODataNavigationPropertyV4(name, type, partner);
	        }
	        else {
	        	// V3 navigation property
	        	String relationship = propertyProxy.getElementAttribute("Relationship");
	        	String toRole = propertyProxy.getElementAttribute("ToRole");
	        	String fromRole = propertyProxy.getElementAttribute("FromRole");
	        	return new ODataNavigationPropertyV3(name, relationship, toRole, fromRole);
	        }
	}

	/**
	 * Links each type that names a base type to the type found under that name in metadata, with
	 * entity types looked up among entity types and complex types among complex types.
	 */
	private void processBaseTypes(ODataServiceMetadata metadata) 
	{
		// check all entity types for base type
		ArrayList allEntityTypes = metadata.getAllEntityTypes();
		for (int i = 0; i < allEntityTypes.size(); i++) {
			ODataEntityType type = (ODataEntityType)allEntityTypes.get(i);
			if (type.getBaseTypeName() != null) {
				// find and set base type
				type.setBaseType(metadata.getEntityType(type.getBaseTypeName()));
			}
		}
		
		// check all complex types for base type
		ArrayList allComplexTypes = metadata.getAllComplexTypes();
		for (int i = 0; i < allComplexTypes.size(); i++) {
			ODataComplexType complexType = (ODataComplexType)allComplexTypes.get(i);
			if (complexType.getBaseTypeName() != null) {
				// find and set base type
				complexType.setBaseType(metadata.getComplexType(complexType.getBaseTypeName()));
			}
		}
	}
	
	/**
	 * Returns null unless exactly two End elements are found; the first one in document order
	 * becomes end1.
	 */
	private ODataAssociation parseAssociation(String schemaNamespace, NativeXmlElementProxy elementProxy)
	{
		String name = elementProxy.getElementAttribute("Name");
		ArrayList ends = elementProxy.findElementsByName("End");
		if (ends == null || ends.size() != 2) {
			return null;
		}
		
		ODataAssociationEnd end1 = parseAssociationEnd((NativeXmlElementProxy)ends.get(0));
		ODataAssociationEnd end2 = parseAssociationEnd((NativeXmlElementProxy)ends.get(1));
		
		return new ODataAssociation(schemaNamespace, name, end1, end2);
	}
	
	private ODataAssociationEnd parseAssociationEnd(NativeXmlElementProxy elementProxy)
	{
		String type = elementProxy.getElementAttribute("Type");
		String role = elementProxy.getElementAttribute("Role");
		String multiplicity = elementProxy.getElementAttribute("Multiplicity");
		return new ODataAssociationEnd(type, role, oDataMultiplicityFromString(multiplicity));
	}
	
	/**
	 * value must be non-null because equals is called on it. "0..1" and "1" map directly, and
	 * every other string, such as "*", maps to MANY.
	 */
	private ODataMultiplicity oDataMultiplicityFromString(String value) 
	{
		if (value.equals("0..1")) {
			return ODataMultiplicity.ODATA_MULTIPLICITY_ZERO_ONE;
		}
		else if (value.equals("1")) {
			return ODataMultiplicity.ODATA_MULTIPLICITY_ONE;
		}
		else return ODataMultiplicity.ODATA_MULTIPLICITY_MANY;
	}
	
	/**
	 * A V3-style ReturnType attribute is used when present; otherwise the Type of a ReturnType
	 * child element is used, so one of the two must exist.
	 */
	private ODataFunction parseFunction(String schemaNamespace, NativeXmlElementProxy elementProxy)
	{
		String name = elementProxy.getElementAttribute("Name");
		String returnType = elementProxy.getElementAttribute("ReturnType"); 
		if (returnType == null) {
			// may be in the ReturnType child
			NativeXmlElementProxy returnTypeElement = elementProxy.findFirstChildByName("ReturnType");
			returnType = returnTypeElement.getElementAttribute("Type");
		}
		// create new function
		ODataFunction function = new ODataFunction(schemaNamespace, name, returnType);
		// parse any parameters
        ArrayList elements = elementProxy.findElementsByName("Parameter");
        for (int i = 0; i < elements.size(); i++) {
        	function.addParameter(parseParameter((NativeXmlElementProxy)elements.get(i)));
        }
        return function;
	}
	
	/**
	 * Builds a container with its entity sets and function imports. It is treated as the default
	 * unless an IsDefaultEntityContainer attribute under the metadata prefix says otherwise, so on
	 * the V4 path, where mPrefix is null, the plain attribute name is looked up instead.
	 */
	private ODataEntityContainer parseEntityContainer(String schemaNamespace, NativeXmlElementProxy elementProxy, ODataServiceMetadata metadata, String mPrefix) 
	{
        String name = elementProxy.getElementAttribute("Name");
        String isDefaultEntityContainerStr = elementProxy.getElementAttribute(addXmlnsPrefixToName(mPrefix, "IsDefaultEntityContainer"));
        boolean isDefaultEntityContainer = true;
        if (isDefaultEntityContainerStr != null) {
        	isDefaultEntityContainer = NativeDataLayerUtility.toBoolean(isDefaultEntityContainerStr);
        }
        ODataEntityContainer entityContainer = new ODataEntityContainer(schemaNamespace, name, isDefaultEntityContainer, metadata);

        // parse entity sets
        ArrayList elements = elementProxy.findElementsByName("EntitySet");
        for (int i = 0; i < elements.size(); i++) {
            entityContainer.addEntitySet(parseEntitySet(schemaNamespace, (NativeXmlElementProxy)elements.get(i)));
        }

        // parse function imports
        elements = elementProxy.findElementsByName("FunctionImport");
        for (int i = 0; i < elements.size(); i++) {
            entityContainer.addFunctionImport(parseFunctionImport(schemaNamespace, (NativeXmlElementProxy)elements.get(i), metadata));
        }

        return entityContainer;
    }
    
    /**
     * The entity type is kept as the qualified name string written in the document, not resolved
     * to an ODataEntityType.
     */
    private ODataEntitySet parseEntitySet(String schemaNamespace, NativeXmlElementProxy elementProxy) 
    {
        String name = elementProxy.getElementAttribute("Name");
        String entityType = elementProxy.getElementAttribute("EntityType");
        return new ODataEntitySet(schemaNamespace, name, entityType);
    }
    
    /**
     * For V4 the import refers to a Function by qualified name and is paired with whatever
     * metadata.getFunction returns for it. For V3 the return type and parameters are declared
     * inline, and a missing ReturnType, whether attribute or child, leaves returnType null.
     */
    private ODataFunctionImport parseFunctionImport(String schemaNamespace, NativeXmlElementProxy elementProxy, ODataServiceMetadata metadata)
    {
    	ODataFunctionImport functionImport = null;
        String name = elementProxy.getElementAttribute("Name");
        
        if (metadata.getIsVersion4()) {
        	// V4 function import
            String functionQName = elementProxy.getElementAttribute("Function");
            ODataFunction function = metadata.getFunction(functionQName);
            functionImport = new ODataFunctionImportV4(schemaNamespace, name, functionQName, function);
        }
        else {
            // V3 function import
            String returnType = elementProxy.getElementAttribute("ReturnType"); 
            if (returnType == null) {
            	// may be in the ReturnType child
                NativeXmlElementProxy returnTypeElement = elementProxy.findFirstChildByName("ReturnType");
                if (returnTypeElement != null) {
	            	returnType = returnTypeElement.getElementAttribute("Type");
    	        }
            }
            functionImport = new ODataFunctionImportV3(schemaNamespace, name, returnType);
            
            // add parameters
            ArrayList elements = elementProxy.findElementsByName("Parameter");
            for (int i = 0; i < elements.size(); i++) {
            	((ODataFunctionImportV3)functionImport).addParameter(parseParameter((NativeXmlElementProxy)elements.get(i)));
            }
        }

        return functionImport;
    }
	
	/**
	 * Mode defaults to In, and unrecognised strings also leave it In; Nullable defaults to true
	 * when the attribute is absent.
	 */
	private ODataParameter parseParameter(NativeXmlElementProxy elementProxy)
	{
		String name = elementProxy.getElementAttribute("Name");
		String type = elementProxy.getElementAttribute("Type");
		String modeStr = elementProxy.getElementAttribute("Mode");
		ODataParameterMode mode = ODataParameterMode.ODATA_PARAMETER_MODE_IN;
		if (modeStr != null) {
			if (modeStr.equals("In")) {
				mode = ODataParameterMode.ODATA_PARAMETER_MODE_IN;
			}
			else if (modeStr.equals("InOut")){
				mode = ODataParameterMode.ODATA_PARAMETER_MODE_IN_OUT;
			}
			else if (modeStr.equals("Out")) {
				mode = ODataParameterMode.ODATA_PARAMETER_MODE_OUT;
			}
		}
		
		boolean isNullable = true;
		String isNullableStr = elementProxy.getElementAttribute("Nullable");
		if (isNullableStr != null) {
			isNullable = NativeDataLayerUtility.toBoolean(isNullableStr);
		}
		
		return new ODataParameter(name, type, mode, isNullable);
	}
	
	/**
	 * Joins a namespace prefix and a local name: prefix "edmx" with "DataServices" gives
	 * "edmx:DataServices", while a null or empty prefix returns the bare name so default-namespace
	 * documents still match.
	 */
	private String addXmlnsPrefixToName(String prefix, String name) 
	{
	        if (prefix != null && prefix.length() > 0) {
	            return prefix + ":" + name;
	        } else {
	            return name;
	        }
	    }
	
	/**
	 * Integer and floating Edm types both become NUMBER. Edm.Time and Edm.Duration become strings,
	 * and Edm.Boolean and any unlisted or unknown name fall through to STRING1.
	 */
	public static DashboardDataType mapEdmTypeToDashboardDataType(String type) 
    {
		if (type.equals("Edm.String")) 
        {
			return DashboardDataType.STRING1; 
		}
		else if (type.equals("Edm.Decimal") ||
			    	 type.equals("Edm.Double") ||
                     type.equals("Edm.Single") ||
                     type.equals("Edm.Float")) 
        {
			return DashboardDataType.NUMBER;
		}
		else if (type.equals("Edm.Int16") ||
			    	 type.equals("Edm.Int32") ||
                     type.equals("Edm.Int64") ||
                     type.equals("Edm.Byte") ||
                     type.equals("Edm.SByte")) 
        {
			return DashboardDataType.NUMBER;
		}
		else if (type.equals("Edm.Date")) 
        {
			return DashboardDataType.DATE; 
		}
		else if (type.equals("Edm.DateTime")) 
        {
			return DashboardDataType.DATE_TIME;
		}
		else if (type.equals("Edm.DateTimeOffset")) 
        {
			return DashboardDataType.DATE_TIME;
		}
		else if (type.equals("Edm.Time") || 
                 type.equals("Edm.Duration")) 
        {
			return DashboardDataType.STRING1;
		}
		else if (type.equals("Edm.TimeOfDay")) 
        {
			return DashboardDataType.TIME;
		}
		else 
        {
			return DashboardDataType.STRING1; 
		}
    }

	/**
	 * Unlike the dashboard mapping, integers map to INT, floating types to DOUBLE1 and Edm.Boolean
	 * to BOOL; unknown names still become STRING1.
	 */
	public static PropertyDescriptorType mapEdmTypeToPropertyDescriptorType(String type) 
    {
        if (type.equals("Edm.String"))
        {
            return PropertyDescriptorType.STRING1;
        }
        else if (type.equals("Edm.Decimal") ||
        		 type.equals("Edm.Double") ||
                 type.equals("Edm.Single") ||
                 type.equals("Edm.Float")) 
        {
            return PropertyDescriptorType.DOUBLE1;
        }
        else if (type.equals("Edm.Int16") ||
        		 type.equals("Edm.Int32") ||
                 type.equals("Edm.Int64") ||
                 type.equals("Edm.Byte") ||
                 type.equals("Edm.SByte")) 
        {
            return PropertyDescriptorType.INT;
        }
        else if (type.equals("Edm.Date")) 
        {
            return PropertyDescriptorType.DATE;
        }
        else if (type.equals("Edm.DateTime")) 
        {
            return PropertyDescriptorType.DATE_TIME;
        }
        else if (type.equals("Edm.DateTimeOffset")) 
        {
            return PropertyDescriptorType.DATE_TIME;
        }
        else if (type.equals("Edm.Time") || 
                 type.equals("Edm.Duration")) 
        {
            return PropertyDescriptorType.STRING1;
        }
        else if (type.equals("Edm.TimeOfDay")) 
        {
            return PropertyDescriptorType.TIME;
        }
        else if(type.equals("Edm.Boolean"))
        {
            return PropertyDescriptorType.BOOL;
        }
        else 
        { 
        	return PropertyDescriptorType.STRING1;
        }
    }
    
    /**
     * Reverse mapping that is not a round trip: every NUMBER becomes Edm.Double, even one that
     * came from Edm.Int32, and DATE_TIME always becomes Edm.DateTimeOffset. Any other enum value
     * returns null.
     */
    public static String mapDashboardDataTypeToEdmType(DashboardDataType type) 
    {
        switch (type) {
			case STRING1:
				return "Edm.String";
			case NUMBER:
				return "Edm.Double";
			case DATE:
				return "Edm.Date";
			case DATE_TIME:
				return "Edm.DateTimeOffset";
			case TIME:
				return "Edm.TimeOfDay";
			default:
				return null;
        }
    }  
}
