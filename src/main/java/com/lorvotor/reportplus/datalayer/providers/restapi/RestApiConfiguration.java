/*
 * Builds a REST connector's settings from a parsed JSON map and turns them into request URLs. The
 * JSON constructor first runs the no-argument constructor so every collection exists. It then
 * reads, in order: URL and headers, extensions, request parameters, provider fields with their
 * column configs, iteration settings, optional default pagination, and a request body producer.
 * Extensions are loaded before fields and the body producer because both resolve extensions by
 * name. The lookup methods scan the provider field list, and buildUrl merges each request
 * parameter's output into the service URL's query string.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.RQHTTPUtils;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds everything needed to call one REST service and map its JSON response to provider fields;
 * most setters return the value they store.
 */
public class RestApiConfiguration {
    private String _connectorName;

    public String setConnectorName(String value) {
        return this._connectorName = value;
    }

    public String getConnectorName() {
        return this._connectorName;
    }

    private String _serviceUrl;

    public String setServiceUrl(String value) {
        return this._serviceUrl = value;
    }

    public String getServiceUrl() {
        return this._serviceUrl;
    }

    /**
     * Replaced in the JSON constructor by whatever loadCPDictionary returns for "serviceHeaders".
     */
    private HashMap _serviceHeaders;

    public HashMap setServiceHeaders(HashMap value) {
        return this._serviceHeaders = value;
    }

    public HashMap getServiceHeaders() {
        return this._serviceHeaders;
    }

    /**
     * Stays null unless the JSON's requestBodyProducer "type" names a loaded extension that
     * implements IRequestBodyProducer.
     */
    private IRequestBodyProducer _requestBodyProducer;

    public IRequestBodyProducer setRequestBodyProducer(IRequestBodyProducer value) {
        return this._requestBodyProducer = value;
    }

    public IRequestBodyProducer getRequestBodyProducer() {
        return this._requestBodyProducer;
    }

    /**
     * Provider fields in JSON order; field, fieldByInternalName and allFieldNames all scan this
     * list front to back.
     */
    private ArrayList _providerFields;

    public ArrayList setProviderFields(ArrayList value) {
        return this._providerFields = value;
    }

    public ArrayList getProviderFields() {
        return this._providerFields;
    }

    /**
     * Request parameters in JSON order; buildUrl calls each one in this order.
     */
    private ArrayList _restApiRequestParameters;

    public ArrayList setRestApiRequestParameters(ArrayList value) {
        return this._restApiRequestParameters = value;
    }

    public ArrayList getRestApiRequestParameters() {
        return this._restApiRequestParameters;
    }

    private int _iterationDepth;

    public int setIterationDepth(int value) {
        return this._iterationDepth = value;
    }

    public int getIterationDepth() {
        return this._iterationDepth;
    }

    private ArrayList _iterationLevelConfig;

    public ArrayList setIterationLevelConfig(ArrayList value) {
        return this._iterationLevelConfig = value;
    }

    public ArrayList getIterationLevelConfig() {
        return this._iterationLevelConfig;
    }

    private String _defaultProjectionUrlParameterName;

    public String setDefaultProjectionUrlParameterName(String value) {
        return this._defaultProjectionUrlParameterName = value;
    }

    public String getDefaultProjectionUrlParameterName() {
        return this._defaultProjectionUrlParameterName;
    }

    /**
     * The default pagination object, when configured, is added here, to the request processors, or
     * to both, depending on which interfaces it implements.
     */
    private ArrayList _preparers;

    public ArrayList setPreparers(ArrayList value) {
        return this._preparers = value;
    }

    public ArrayList getPreparers() {
        return this._preparers;
    }

    private ArrayList _requestProcessors;

    public ArrayList setRequestProcessors(ArrayList value) {
        return this._requestProcessors = value;
    }

    public ArrayList getRequestProcessors() {
        return this._requestProcessors;
    }

    private String _defaultFilteringParameterName;

