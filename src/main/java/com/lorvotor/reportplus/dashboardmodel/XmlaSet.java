/*
 * Models a dimension element that adds a hierarchy unique name and a display folder, and converts
 * it to and from a JSON-style HashMap. The HashMap constructor hands the map to
 * XmlaDimensionElement to load the inherited keys, then reads its own two keys. toJson writes
 * every inherited field and the two own ones into a new map under matching key names. The copy
 * constructor backs clone, and listFromJson builds one instance per map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaSet extends XmlaDimensionElement  implements IDashboardModelObject {

    private String _hierarchyUniqueName;

    /**
     * Setters return the value they were given, so an assignment can be chained or used as an
     * expression.
     */
    public String setHierarchyUniqueName( String value ) {
        _hierarchyUniqueName = value;
        return value;
    }

    /**
    *
    *@category Properties
    */
    public String getHierarchyUniqueName() {
        return _hierarchyUniqueName;
    }

    private String _displayFolder;

    public String setDisplayFolder( String value ) {
        _displayFolder = value;
        return value;
    }

    /**
    *
    *@category Properties
    */
    public String getDisplayFolder() {
        return _displayFolder;
    }


    /**
    *Property
    * @skip
    */
    public XmlaSet(){

        super();
    }

    /**
    *Property
    * @skip
    */
    public XmlaSet( XmlaSet other ) {

        super(other);

        // Strings are immutable, so sharing the other instance's references still gives an
        // independent copy.
        setHierarchyUniqueName(other.getHierarchyUniqueName());
        setDisplayFolder(other.getDisplayFolder());
    }

    public XmlaSet( HashMap json ) {

        super(json);

        // These key names must match the ones written in toJson, or a save followed by a reload
        // loses the value.
        setHierarchyUniqueName(JsonUtility.loadString( json , "HierarchyUniqueName" ));
        setDisplayFolder(JsonUtility.loadString( json , "DisplayFolder" ));
    }

    public Object clone(){
        return new XmlaSet(this);
    }


    public HashMap toJson() {

        // No base serializer is called: each inherited field is written here by hand, so a field
        // added to XmlaDimensionElement must also be added below to survive a round trip.
        HashMap json = new HashMap();

        // The tag is computed from the runtime object by JsonUtility.getClassTypeName, so an
        // instance of a subclass is tagged with its own type.
        JsonUtility.saveObject( json , "_type" , JsonUtility.getClassTypeName( this ) );

        JsonUtility.saveObject( json , "UniqueName" , getUniqueName() );
        JsonUtility.saveObject( json , "Caption" , getCaption() );
        JsonUtility.saveObject( json , "UserCaption" , getUserCaption() );
        JsonUtility.saveObject( json , "DimensionUniqueName" , getDimensionUniqueName() );
        // Enum fields are stored in their serialized form through DashboardEnumSerialization, not
        // as enum objects.
        JsonUtility.saveObject( json , "DimensionType" , DashboardEnumSerialization.writeXmlaDimensionEnumType( getDimensionType() ));
        JsonUtility.saveStringList( json , "DrillDownElements" , getDrillDownElements() );
        JsonUtility.saveObject( json , "Sorting" , DashboardEnumSerialization.writeSortingType( getSorting() ));
        JsonUtility.saveBool( json , "FieldSortingByLabel" , getFieldSortingByLabel() );
        JsonUtility.saveJsonObject( json , "XmlaFilter" , getXmlaFilter() );
        JsonUtility.saveInt( json , "FullyExpandedLevels" , getFullyExpandedLevels() );
        JsonUtility.saveStringList( json , "ExpandedItems" , getExpandedItems() );
        JsonUtility.saveObject( json , "DateAggregationType" , DashboardEnumSerialization.writeDateAggregationType( getDateAggregationType() ));
        JsonUtility.saveInt( json , "DateFiscalYearStartMonth" , getDateFiscalYearStartMonth() );
        JsonUtility.saveBool( json , "NotQueryable" , getNotQueryable() );
        JsonUtility.saveBool( json , "NotFilterable" , getNotFilterable() );
        JsonUtility.saveJsonObject( json , "Metadata" , getMetadata() );
        // Collections of model objects go through saveContainer, string lists through
        // saveStringList, and single nested objects through saveJsonObject.
        JsonUtility.saveContainer( json , "DrillDownMembers" , getDrillDownMembers() );
        JsonUtility.saveContainer( json , "Properties" , getProperties() );

        JsonUtility.saveObject( json, "HierarchyUniqueName" , getHierarchyUniqueName() );
        JsonUtility.saveObject( json, "DisplayFolder" , getDisplayFolder() );
        return json;
    }


    /**
     * Each element must be a HashMap, or the cast fails, and a null list fails at size(). An empty
     * list gives an empty result, and input order is kept.
     */
    public static ArrayList<XmlaSet> listFromJson( ArrayList json ) {

        ArrayList<XmlaSet> list = new ArrayList<XmlaSet>();

        for( int i = 0; i < json.size(); i++ ) {
            list.add(new XmlaSet((HashMap) json.get( i )));
        }

        return list;
    }

}
