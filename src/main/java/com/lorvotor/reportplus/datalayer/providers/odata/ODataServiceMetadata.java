/*
 * Keeps parsed service metadata in memory: entity types, complex types, associations, functions,
 * entity containers, namespace aliases and the numeric OData version. Lookups by qualified name
 * split the name into a namespace and a name, swap an alias for its namespace, and scan the
 * matching list linearly for the first element that matches. getNavigationPropertyToEntityType
 * resolves a navigation target, reading the type directly for version 4 and above and going
 * through association roles otherwise. The version flags are derived from the stored number.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ODataServiceMetadata
{
    /**
     * Maps an alias to its full namespace; adding the same alias again replaces the earlier
     * mapping.
     */
    private HashMap  _aliasMapping = new HashMap();

    /**
     * Lists keep insertion order, and lookups return the first match, so a later duplicate is
     * never found.
     */
    private ArrayList _entityTypes = new ArrayList();
    private ArrayList _complexTypes = new ArrayList();
    private ArrayList _associations = new ArrayList();
    private ArrayList _functions = new ArrayList();

    private ArrayList _entityContainers;
    private ArrayList setEntityContainers(ArrayList value) { _entityContainers = value;return value; }
    public ArrayList getEntityContainers() { return _entityContainers; }

    private ODataEntityContainer _defaultEntityContainer;
    public ODataEntityContainer setDefaultEntityContainer(ODataEntityContainer value) { _defaultEntityContainer = value;return value; }
    public ODataEntityContainer getDefaultEntityContainer() { return _defaultEntityContainer; }

    private double _oDataVersion;
    private double setODataVersion(double value) { _oDataVersion = value;return value; }
    public double getODataVersion() { return _oDataVersion; }

    public ODataServiceMetadata( double version)
    {
        setEntityContainers(new ArrayList());
        setODataVersion(version);
    }

    public void addAlias(String alias, String theNamespace)
    {
        _aliasMapping.put(alias, theNamespace);
    }

    public String getNamespaceForAlias(String alias)
    {
        return (String)_aliasMapping.get(alias);
    }

    /**
     * Entity types are searched before complex types, so an entity type wins when both share a
     * qualified name.
     */
    public ODataBaseType getType(String qualifiedName)
    {
        ODataBaseType type = getEntityType(qualifiedName);
        if (type == null)
            type = getComplexType(qualifiedName);
        return type;
    }

    public void addEntityType(ODataEntityType entityType)
    {
        _entityTypes.add(entityType);
    }

    public ArrayList getAllEntityTypes()
    {
        return _entityTypes;
    }

    public ODataEntityType getEntityType(String qualifiedName)
    {
        return (ODataEntityType)searchQualifiedElementInList(qualifiedName, _entityTypes);
    }

    public void addComplexType(ODataComplexType complexType)
    {
        _complexTypes.add(complexType);
    }

    public ArrayList getAllComplexTypes()
    {
        return _complexTypes;
    }

    public ODataComplexType getComplexType(String qualifiedName)
    {
        return (ODataComplexType)searchQualifiedElementInList(qualifiedName, _complexTypes);
    }

    public void addAssociation(ODataAssociation association)
    {
        _associations.add(association);
    }

    public ODataAssociation getAssociation(String qualifiedName)
    {
        return (ODataAssociation)searchQualifiedElementInList(qualifiedName, _associations);
    }

    public void addFunction(ODataFunction function)
    {
        _functions.add(function);
    }

    public ODataFunction getFunction(String qualifiedName)
    {
        return (ODataFunction)searchQualifiedElementInList(qualifiedName, _functions);
    }

    public void addEntityContainer(ODataEntityContainer entityContainer)
    {
        getEntityContainers().add(entityContainer);
    }

    /**
     * Returns null when nothing matches; an unqualified name matches the first element with that
     * name in any namespace.
     */
    private ODataQualifiedElement searchQualifiedElementInList(String qualifiedName, ArrayList list)
    {
        ODataQualifiedName qName = buildQualifiedNameFromString(qualifiedName);
        for (int i = 0; i < list.size(); i++)
        {
            ODataQualifiedElement element = (ODataQualifiedElement)list.get(i);
            if (qName.matchesQualifiedElement(element))
            {
                return element;
            }


        }

        return null;
    }

    public boolean getIsVersion3()
    {

        // Version 3.0 or 3.5 sets only this flag and 4.0 sets only version 4, while a value below
        // 3 sets neither.
        return getODataVersion() >= 3 && getODataVersion() < 4;
    }

    public boolean getIsVersion4()
    {

        return getODataVersion() >= 4;
    }

    public ODataEntityType getNavigationPropertyToEntityType(ODataBaseNavigationProperty  navigationProperty)
    {
        String entityName = null;

        // Every version below 4, including those below 3, takes the association-based branch and
        // its cast.
        if ( getIsVersion4())
        {
            ODataNavigationPropertyV4 prop = (ODataNavigationPropertyV4)navigationProperty;
            //The type might be a Collection type.  E.g., Collection(Microsoft.Data.Demo.Product)
            if (NativeStringUtility.startsWith(prop.getType(), "Collection("))
            {
                // Index 11 skips "Collection(", and the length minus 12 drops that prefix and the
                // closing parenthesis, so "Collection(NS.Product)" (22 chars) yields "NS.Product".
                entityName = NativeStringUtility.substring(prop.getType(), 11, prop.getType().length() - 12);
            }
            else
            {
                entityName = prop.getType();
            }
        }
        else
        {
            ODataNavigationPropertyV3 prop = (ODataNavigationPropertyV3)navigationProperty;
            // The association is found by the relationship name, and the end whose role equals
            // ToRole supplies the target type; if neither end matches, entityName stays null.
            ODataAssociation association = getAssociation(prop.getRelationship());
            if (association.getEnd1().getRole().equals(prop.getToRole()))
                entityName = association.getEnd1().getType();
            else if (association.getEnd2().getRole().equals(prop.getToRole()))
                entityName = association.getEnd2().getType();
        }

        return getEntityType(entityName);
    }

    /**
     * The last dotted component is the name and the rest is the namespace, e.g. "NS.Sub.Product"
     * gives namespace "NS.Sub" and name Product. A name without a dot gets a null namespace, which
     * matches any namespace.
     */
    public ODataQualifiedName buildQualifiedNameFromString(String qualifiedName)
    {
        String name = null;
        String theNamespace = null;

        
        String comps[] = NativeStringUtility.split(qualifiedName, ".");
        if (comps.length <= 1)
        {
            theNamespace = null;
            name = qualifiedName;
        }
        else
        {
            
            name = comps[comps.length-1];

            theNamespace = comps[0];

		    int i;
            for (i = 1; i < comps.length - 1; i++)
            {
                
                // Rejoins the middle components with dots so namespaces that contain dots are kept
                // whole.
                theNamespace += "." + comps[i];
            }

            // The whole namespace is checked as an alias, so with Self mapped to "Demo.Model",
            // "Self.Product" resolves to namespace "Demo.Model".
            String aliased = getNamespaceForAlias(theNamespace);
            if (aliased != null)
                theNamespace = aliased;
        }

        return new ODataQualifiedName(name, theNamespace);
    }
}