    public String setDefaultFilteringParameterName(String value) {
        return this._defaultFilteringParameterName = value;
    }

    public String getDefaultFilteringParameterName() {
        return this._defaultFilteringParameterName;
    }

    private RestApiRequestPerformer _requestPerformer;

    public RestApiRequestPerformer setRequestPerformer(RestApiRequestPerformer value) {
        return this._requestPerformer = value;
    }

    public RestApiRequestPerformer getRequestPerformer() {
        return this._requestPerformer;
    }

    /**
     * Extensions keyed by their name in the JSON "extensions" section; the setter is private, so
     * only the constructors fill this map.
     */
    private HashMap _extensions;

    private HashMap setExtensions(HashMap value) {
        return this._extensions = value;
    }

    public HashMap getExtensions() {
        return this._extensions;
    }

    private boolean _preemptiveAuthentication;

    public boolean setPreemptiveAuthentication(boolean value) {
        return this._preemptiveAuthentication = value;
    }

    public boolean getPreemptiveAuthentication() {
        return this._preemptiveAuthentication;
    }

    private boolean _anonymous;

    public boolean setAnonymous(boolean value) {
        return this._anonymous = value;
    }

    public boolean getAnonymous() {
        return this._anonymous;
    }

    /**
     * Private setter; the JSON constructor assigns the provider as its last step.
     */
    private OAuthProvider _oAuthProvider;

    private OAuthProvider setOAuthProvider(OAuthProvider value) {
        return this._oAuthProvider = value;
    }

    public OAuthProvider getOAuthProvider() {
        return this._oAuthProvider;
    }

    /**
     * Creates the request performer and empty collections; the JSON constructor calls this first
     * so its later add and put calls have a target.
     */
    public RestApiConfiguration() {
        this.setRequestPerformer(new RestApiRequestPerformer());
        this.setPreparers(new ArrayList());
        this.setRequestProcessors(new ArrayList());
        this.setRestApiRequestParameters(new ArrayList());
        this.setExtensions(new HashMap());
        this.setProviderFields(new ArrayList());
        this.setServiceHeaders(new HashMap());
    }

    /**
     * Loads the resource named jsonResourceName plus ".json" relative to scope, so "myApi" reads
     * "myApi.json", and deserializes it to a map.
     */
    public static HashMap readJson(Class<?> scope, String jsonResourceName) {
        String jsonStr = NativeConnectorsUtility.loadResource(scope, jsonResourceName + ".json");
        return NativeJSONUtility.deserialize(jsonStr);
    }

    /**
     * Same as the three-argument constructor with an empty override map.
     */
    public RestApiConfiguration(HashMap json, OAuthProvider oAuthProvider) {
        this(json, new HashMap(), oAuthProvider);
    }

