/*
 * Describes what a data provider can do: capability flags, account-type flags, function-name
 * lists, property descriptors and a display-groups map, layered on the base MetadataItem.
 * Instances come from three places: the no-argument constructor with hard-coded defaults, a JSON
 * HashMap read by key names that match those written by toJson, or the copy constructor that clone
 * uses. When a JSON key is missing, the fallback is not always the same as the no-argument
 * default, so the two paths can disagree. Every setter stores its argument and returns it
 * unchanged.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.CloneListUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ProviderMetadata extends MetadataItem
{
    /**
     * False unless JSON or a copied instance says otherwise. The no-argument constructor never
     * touches this flag or the next two, so they keep their field initializers.
     */
    private boolean _isResourceBased = false;

    public boolean setIsResourceBased(boolean value)
    {
        this._isResourceBased = value;
        return value;
    }

    public boolean getIsResourceBased()
    {
        return this._isResourceBased;
    }

    private boolean _isOAuthBased = false;

    public boolean setIsOAuthBased(boolean value)
    {
        this._isOAuthBased = value;
        return value;
    }

    public boolean getIsOAuthBased()
    {
        return this._isOAuthBased;
    }

    private boolean _isAnonymousAuthenticationSupported = false;

    public boolean setIsAnonymousAuthenticationSupported(boolean value)
    {
        this._isAnonymousAuthenticationSupported = value;
        return value;
    }

    public boolean getIsAnonymousAuthenticationSupported()
    {
        return this._isAnonymousAuthenticationSupported;
    }

    /**
     * Stays null after the no-argument constructor, and also after the JSON constructor when the
     * DataSourceProperties key is absent, so callers reading it can get null.
     */
    private ArrayList<PropertyDescriptor> _dataSourceProperties;

    public ArrayList<PropertyDescriptor> setDataSourceProperties(ArrayList<PropertyDescriptor> value)
    {
        this._dataSourceProperties = value;
        return value;
    }

    public ArrayList<PropertyDescriptor> getDataSourceProperties()
    {
        return this._dataSourceProperties;
    }

    /**
     * Defaults to false in both the no-argument and JSON constructors.
     */
    private boolean _credentialsNotSupported;

    /// <summary>
    /// set to true, if this provider does not require any kind of credentials.
    /// </summary>
    public boolean setCredentialsNotSupported(boolean value)
    {
        this._credentialsNotSupported = value;
        return value;
    }

    public boolean getCredentialsNotSupported()
    {
        return this._credentialsNotSupported;
    }

    /**
     * Generic accounts are allowed by default in both constructors, while the other account-type
     * flags below default to false. A provider described by an empty JSON map therefore admits
     * only the generic account type.
     */
    private boolean _allowsGenericAccountType;

    public boolean setAllowsGenericAccountType(boolean value)
    {
        this._allowsGenericAccountType = value;
        return value;
    }

    public boolean getAllowsGenericAccountType()
    {
        return this._allowsGenericAccountType;
    }

    private boolean _allowsOAuthAccountType;

    public boolean setAllowsOAuthAccountType(boolean value)
    {
        this._allowsOAuthAccountType = value;
        return value;
    }

    public boolean getAllowsOAuthAccountType()
    {
        return this._allowsOAuthAccountType;
    }

    private boolean _allowsAwsAccountType;

    public boolean setAllowsAwsAccountType(boolean value)
    {
        this._allowsAwsAccountType = value;
        return value;
    }

    public boolean getAllowsAwsAccountType()
    {
        return this._allowsAwsAccountType;
    }

    private boolean _allowsTwoLeggedOAuthAccountType;

    public boolean setAllowsTwoLeggedOAuthAccountType(boolean value)
    {
        this._allowsTwoLeggedOAuthAccountType = value;
        return value;
    }

    public boolean getAllowsTwoLeggedOAuthAccountType()
    {
        return this._allowsTwoLeggedOAuthAccountType;
    }

    private boolean _allowsEntraIdAccountType;
    public boolean setAllowsEntraIdAccountType(boolean value)
    {
        this._allowsEntraIdAccountType = value;
        return value;
    }

    public boolean getAllowsEntraIdAccountType()
    {
        return this._allowsEntraIdAccountType;
    }


    /**
     * The no-argument constructor sets this to true, but the JSON constructor falls back to false
     * when IsBlendingSupported is missing, so new ProviderMetadata() and new ProviderMetadata(new
     * HashMap()) disagree here.
     */
    private boolean _isBlendingSupported;

    public boolean setIsBlendingSupported(boolean value)
    {
        this._isBlendingSupported = value;
        return value;
    }

    public boolean getIsBlendingSupported()
    {
        return this._isBlendingSupported;
    }

    /**
     * Same split as blending: true from the no-argument constructor, false from JSON that lacks
     * the key.
     */
    private boolean _isMachineLearningIntegrationSupported;

    public boolean setIsMachineLearningIntegrationSupported(boolean value)
    {
        this._isMachineLearningIntegrationSupported = value;
        return value;
    }

    public boolean getIsMachineLearningIntegrationSupported()
    {
        return this._isMachineLearningIntegrationSupported;
    }

    /**
     * Pre- and post-calculated field support both default to true, both in the no-argument
     * constructor and as the JSON fallback.
     */
    private boolean _preCalculatedFieldsSupported;

    public boolean setPreCalculatedFieldsSupported(boolean value)
    {
        this._preCalculatedFieldsSupported = value;
        return value;
    }

    public boolean getPreCalculatedFieldsSupported()
    {
        return this._preCalculatedFieldsSupported;
    }

    private boolean _postCalculatedFieldsSupported;

    public boolean setPostCalculatedFieldsSupported(boolean value)
    {
        this._postCalculatedFieldsSupported = value;
        return value;
    }

    public boolean getPostCalculatedFieldsSupported()
    {
        return this._postCalculatedFieldsSupported;
    }

    /**
     * False by default on both creation paths.
     */
    private boolean _serverSideAggregationSupported;

    public boolean setServerSideAggregationSupported(boolean value)
    {
        this._serverSideAggregationSupported = value;
        return value;
    }

    public boolean getServerSideAggregationSupported()
    {
        return this._serverSideAggregationSupported;
    }

    /**
     * Unlike the supported flag, this one differs by path: false from the no-argument constructor,
     * true from JSON without the key. An empty JSON map therefore yields optional true with
     * supported false.
     */
    private boolean _serverSideAggregationOptional;

    public boolean setServerSideAggregationOptional(boolean value)
    {
        this._serverSideAggregationOptional = value;
        return value;
    }

    public boolean getServerSideAggregationOptional()
    {
        return this._serverSideAggregationOptional;
    }

    /**
     * The no-argument constructor starts both function lists empty, while the JSON constructor
     * stores whatever loadStringList returns for the key.
     */
    private ArrayList<String> _supportedPreCalculatedFunctions;

    public ArrayList<String> setSupportedPreCalculatedFunctions(ArrayList<String> value)
    {
        this._supportedPreCalculatedFunctions = value;
        return value;
    }

    public ArrayList<String> getSupportedPreCalculatedFunctions()
    {
        return this._supportedPreCalculatedFunctions;
    }

    private ArrayList<String> _supportedPostCalculatedFunctions;

    public ArrayList<String> setSupportedPostCalculatedFunctions(ArrayList<String> value)
    {
        this._supportedPostCalculatedFunctions = value;
        return value;
    }

    public ArrayList<String> getSupportedPostCalculatedFunctions()
    {
        return this._supportedPostCalculatedFunctions;
    }

    /**
     * The no-argument constructor sets neither composite flag, so there both rely on this false
     * initializer.
     */
    private boolean _sameDatasourceServerSideCompositeSupported = false;

    /// <summary> 
    /// composite (aka subdatasources) within same datasource is supported server side
    /// </summary>
    public boolean setSameDatasourceServerSideCompositeSupported(boolean value)
    {
        this._sameDatasourceServerSideCompositeSupported = value;
        return value;
    }

    public boolean getSameDatasourceServerSideCompositeSupported()
    {
        return this._sameDatasourceServerSideCompositeSupported;
    }

    private boolean _crossDatasourceServerSideCompositeSupported = false;

    /// <summary> 
    /// composite (aka subdatasources) across different datasources is supported server side
    /// </summary>
    public boolean setCrossDatasourceServerSideCompositeSupported(boolean value)
    {
        this._crossDatasourceServerSideCompositeSupported = value;
        return value;
    }

    public boolean getCrossDatasourceServerSideCompositeSupported()
    {
        return this._crossDatasourceServerSideCompositeSupported;
    }

    /**
     * False by default in both the no-argument and JSON constructors.
     */
    private boolean _isMultidimensional = false;
    public boolean setIsMultidimensional(boolean value)
    {
        this._isMultidimensional = value;
        return value;
    }
    public boolean getIsMultidimensional()
    {
        return this._isMultidimensional;
    }

    /**
     * A raw, untyped map. The no-argument constructor and the JSON constructor without the key
     * install an empty map, while the copy constructor shares the other instance's map object
     * instead of copying it.
     */
    private HashMap _displayGroupsMapping;
    public HashMap setDisplayGroupsMapping(HashMap value)
    {
        this._displayGroupsMapping = value;
        return value;
    }
    public HashMap getDisplayGroupsMapping()
    {
        return this._displayGroupsMapping;
    }

    /**
     * Turns a JSON array into PropertyDescriptor objects in the same order. Each element is
     * converted to a HashMap through getJsonObject and handed to the descriptor's JSON
     * constructor, and an empty array gives an empty list.
     */
    public static ArrayList<PropertyDescriptor> propertyDescriptorListFromJson(final ArrayList jsonValues)
    {
        ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();

        int len = jsonValues.size();
        for (int i = 0; i < len; i++)
        {
            result.add(new PropertyDescriptor(NativeDataLayerUtility.<HashMap>getJsonObject(jsonValues.get(i))));
        }

        return result;
    }

    /**
     * Mirror of propertyDescriptorListFromJson for ValueDescriptor, with the same ordering and the
     * same result on empty input.
     */
    public static ArrayList<ValueDescriptor> valueDescriptorListFromJson(final ArrayList jsonValues)
    {
        ArrayList<ValueDescriptor> result = new ArrayList<ValueDescriptor>();

        int len = jsonValues.size();
        for (int i = 0; i < len; i++)
        {
            result.add(new ValueDescriptor(NativeDataLayerUtility.<HashMap>getJsonObject(jsonValues.get(i))));
        }

        return result;
    }

    /**
     * Builds an instance with hard-coded defaults, leaving DataSourceProperties null and the
     * resource, OAuth, anonymous and composite flags at their field initializers.
     */
    public ProviderMetadata()
    {
    	// default values
        this.setAllowsGenericAccountType(true);
        this.setAllowsOAuthAccountType(false);
        this.setAllowsAwsAccountType(false);
        this.setAllowsTwoLeggedOAuthAccountType(false);
        this.setAllowsEntraIdAccountType(false);
        this.setCredentialsNotSupported(false);
        this.setIsBlendingSupported(true);
        this.setIsMachineLearningIntegrationSupported(true);

        // default value is EMPTY
        this.setSupportedPreCalculatedFunctions(new ArrayList<String>());
        this.setSupportedPostCalculatedFunctions(new ArrayList<String>());
        this.setPreCalculatedFieldsSupported(true);
        this.setPostCalculatedFieldsSupported(true);

        // Server-side aggregation starts neither supported nor optional here, whereas an empty
        // JSON map produces optional true.
        this.setServerSideAggregationSupported(false);
        this.setServerSideAggregationOptional(false);

        // Multidimensional
        this.setIsMultidimensional(false);

        // An empty map here keeps getDisplayGroupsMapping non-null for instances built without
        // JSON.
        this.setDisplayGroupsMapping(new HashMap());
    }

    /**
     * Reads the base fields through super(json), then reads each capability from the key of the
     * same name that toJson writes.
     */
    public ProviderMetadata(final HashMap json)
    {
        super(json);

        // These three use the loadBool overload without an explicit fallback, so a missing key
        // yields whatever that overload returns.
        this.setIsResourceBased(JsonUtility.loadBool(json, "IsResourceBased"));
        this.setIsOAuthBased(JsonUtility.loadBool(json, "IsOAuthBased"));
        this.setIsAnonymousAuthenticationSupported(JsonUtility.loadBool(json, "IsAnonymousAuthenticationSupported"));
        // The property list is built only when the key is present, so a provider without
        // DataSourceProperties keeps a null list instead of an empty one.
        if (JsonUtility.containsKey(json, "DataSourceProperties"))
        {
            final ArrayList jsonValues = NativeDataLayerUtility.<ArrayList>getJsonList(json, "DataSourceProperties");
            this.setDataSourceProperties(ProviderMetadata.propertyDescriptorListFromJson(jsonValues));
        }
        
        this.setCredentialsNotSupported(JsonUtility.loadBool(json, "CredentialsNotSupported", false));
        // For credentials and account types the fallbacks match the no-argument constructor:
        // generic true, the rest false.
        this.setAllowsGenericAccountType(JsonUtility.loadBool(json, "AllowsGenericAccountType", true));
        this.setAllowsOAuthAccountType(JsonUtility.loadBool(json, "AllowsOAuthAccountType", false));
        this.setAllowsAwsAccountType(JsonUtility.loadBool(json, "AllowsAwsAccountType", false));
        this.setAllowsTwoLeggedOAuthAccountType(JsonUtility.loadBool(json, "AllowsTwoLeggedOAuthAccountType", false));
        this.setAllowsEntraIdAccountType(JsonUtility.loadBool(json, "AllowsEntraIdAccountType", false));
        this.setIsBlendingSupported(JsonUtility.loadBool(json, "IsBlendingSupported", false));
        this.setIsMachineLearningIntegrationSupported(JsonUtility.loadBool(json, "IsMachineLearningIntegrationSupported", false));
        this.setSupportedPreCalculatedFunctions(JsonUtility.loadStringList(json, "SupportedPreCalculatedFunctions"));
        this.setSupportedPostCalculatedFunctions(JsonUtility.loadStringList(json, "SupportedPostCalculatedFunctions"));

        // the default value is true
        this.setPreCalculatedFieldsSupported(JsonUtility.loadBool(json, "PreCalculatedFieldsSupported", true));
        this.setPostCalculatedFieldsSupported(JsonUtility.loadBool(json, "PostCalculatedFieldsSupported", true));

        // the default value is false
        this.setServerSideAggregationSupported(JsonUtility.loadBool(json, "ServerSideAggregationSupported", false));

        // the default value is true
        // default value DOES NOT MEAN SUPORTED
        this.setServerSideAggregationOptional(JsonUtility.loadBool(json, "ServerSideAggregationOptional", true));

        // Multidimensional
        this.setIsMultidimensional(JsonUtility.loadBool(json, "IsMultidimensional", false));
        this.setSameDatasourceServerSideCompositeSupported(JsonUtility.loadBool(json, "SameDatasourceServerSideCompositeSupported", false));
        this.setCrossDatasourceServerSideCompositeSupported(JsonUtility.loadBool(json, "CrossDatasourceServerSideCompositeSupported", false));

        // Checking the key first turns a missing mapping into a fresh empty map. A present value
        // is cast to HashMap, so a non-map value there throws ClassCastException.
        this.setDisplayGroupsMapping(JsonUtility.containsKey(json, "DisplayGroupsMapping") ? (HashMap)JsonUtility.loadObject(json, "DisplayGroupsMapping") : new HashMap());
    }

    /**
     * Copies every field of other after the base copy. Booleans copy by value, the three lists go
     * through CloneListUtils.cloneList with a fresh ArrayList as destination, and the
     * display-groups map is shared by reference.
     */
    public ProviderMetadata(ProviderMetadata other)
    {
        super(other);

        this.setIsResourceBased(other.getIsResourceBased());
        this.setIsOAuthBased(other.getIsOAuthBased());
        this.setIsAnonymousAuthenticationSupported(other.getIsAnonymousAuthenticationSupported());
        this.setDataSourceProperties(CloneListUtils.cloneList(other.getDataSourceProperties(), new ArrayList<PropertyDescriptor>()));
        this.setAllowsGenericAccountType(other.getAllowsGenericAccountType());
        this.setCredentialsNotSupported(other.getCredentialsNotSupported());
        this.setAllowsOAuthAccountType(other.getAllowsOAuthAccountType());
        this.setAllowsAwsAccountType(other.getAllowsAwsAccountType());
        this.setAllowsTwoLeggedOAuthAccountType(other.getAllowsTwoLeggedOAuthAccountType());
        this.setAllowsEntraIdAccountType(other.getAllowsEntraIdAccountType());
        this.setIsBlendingSupported(other.getIsBlendingSupported());
        this.setIsMachineLearningIntegrationSupported(other.getIsMachineLearningIntegrationSupported());
        this.setSupportedPreCalculatedFunctions(CloneListUtils.cloneList(other.getSupportedPreCalculatedFunctions(), new ArrayList<String>()));
        this.setSupportedPostCalculatedFunctions(CloneListUtils.cloneList(other.getSupportedPostCalculatedFunctions(), new ArrayList<String>()));

        this.setPreCalculatedFieldsSupported(other.getPreCalculatedFieldsSupported());
        this.setPostCalculatedFieldsSupported(other.getPostCalculatedFieldsSupported());

        // make sure Server Side Agg is copied
        this.setServerSideAggregationSupported(other.getServerSideAggregationSupported());
        this.setServerSideAggregationOptional(other.getServerSideAggregationOptional());

        // Multidimensional
        this.setIsMultidimensional(other.getIsMultidimensional());

        this.setSameDatasourceServerSideCompositeSupported(other.getSameDatasourceServerSideCompositeSupported());
        this.setCrossDatasourceServerSideCompositeSupported(other.getCrossDatasourceServerSideCompositeSupported());

        // Only the reference is copied, so entries added to the map through either the copy or the
        // original appear in both.
        this.setDisplayGroupsMapping(other.getDisplayGroupsMapping());
    }

    /**
     * Starts from the base class JSON and then adds every capability unconditionally, so a
     * reloaded instance takes these values from the map rather than from the JSON constructor's
     * fallbacks.
     */
    public HashMap toJson()
    {
        final HashMap json = super.toJson();
        JsonUtility.saveBool(json, "IsResourceBased", this.getIsResourceBased());
        JsonUtility.saveBool(json, "IsOAuthBased", this.getIsOAuthBased());
        JsonUtility.saveBool(json, "IsAnonymousAuthenticationSupported", this.getIsAnonymousAuthenticationSupported());
        // DataSourceProperties is handed to saveContainer even when it is null, as it is after the
        // no-argument constructor.
        JsonUtility.saveContainer(json, "DataSourceProperties", this.getDataSourceProperties());
        
        JsonUtility.saveBool(json, "CredentialsNotSupported", this.getCredentialsNotSupported());

        JsonUtility.saveBool(json, "AllowsGenericAccountType", this.getAllowsGenericAccountType());
        JsonUtility.saveBool(json, "AllowsOAuthAccountType", this.getAllowsOAuthAccountType());
        JsonUtility.saveBool(json, "AllowsAwsAccountType", this.getAllowsAwsAccountType());
        JsonUtility.saveBool(json, "AllowsTwoLeggedOAuthAccountType", this.getAllowsTwoLeggedOAuthAccountType());
        JsonUtility.saveBool(json, "AllowsEntraIdAccountType", this.getAllowsEntraIdAccountType());

        JsonUtility.saveBool(json, "IsBlendingSupported", this.getIsBlendingSupported());
        JsonUtility.saveBool(json, "IsMachineLearningIntegrationSupported", this.getIsMachineLearningIntegrationSupported());
        // The function lists are written with saveStringList, which pairs with loadStringList in
        // the JSON constructor.
        JsonUtility.saveStringList(json, "SupportedPreCalculatedFunctions", this.getSupportedPreCalculatedFunctions());
        JsonUtility.saveStringList(json, "SupportedPostCalculatedFunctions", this.getSupportedPostCalculatedFunctions());

        JsonUtility.saveBool(json, "PreCalculatedFieldsSupported", this.getPreCalculatedFieldsSupported());
        JsonUtility.saveBool(json, "PostCalculatedFieldsSupported", this.getPostCalculatedFieldsSupported());
        JsonUtility.saveBool(json, "ServerSideAggregationSupported", this.getServerSideAggregationSupported());
        JsonUtility.saveBool(json, "ServerSideAggregationOptional", this.getServerSideAggregationOptional());
        JsonUtility.saveBool(json, "IsMultidimensional", this.getIsMultidimensional());
        JsonUtility.saveBool(json, "SameDatasourceServerSideCompositeSupported", this.getSameDatasourceServerSideCompositeSupported());
        JsonUtility.saveBool(json, "CrossDatasourceServerSideCompositeSupported", this.getCrossDatasourceServerSideCompositeSupported());

        // The map is written as a single object under DisplayGroupsMapping, which the JSON
        // constructor reads back with loadObject.
        JsonUtility.saveObject(json, "DisplayGroupsMapping", this.getDisplayGroupsMapping());

        return json;
    }

    /**
     * Delegates to the copy constructor, so a clone shares DisplayGroupsMapping with this
     * instance, while its lists are rebuilt through cloneList.
     */
    public Object clone()
    {
        return new ProviderMetadata(this);
    }
}
