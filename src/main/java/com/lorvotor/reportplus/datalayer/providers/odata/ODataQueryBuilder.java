/*
 * Resolves dotted field paths against the service metadata and turns them into a tree of
 * ODataEntityQuery nodes plus a JSON properties mapping used to read the response. processQuery
 * must run first: it picks the property names and then rebuilds _rootEntityQuery and
 * _propertiesMapping, which subclasses read through getQueryTree and getPropertiesMapping to build
 * their select and expand strings. Primitive (Edm) properties become leaf properties with a JSON
 * path and a date format. Complex-type properties become complex child nodes, and navigation
 * properties become non-complex child nodes. Function import parameters are serialized through the
 * injected value serializer, and subclasses store them in the shared query parameter map.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQueryField;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;
import java.util.HashMap;

public  abstract class ODataQueryBuilder
{
    /**
     * Used to resolve complex types by type name and the target entity type of navigation
     * properties while walking a path.
     */
    private ODataServiceMetadata _metadata;
     private ODataValueSerializer _valueSerializer;
    private ODataEntityQuery _rootEntityQuery;

    private JSONPropertiesMapping _propertiesMapping;
    public JSONPropertiesMapping getPropertiesMapping() { return _propertiesMapping; }

    /**
     * Raw map from parameter name to serialized value; nothing in this class writes to it,
     * subclasses fill it in processFunctionImport.
     */
    private HashMap _queryParameters;
    private HashMap setQueryParameters(HashMap value) { _queryParameters = value;return value; }
    public HashMap getQueryParameters() { return _queryParameters; }

    public ODataQueryBuilder(ODataServiceMetadata metadata, ODataValueSerializer valueSerializer)
    {
        _metadata = metadata;
        _valueSerializer = valueSerializer;
        // Both stay null until processQuery runs, so getQueryTree and getPropertiesMapping return
        // null before that.
        _rootEntityQuery = null;
        _propertiesMapping = null;
        setQueryParameters(new HashMap());
    }

    protected ODataEntityQuery getQueryTree()
    {
        return _rootEntityQuery;
    }

    public abstract String getSelectValue();
    public abstract String getExpandValue();

    /**
     * Each call discards the tree and mapping built by an earlier call and builds new ones from
     * the resolved names.
     */
    public void processQuery(ODataBaseType entityType, ArrayList <Field> selectedFields, EntitiesQuery entitiesQuery) {
        ArrayList <String >  selectedProperties = resolveSelectedProperties(entityType, selectedFields, entitiesQuery);

        processProperties(entityType, selectedProperties);
    }

    private ArrayList <String>  resolveSelectedProperties(ODataBaseType  entityType,
                                           ArrayList <Field> selectedFields, EntitiesQuery customQuery) {
        ArrayList <String> selectedProperties = null;

        // Precedence is explicit fields, then the custom query, then every primitive property of
        // the type; an empty selectedFields list falls through to the next case.
        if (selectedFields != null && selectedFields.size() > 0) {
            selectedProperties = WebBasedProvidersUtility.getFieldNames(selectedFields);
        }
        else if (customQuery != null) {
            selectedProperties = new ArrayList<String>();

            // Each custom field becomes its path components joined by dots plus its own name, e.g.
            // path [Address, Geo] and name Lat give "Address.Geo.Lat"; an empty path gives just
            // "Lat".
            for (int i = 0; i < customQuery.getSelectedFields().size(); i++) {
                EntitiesQueryField queryField = customQuery.getSelectedFields().get(i);
                StringBuilder builder = new StringBuilder();
                for (String name : queryField.getPath()) { 
                    builder.append(name);
                    builder.append(".");
                }

                builder.append(queryField.getName());

                selectedProperties.add(NativeDataLayerUtility.getStringFromBuilder(builder));
            }
        }
        else {
            selectedProperties = new ArrayList<String>();

            // Fallback keeps only properties whose isEdmType is true, so complex and navigation
            // members are neither selected nor expanded.
            for (int i = 0; i < entityType.getProperties().size(); i++) {
                ODataProperty property = (ODataProperty)entityType.getProperties().get(i);
                if (property.isEdmType())
					selectedProperties.add(property.getName());
            }
        }
        return selectedProperties;
    }

    
    private void processProperties(ODataBaseType entityType, ArrayList <String> selectedProperties)
    {
        _propertiesMapping = new JSONPropertiesMapping();
        //noinspection RedundantCast
        _rootEntityQuery = new ODataEntityQuery("", (entityType instanceof ODataComplexType));
        for (String property : selectedProperties)
        {
            ArrayList <String> propertyPath = new ArrayList<String>();

            // The path is copied into a mutable list because processProperty consumes it by
            // removing the first component at each level.
            String components[] = NativeStringUtility.split(property, ".");
            int i;
            for (i = 0; i < components.length; i++)
            {
                String component = components[i];
                propertyPath.add(component);
            }
            processProperty(_rootEntityQuery, entityType, propertyPath, null);
        }

        
    }

    /**
     * Recursively consumes the path one component at a time: the first component is looked up as a
     * structural property, and failing that as a navigation property of an entity type. A
     * component that matches neither ends the walk and adds nothing, and components left after a
     * primitive property are ignored.
     */
    private void processProperty(ODataEntityQuery entity, ODataBaseType entityType, ArrayList <String> propertyPath, String namePrefix)
    {
        if (propertyPath.isEmpty())
            return;
        String propertyName = propertyPath.get(0);
        ODataProperty property = entityType.propertyByName(propertyName);
        if (property != null)
        {
            if (property.isEdmType())
            {
                // Leaf case: the property joins this node's property list and gets a JSON mapping
                // under the prefix accumulated so far.
                entity.addProperty(property.getName());
                
                addPropertyMapping(property, namePrefix);
            }
            else
            {
               
                  // The property's type name is resolved as a complex type; if no complex type
                  // matches, the path is dropped.
                  ODataComplexType complexType = _metadata.getComplexType(property.getType());
                  if (complexType != null)
                  {
                      // Existing children are reused, so "Address.City" and "Address.Zip" share a
                      // single Address node with two properties.
                      ODataEntityQuery expandedEntity = entity.getChildEntityByName(propertyName);
                      if (expandedEntity == null)
                      {
                          expandedEntity = new ODataEntityQuery(propertyName, true);
                          entity.addChildEntity(expandedEntity);
                      }
                      propertyPath.remove(0);
                      // The prefix grows per level, e.g. null becomes "Address", then
                      // "Address.Geo", and it later becomes the JSON path of the leaf.
                      namePrefix = concatPrefix(namePrefix, ".", property.getName());

					  processProperty(expandedEntity, complexType, propertyPath, namePrefix);
				
                  }               
                
                
            }
        }
        else
        {
            // Navigation properties are only looked up on entity types; an unknown name under a
            // complex type is dropped.
            if (entityType instanceof ODataEntityType)
            {
                ODataBaseNavigationProperty navProperty = ((ODataEntityType)entityType).navigationPropertyByName(propertyName);
				
                if (navProperty != null)
                {
					
                    ODataEntityQuery expandedEntity = entity.getChildEntityByName(propertyName);
                    if (expandedEntity == null)
                    {
                        // Navigation children are flagged non-complex, which the select and expand
                        // builders treat as expandable entities.
                        expandedEntity = new ODataEntityQuery(propertyName, false);
                        entity.addChildEntity(expandedEntity);
                    }

                    ODataEntityType navEntityType = _metadata.getNavigationPropertyToEntityType(navProperty);

                    propertyPath.remove(0);
                    namePrefix = concatPrefix(namePrefix, ".", navProperty.getName());
                    processProperty(expandedEntity, navEntityType, propertyPath, namePrefix);
                }
            }
        }
    }

    /**
     * A null prefix yields str alone: (null, ".", "A") gives "A", while ("A", ".", "B") gives
     * "A.B".
     */
    protected  String concatPrefix(String prefix, String separator, String str)
    {
        if (prefix == null)
            return str;
        else
            return prefix + separator + str;
    }

    
    /**
     * Builds the JSON path from the prefix components plus the property name, and the key from the
     * full dotted name: prefix "Orders.Address" with property City gives path [Orders, Address,
     * City] and name "Orders.Address.City".
     */
    private void addPropertyMapping(ODataProperty property, String namePrefix)
    {
        ArrayList <JSONPathElement> path = new ArrayList<JSONPathElement>();


        String name = null;
        if (namePrefix != null)
        {
		     String prefixes[] = NativeStringUtility.split(namePrefix, ".");
		     for (String  prefix : prefixes)
            {
                path.add(new JSONPathElement(prefix));
            }
            name = namePrefix + "." + property.getName();
        }
        else
        {
            name = property.getName();
        }

        path.add(new JSONPathElement(property.getName()));

        DashboardDataType type = ODataMetadataParser.mapEdmTypeToDashboardDataType(property.getType());

        JSONProperty jsonProperty = this.getPropertiesMapping().addPathProperty(path, name, true, type);
        //Store the property type to perform an appropriate date conversion
        jsonProperty.setProviderDataType(property.getType());
        // The raw Edm.DateTime check comes first, so it takes the offset-free format even though
        // it may also map to DATE_TIME.
        if (jsonProperty.getProviderDataType().equals("Edm.DateTime"))
        {
            //Edm.DateTime is parsed without a time zone offset
            jsonProperty.setDateTimeFormat("yyyy-MM-dd\'T\'HH:mm:ss");
        }
          else if (jsonProperty.getType() == DashboardDataType.DATE_TIME)
        {
            // Any other DATE_TIME type is parsed with a trailing zone offset.
            jsonProperty.setDateTimeFormat("yyyy-MM-dd\'T\'HH:mm:ssZZZZZ");
        }
        else if (jsonProperty.getType() == DashboardDataType.DATE)
        {
            jsonProperty.setDateTimeFormat("yyyy-MM-dd");
        }
        else if (jsonProperty.getType() == DashboardDataType.TIME)
        {
            jsonProperty.setDateTimeFormat("HH:mm:ss.SSS");
        }
    }

    public abstract String processFunctionImport(String entityUrl, ODataFunctionImport functionImport, NativeTypedDictionary parameters, DataLayerErrorBlock errorHandler);
    
    /**
     * Looks up the caller's value by the parameter's name, maps the parameter's Edm type to a
     * dashboard type, and lets the serializer format it; the result may be null.
     */
    protected String serializeFunctionParamValue(ODataParameter param, NativeTypedDictionary dsiParameters, DataLayerErrorBlock errorHandler)
    {
        DashboardDataType type = ODataMetadataParser.mapEdmTypeToDashboardDataType(param.getType());
        return _valueSerializer.serializeValue(dsiParameters.getObjectValue(param.getName()), type, errorHandler);
    }
}