    public RestApiConfiguration(HashMap json, HashMap customParamsOverride, OAuthProvider oauthProvider) {
        this();

        // A null override map is treated as empty, so the get and putAll calls below work.
        if (customParamsOverride == null)customParamsOverride = new HashMap();

        // Built-in factories keyed by custom_type, pagination type or aggregation builder name;
        // putAll runs after them, so a caller entry such as "offset-pagination" replaces the
        // built-in one.
        HashMap customParams = new HashMap();
        customParams.put("hierarchy_level", new RequestParameterHierarchy());
        customParams.put("projection_parameter", new RestApiProjectionRequestParameter());
        customParams.put("offset-pagination", new RestApiOffsetPagination());
        customParams.putAll(customParamsOverride);


        // Named property maps that provider field entries can copy from through their "inherit"
        // key.
        HashMap baseInstances = (HashMap) JsonUtility.loadObject(json, "baseInstances");

        // Prototypes chosen by the "type" of each fieldJsonReadConfigurators entry.
        HashMap jsonConfiguratorTypes = new HashMap();
        jsonConfiguratorTypes.put("fromSubDictionary", new FieldJsonReadFromSubDictionary());
        jsonConfiguratorTypes.put("removePrefix", new FieldJsonRemovePrefix());
        jsonConfiguratorTypes.put("objectProperty", new JsonObjectPropertyReadConfigurator());

        HashMap fieldJsonReadConfigurators = this.loadJsonFieldConfigurators(json, jsonConfiguratorTypes);

        String defaultJsonConfiguratorName = JsonUtility.loadString(json, "defaultJsonConfiguratorName");

        // When defaultJsonConfiguratorName is set, the default comes from the named configurators
        // loaded above; otherwise a FieldJsonReadDefaultConfigurator is used.
        IFieldJsonReadConfigurator defaultFieldJsonReadConfigurator = defaultJsonConfiguratorName != null ? (IFieldJsonReadConfigurator) fieldJsonReadConfigurators.get(defaultJsonConfiguratorName) : new FieldJsonReadDefaultConfigurator();

        // Two-step lookup: if "defaultDateFormatName" is "isoDate", the format is the string
        // stored under the key "isoDate".
        String defaultDateTimeFormat = loadSettingByRef(json, "defaultDateTimeFormatName");
        String defaultDateFormat = loadSettingByRef(json, "defaultDateFormatName");

        this.setServiceUrl(JsonUtility.loadString(json, "ServiceUrl"));
        this.setServiceHeaders(JsonUtility.loadCPDictionary(json, "serviceHeaders"));
        this.setDefaultProjectionUrlParameterName(JsonUtility.loadString(json, "defaultProjectionUrlParameterName"));
        this.setDefaultFilteringParameterName(JsonUtility.loadString(json, "defaultFilteringParameterName"));


        ArrayList requestParametersJson = (ArrayList) JsonUtility.loadObject(json, "requestParameters");
        // Extension prototypes come from the caller's override map under
        // "configurationExtensionsPrototypes", not from the JSON.
        HashMap configurationExtensionsPrototypes = (HashMap) customParamsOverride.get("configurationExtensionsPrototypes");
        if (configurationExtensionsPrototypes == null) configurationExtensionsPrototypes = new HashMap();
        // Load extensions

        HashMap extensionsSection = (HashMap) JsonUtility.loadObject(json, "extensions");
        // Each extension entry's "type" selects a prototype. A prototype that is an
        // IConfigurationObjectFactory builds a new instance from the entry. Any other prototype is
        // stored as is, so entries of the same type share one object.
        if (extensionsSection != null) {
            ArrayList extensionNames = NativeDataLayerUtility.getJsonKeysList(extensionsSection);
            for (String extensionName : (ArrayList<String>)extensionNames) {
                HashMap entry = (HashMap) extensionsSection.get(extensionName);
                String cfgType = JsonUtility.loadString(entry, "type");
                Object prototypeInstance = configurationExtensionsPrototypes.get(cfgType);
                this.getExtensions().put(extensionName, prototypeInstance instanceof IConfigurationObjectFactory ? ((IConfigurationObjectFactory) prototypeInstance).create(entry) : prototypeInstance);
            }
        }

        // The null check in the loop condition yields an empty parameter list when
        // "requestParameters" is absent. An entry with custom_type is built by the matching
        // factory from customParams; otherwise it becomes a plain RestApiRequestParameter.
        for (int i = 0; requestParametersJson != null && i < requestParametersJson.size(); i++) {
            HashMap requestParameterEntry = (HashMap) requestParametersJson.get(i);
            String customType = JsonUtility.loadString(requestParameterEntry, "custom_type");

            RestApiRequestParameter requestParameter = customType != null
                    ? ((RestApiRequestParameterFactory) customParams.get(customType)).restApiRequestParameter(requestParameterEntry)
                    : new RestApiRequestParameter(requestParameterEntry);

            this.getRestApiRequestParameters().add(requestParameter);
        }

        HashMap jsonParseConfig = (HashMap) JsonUtility.loadObject(json, "jsonParseConfig");

        // Column configs serve two roles: they are looked up per field by createColumnConfig, or
        // they become the fields themselves when apiProviderFields is absent.
        ArrayList columnsConfig = (ArrayList) JsonUtility.loadObject(jsonParseConfig, "columnsConfig");

        ArrayList providerFieldsJson = (ArrayList) JsonUtility.loadObject(json, "apiProviderFields");

        // With apiProviderFields, each entry is merged with its base instance, built into a field,
        // and given a column config and an aggregation expression; this order matters because the
        // column config reads the constructed field.
        if (providerFieldsJson != null) {
            for (int i = 0; i < providerFieldsJson.size(); i++) {
                HashMap providerFieldEntry = (HashMap) providerFieldsJson.get(i);

                // Must run before the field is constructed so that inherited keys are read as if
                // written in the entry.
                addInheritedProperties(providerFieldEntry, baseInstances);

                RestApiProviderField providerField = new RestApiProviderField(providerFieldEntry);

                providerField.setColumnConfig(createColumnConfig(providerField,
                        defaultFieldJsonReadConfigurator, fieldJsonReadConfigurators, columnsConfig,
                        defaultDateTimeFormat, defaultDateFormat, this.getExtensions()));

                // Runs after the column config is set, using the same customParams map that
                // supplies request parameter factories.
                this.initAggregationExpression(providerField, customParams);

                this.getProviderFields().add(providerField);
            }
        }
        else {
            // Without apiProviderFields, each column config entry becomes one field directly, with
            // no inheritance or aggregation setup.
            for (int i = 0; i < columnsConfig.size(); i++) {
                HashMap columnConfigJson = (HashMap) columnsConfig.get(i);

                this.getProviderFields().add(RestApiProviderField.createWithColumnConfig(columnConfigJson));
            }
        }

        this.setIterationDepth(JsonUtility.loadInt(jsonParseConfig, "iterationDepth"));
        // Stored as the raw list from jsonParseConfig; null if the key is absent.
        this.setIterationLevelConfig((ArrayList) JsonUtility.loadObject(jsonParseConfig, "iterationLevelConfig"));

        // Pagination is configured only when useDefaultPagination is true; a missing flag counts
        // as false. The type "next-page-url" is built directly, and any other type, such as
        // "offset-pagination", is created by the factory registered under that name in
        // customParams.
        boolean useDefaultPagination = JsonUtility.loadBool(json, "useDefaultPagination",false);
        if (useDefaultPagination) {
            HashMap defaultPagination = (HashMap) JsonUtility.loadObject(json, "default-pagination");
            String paginationType = JsonUtility.loadString(defaultPagination, "pagination-type");
            Object pagination;
            if (paginationType.equals("next-page-url"))
                pagination = new RestApiNextPageUrlPagination(defaultPagination);
            else
                pagination = ((IConfigurationObjectFactory)customParams.get(paginationType)).create(defaultPagination);

            // The same object can act both before requests and on responses, so it is registered
            // for each role it implements.
            if (pagination instanceof IRestApiRequestPreparer) this.getPreparers().add(pagination);
            if (pagination instanceof IRestApiResponseProcessor) this.getRequestProcessors().add(pagination);
        }

        HashMap requestBodyProducerJson = (HashMap) JsonUtility.loadObject(json, "requestBodyProducer");
        // A body producer is picked only by referring to an extension; a missing type, an unknown
        // name or an extension of another kind leaves the producer null.
        if (requestBodyProducerJson != null) {
            String rbpType = JsonUtility.loadString(requestBodyProducerJson, "type");
            if (rbpType != null && this.getExtensions().containsKey(rbpType)) {
                Object producerExtension = this.getExtensions().get(rbpType);
                if (producerExtension instanceof IRequestBodyProducer) {
                    this.setRequestBodyProducer((IRequestBodyProducer) producerExtension);
                }
            }
        }

        this.setOAuthProvider(oauthProvider);
    }

    /**
     * Keeps an expression already set on the field. Otherwise, if the field names a builder, it
     * looks that builder up in customParams and stores the expression it produces.
     */
    private void initAggregationExpression(RestApiProviderField providerField, HashMap customParams) {
        if (providerField.getAggregationExpression() != null) return;
        if (providerField.getAggregationExpressionBuilder() == null) return;

        IRestApiAggregationExpressionBuilder builder = (IRestApiAggregationExpressionBuilder) customParams.get(providerField.getAggregationExpressionBuilder());
        providerField.setAggregationExpression(builder.aggregationExpression(providerField));
    }

    /**
     * Returns null when the reference key is absent or when the setting it names is absent.
     */
    private static String loadSettingByRef(HashMap json, String settingRef) {
        String v = null;
        String settingName = JsonUtility.loadString(json, settingRef);
        if (settingName != null) v = JsonUtility.loadString(json, settingName);
        return v;
    }

    /**
     * Mutates entry in place, copying only keys it lacks from baseInstances[inherit]. Example:
     * entry {inherit:"b", type:"x"} with base {type:"y", label:"L"} gains label "L" and keeps type
     * "x". Entries without "inherit" are left unchanged.
     */
    private static void addInheritedProperties(HashMap entry, HashMap baseInstances) {
        String inherit = JsonUtility.loadString(entry, "inherit");
        if (inherit == null) return;
        HashMap baseInstance = (HashMap) JsonUtility.loadObject(baseInstances, inherit);
        ArrayList keys = NativeDataLayerUtility.getJsonKeysList(baseInstance);
        for (String k : (ArrayList<String>)keys) {
            if (!entry.containsKey(k)) // the inheriting has priority
                entry.put(k, baseInstance.get(k));
        }
    }

    /**
     * Returns an empty map when the section is absent. Each named entry's "type" selects a
     * prototype whose create builds the configurator from that entry. The result is keyed by the
     * entry name, which fields reference as their json configurator name.
     */
    private static HashMap loadJsonFieldConfigurators(HashMap json, HashMap jsonFieldConfiguratorTypes) {
        HashMap dict = new HashMap();
        HashMap section = (HashMap) JsonUtility.loadObject(json, "fieldJsonReadConfigurators");
        if (section == null) return dict;
        ArrayList fieldNames = NativeDataLayerUtility.getJsonKeysList(section);
        for (String fieldName : (ArrayList<String>) fieldNames) {
            HashMap entry = (HashMap) section.get(fieldName);
            String cfgType = JsonUtility.loadString(entry, "type");
            IFieldJsonReadConfigurator prototype = (IFieldJsonReadConfigurator) jsonFieldConfiguratorTypes.get(cfgType);
            dict.put(fieldName, prototype.create(entry));
        }
        return dict;
    }

    /**
     * Returns the first field whose provider name matches, or null if none does.
     */
    public RestApiProviderField field(String fieldName) {
        for (int i = 0; i < this.getProviderFields().size(); i++) {
            RestApiProviderField pf = (RestApiProviderField) this.getProviderFields().get(i);
            if (pf.getProviderName().equals(fieldName))
                return pf;
        }
        return null;
    }

    /**
     * Same scan as field, but it matches on the internal name.
     */
    public RestApiProviderField fieldByInternalName(String internalName) {
        for (int i = 0; i < this.getProviderFields().size(); i++) {
            RestApiProviderField pf = (RestApiProviderField) this.getProviderFields().get(i);
            if (pf.getInternalName().equals(internalName))
                return pf;
        }
        return null;
    }

    /**
     * Provider names in field-list order, including duplicates.
     */
    public ArrayList<String> allFieldNames() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < this.getProviderFields().size(); i++) {
            RestApiProviderField pf = (RestApiProviderField) this.getProviderFields().get(i);
            list.add(pf.getProviderName());
        }
        return list;
    }

    /**
     * Appends urlParameterValues to the service URL first; then each request parameter writes its
     * query entries into queryParametersBuilt.
     */
    public String buildUrl(HashMap urlParameterValues) {
        String urlTemp = WebResourceUtils.addURLParameters(this.getServiceUrl(), urlParameterValues);
        HashMap queryParametersBuilt = new HashMap();
        // Names of parameters whose values already arrive encoded, so they are not encoded a
        // second time below.
        HashSet preEncodedParameters= new HashSet();
        for (int i = 0; i < this.getRestApiRequestParameters().size(); i++) {
            RestApiRequestParameter p = (RestApiRequestParameter) this.getRestApiRequestParameters().get(i);
            if(p.getQueryParamValuePreEncoded())
                preEncodedParameters.add(p.getParameterName());
            p.buildUrl(urlParameterValues, queryParametersBuilt);
        }
        HashMap finalQueryParameters = new HashMap();
        // The URL's existing query parameters go in first, so a built parameter with the same
        // encoded name replaces the URL's value.
        finalQueryParameters.putAll(CPStringUtility.getQueryParametersDictionary(urlTemp, false));

        ArrayList keys = NativeDictionaryUtility.getKeys(queryParametersBuilt);
        for (int kIndex = 0; kIndex < keys.size(); kIndex++) {
            String key = (String) keys.get(kIndex);
            // values of pre-encoded parameters are passed through unchanged
            String value;
            if(preEncodedParameters.contains(key))
                value = NativeStringUtility.toString(queryParametersBuilt.get(key));
            else
                value = NativeStringUtility.encodeURIQueryParam(NativeStringUtility.toString(queryParametersBuilt.get(key)));

            // Names are always encoded. Values are encoded unless their parameter is flagged as
            // pre-encoded.
            finalQueryParameters.put(NativeStringUtility.encodeURIQueryParam(key), value);
        }

        // Replaces the URL's query string with the merged map.
        return RQHTTPUtils.replaceQueryString(urlTemp, finalQueryParameters, false);
    }

    /**
     * Resolves how a field is read from the JSON response. Fields with a dynamic configurator name
     * get no static config (null). A named configurator wins. Otherwise the columnsConfig entry
     * matching the field's column config entry name, or its internal name, is used, and the
     * default configurator is the fallback.
     */
    private static HashMap createColumnConfig(RestApiProviderField apiField, IFieldJsonReadConfigurator defaultFieldJsonReadConfigurator, HashMap fieldJsonReadConfigurators, ArrayList columnsConfig,
                                              String defaultDateTimeFormat, String defaultDateFormat, HashMap extensions) {
        if (apiField.getJsonDynamicConfiguratorName() != null) return null;
        HashMap config;
        if (apiField.getJsonConfiguratorName() != null) {
            IFieldJsonReadConfigurator jsonConfigurator = (IFieldJsonReadConfigurator) fieldJsonReadConfigurators.get(apiField.getJsonConfiguratorName());
            config = jsonConfigurator.configuration(apiField);
        }
        else {
            HashMap columnConfig = TabularDataSourceConfig.columnConfigJson(columnsConfig, apiField.getColumnConfigEntryName() != null ? apiField.getColumnConfigEntryName() : apiField.getInternalName());
            config = columnConfig != null ? columnConfig : defaultFieldJsonReadConfigurator.configuration(apiField);
        }

        // An explicit dateFormat is kept. Otherwise DATE_TIME fields get the default date-time
        // format and DATE fields get the default date format, and nothing is added when the chosen
        // default is null.
        if (config != null && !config.containsKey("dateFormat")) {
            String format = null;
            if (apiField.getType() == DashboardDataType.DATE_TIME && defaultDateTimeFormat != null)
                format = defaultDateTimeFormat;
            else if (apiField.getType() == DashboardDataType.DATE)
                format = defaultDateFormat;

            if (format != null) config.put("dateFormat", format);
        }

        // The extension name in valueConverterExtension is resolved against the loaded extensions
        // and stored under "valueConverter" for the reader.
        if (config != null && config.containsKey("valueConverterExtension")) {
            String vcExt = (String) config.get("valueConverterExtension");
            config.put("valueConverter", (ValueConverter) extensions.get(vcExt));
        }
        return config;
    }
}
